package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts MomentAddFragment. start() shares a link as a new moment; the feed opens it for a result
 * (RESULT_OK once a moment is handed over for publishing), with "momentsTagId" to preset a tag.
 */
public class MomentAddActivity extends FragmentActivity {
    public static final int REQUEST_CODE = 10003;

    public static void start(Activity activity, String title, String imageUrl, String url) {
        Intent intent = new Intent(activity, MomentAddActivity.class);
        intent.putExtra("linkTitle", title);
        intent.putExtra("linkImage", imageUrl);
        intent.putExtra("linkLink", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The publish item lives in the action bar, which the app's own theme leaves out.
        setTheme(android.R.style.Theme_Holo_Light);
        super.onCreate(savedInstanceState);
        MomentAddFragment fragment;
        if (savedInstanceState == null) {
            fragment = new MomentAddFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (MomentAddFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        new MomentAddPresenterImpl(fragment);
    }
}
