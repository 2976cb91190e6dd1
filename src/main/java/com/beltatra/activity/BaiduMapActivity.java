/*
 * Shows a place handed in by open, or lets the user pick one when none is given. onCreate chooses
 * the mode from whether a BaiduLocation extra is present. With a place, the name and address
 * fields are filled and locked. Without one, a fresh BaiduLocation is seeded with the newest
 * last-known fix, and the title action turns into the send button that runs confirm. confirm fills
 * a missing name or address from the other field, sets the result and, for request 999, also
 * broadcasts the place before finishing. In both modes openInMapApp hands the shown coordinates to
 * whatever app handles geo URIs.
 */
package com.beltatra.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.BaiduLocation;

import vos.hs.R;

/**
 * A place: shown when one is given, otherwise picked. Picking takes the device's last known
 * position with a name and address typed by the user, and returns it as "baiduMapLocation" (the
 * Moments picker, request 999, also gets it by the "baiduMapLocationResult" broadcast).
 */
public class BaiduMapActivity extends BaseFragmentActivity {
    /**
     * The same key carries the place shown on entry, the picked place in the result, and the place
     * in the broadcast; ChatActivity reads the result under this literal string.
     */
    public static final String EXTRA_LOCATION = "baiduMapLocation";
    public static final String ACTION_LOCATION_RESULT = "baiduMapLocationResult";
    private static final String EXTRA_REQUEST_CODE = "baiduMapRequestCode";
    /**
     * Compared with requestCode in confirm, and only that comparison decides whether the broadcast
     * is sent as well as the result.
     */
    private static final int REQUEST_CODE_MOMENTS = 999;

    private BaiduLocation location;
    /**
     * True exactly when the intent brought no place; it is set once in onCreate and decides the
     * title, the action button and whether the fields can be edited.
     */
    private boolean picking;
    /**
     * 0 when the intent carries no code, so a screen opened only to show a place never matches
     * REQUEST_CODE_MOMENTS.
     */
    private int requestCode;
    private EditText nameEdit;
    private EditText addressEdit;
    private TextView coordinatesText;

    /**
     * A place, or a request code of 0 or below, means a plain start. For example, ChatActivity
     * passes a tapped map message with code 0, and nothing comes back; a pick with no place and
     * code 13 returns through onActivityResult.
     */
    public static void open(Activity activity, BaiduLocation location, int requestCode) {
        Intent intent = new Intent(activity, BaiduMapActivity.class);
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // Only a pick is started for a result; showing a place returns nothing.
        if (location == null && requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Another name for open, with the same rules.
     */
    public static void openLocation(Activity activity, BaiduLocation location, int requestCode) {
        open(activity, location, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs; the three broadcast hooks at the end of this class
        // do nothing.
        registerReceiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_map);
        location = (BaiduLocation) getIntent().getSerializableExtra(EXTRA_LOCATION);
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
        // The mode is fixed here from the intent alone.
        picking = location == null;

        PublicTitleFragment titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setTitle(getString(picking ? R.string.map_pick_location : R.string.map_location));
        titleFragment.setActionVisible(picking);
        if (picking) {
            titleFragment.setActionText(getString(R.string.map_send_location));
        }
        titleFragment.clickListener = new PublicTitleFragment.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                finish();
            }

            @Override
            public void onCloseClick() {
            }

            @Override
            public void onActionClick() {
                confirm();
            }

            @Override
            public void onSlidingMenuClick() {
            }

            @Override
            public void onMoreClick() {
            }

            @Override
            public void onSearchClick() {
            }
        };

        nameEdit = (EditText) findViewById(R.id.edit_location_name);
        addressEdit = (EditText) findViewById(R.id.edit_location_address);
        coordinatesText = (TextView) findViewById(R.id.text_location_coordinates);
        findViewById(R.id.button_location_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMapApp();
            }
        });

        if (picking) {
            // Without a fix, the coordinates keep whatever a new BaiduLocation starts with, and
            // the user still types the name and address.
            location = new BaiduLocation();
            Location last = lastKnownLocation();
            if (last != null) {
                location.setBaiduLat(last.getLatitude());
                location.setBaiduLng(last.getLongitude());
            }
        } else {
            nameEdit.setText(location.getName());
            addressEdit.setText(location.getAddress());
            nameEdit.setEnabled(false);
            addressEdit.setEnabled(false);
        }
        // location is non-null at this point in both modes, since picking has just created one.
        coordinatesText.setText(getString(R.string.map_coordinates, location.getBaiduLat(), location.getBaiduLng()));
    }

    /** The freshest fix any provider holds, or null without the permission or a fix. */
    private Location lastKnownLocation() {
        // Either permission is enough; null comes back only when both fine and coarse location are
        // denied.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix by time wins: a GPS fix at time
            // 1000 loses to a network fix at time 2000.
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void openInMapApp() {
        // The name is encoded so spaces or parentheses in it cannot break the query part of the
        // URI.
        String label = Uri.encode(nameEdit.getText().toString());
        // With latitude 39.9, longitude 116.4 and the name Home, this gives
        // geo:39.9,116.4?q=39.9,116.4(Home), which puts a labelled pin at the point.
        Uri uri = Uri.parse("geo:" + location.getBaiduLat() + "," + location.getBaiduLng()
                + "?q=" + location.getBaiduLat() + "," + location.getBaiduLng() + "(" + label + ")");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // A toast is shown when no installed app handles geo URIs.
            Toast.makeText(this, getString(R.string.map_no_app), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirm() {
        String name = nameEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        // Only both fields empty is refused. If one is empty it takes the other's text: name Cafe
        // with an empty address stores Cafe as both.
        if (name.length() == 0 && address.length() == 0) {
            Toast.makeText(this, getString(R.string.map_location_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        location.setName(name.length() > 0 ? name : address);
        location.setAddress(address.length() > 0 ? address : name);
        Intent data = new Intent();
        data.putExtra(EXTRA_LOCATION, location);
        setResult(RESULT_OK, data);
        // The broadcast goes out in addition to setResult, so both the caller's onActivityResult
        // and any receiver of ACTION_LOCATION_RESULT get the place.
        if (requestCode == REQUEST_CODE_MOMENTS) {
            Intent broadcast = new Intent(ACTION_LOCATION_RESULT);
            broadcast.putExtra(EXTRA_LOCATION, location);
            sendBroadcast(broadcast);
        }
        finish();
    }

    @Override
    protected void onDelayedAction() {
    }

    @Override
    protected void onIntentReceived(Intent intent) {
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
    }
}
