/*
 * Shows a QR code that lets someone join a team or add a user as a friend, and can save it as a
 * JPEG into the device gallery. The launch helpers put either a teamId or a userId extra into the
 * intent. onCreate binds the views and calls showQrCode, which reads that extra, builds a link
 * from the server's QR URL and hands it to displayQrCode to render. onNewIntent replaces the
 * stored intent and repeats this, so a reused instance shows the new target. Back, from the title
 * bar or the key, finishes with a reverse slide.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.api.TeamManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.util.BitmapUtil;
import com.beltatra.view.ViewUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import vos.hs.R;

public class QRCodeActivity extends BaseFragmentActivity
{
    public static final String TAG;
    /**
     * Intent extra keys; showQrCode checks teamId first, so an intent carrying both shows the team
     * code.
     */
    public static final String TEAM_ID = "teamId";
    public static final String USER_ID = "userId";
    private static final String IMAGE_MIME_TYPE = "image/jpg";
    private static final Uri externalContentUri;
    private PublicTitleFragment titleFragment;
    private TextView statusText;
    private ImageView qrCodeImage;
    private Button saveButton;
    private LinearLayout qrCodeLayout;
    /**
     * Holds the last content passed for encoding, set even when encoding fails.
     */
    private String qrContent;
    /**
     * Only onBackClick acts; the other title callbacks are empty, and the action button is hidden
     * in onCreate.
     */
    private PublicTitleFragment.TitleFragmentCallback titleCallback;
    
    public QRCodeActivity() {
        super();
        this.titleCallback = new PublicTitleFragment.TitleFragmentCallback() {
            @Override
            public final void onBackClick() {
                QRCodeActivity.this.closeWithAnimation();
            }
            
            @Override
            public final void onCloseClick() {
            }
            
            @Override
            public final void onActionClick() {
            }
            
            @Override
            public final void onSlidingMenuClick() {
            }
            
            @Override
            public final void onMoreClick() {
            }
            
            @Override
            public final void onSearchClick() {
            }
        };
    }
    
    /**
     * The context must be an Activity, because it is cast to apply the slide-in transition, and
     * any other context throws ClassCastException.
     */
    public static void launchForTeam(final Context context, final TeamInfo teamInfo) {
        final Intent intent = new Intent(context, QRCodeActivity.class);
        final Bundle extras = new Bundle();
        extras.putLong("teamId", teamInfo.getId());
        intent.putExtras(extras);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * Same as launchForTeam, but keyed by user.id under the userId extra.
     */
    public static void launchForUser(final Context context, final User user) {
        final Intent intent = new Intent(context, QRCodeActivity.class);
        final Bundle extras = new Bundle();
        extras.putLong("userId", user.id);
        intent.putExtras(extras);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    @Override
    protected final void configureFilter(final IntentFilter intentFilter) {
    }
    
    @Override
    protected final void onIntentReceived(final Intent intent) {
    }
    
    @Override
    protected final void onDelayedAction() {
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_qrcode);
        (this.titleFragment = (PublicTitleFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setProgressVisible(false);
        this.titleFragment.setActionVisible(false);
        this.titleFragment.clickListener = this.titleCallback;
        this.titleFragment.setTitle(this.getString(R.string.title_activity_qr_code));
        this.statusText = (TextView)this.findViewById(R.id.text_view_qr_status);
        this.qrCodeImage = (ImageView)this.findViewById(R.id.image_view_qr_code);
        this.saveButton = (Button)this.findViewById(R.id.button_save_as_image);
        this.qrCodeLayout = (LinearLayout)this.findViewById(R.id.linear_layout_qr_code);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final Context context = QRCodeActivity.this;
                // The layout holding both the code and the status text is rendered into a bitmap,
                // so the saved image includes the text; the drawing cache is switched off
                // afterwards.
                final Bitmap bitmap = Bitmap.createBitmap(ViewUtil.captureView(QRCodeActivity.this.qrCodeLayout));
                QRCodeActivity.this.qrCodeLayout.setDrawingCacheEnabled(false);
                // Images go into a folder named after the app on external storage, and mkdir
                // creates only that one level.
                final File parent = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
                if (!parent.exists()) {
                    parent.mkdir();
                }
                // The file name is the current time in milliseconds, for example
                // 1700000000000.jpg.
                final String string = System.currentTimeMillis() + ".jpg";
                final File file = new File(parent, string);
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        // Quality 100 is the maximum; the finally block closes the stream even if
                        // compress or flush throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                    }
                    finally {
                        fileOutputStream.close();
                    }
                }
                catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    return;
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                    return;
                }
                try {
                    // A copy is also registered in the MediaStore with the file name as title; a
                    // failure here is only printed, and the scan broadcast and toast still follow.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), string, null);
                }
                catch (FileNotFoundException ex3) {
                    ex3.printStackTrace();
                }
                // Asks the media scanner to index the new file so gallery apps can find it.
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file.getAbsolutePath())));
                Toast.makeText(QRCodeActivity.this, QRCodeActivity.this.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
            }
        });
        this.showQrCode();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.showQrCode();
    }
    
    /**
     * Chooses the team branch when a teamId extra is present, and otherwise builds a user code
     * from userId.
     */
    private void showQrCode() {
        final Intent intent = this.getIntent();
        this.getApplication();
        if (intent.hasExtra("teamId")) {
            // The 0 default is never used here, since hasExtra has already confirmed the key.
            final long longExtra = intent.getLongExtra("teamId", 0L);
            IMClientApplication.getTeamManager();
            final TeamInfo team = TeamManager.getTeam(longExtra, false);
            final StringBuilder append = new StringBuilder("扫一扫，加入");
            String s;
            // A missing team, or any type other than CLASS, gets the group label after the fixed
            // prompt prefix.
            if (team != null && team.getType() == TeamInfo.TeamType.CLASS) {
                s = this.getString(R.string.school_class);
            }
            else {
                s = this.getString(R.string.group);
            }
            // The team id is inserted inside the already URL-encoded query, so the surrounding
            // fixed text must stay encoded; for team 42, "42" sits just before the closing encoded
            // part.
            this.displayQrCode(IMClientApplication.getServerConfig().getQrUrl() + "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f196%2fverify.html%3fteamid%3d" + longExtra + "%22%7d", append.append(s).toString());
            return;
        }
        // Without a teamId, the user id is read with 0 as the default when it is absent.
        final long longExtra2 = intent.getLongExtra("userId", 0L);
        IMClientApplication.getUserManager();
        // The contact's open id is inserted into the link the same way the team id is in the team
        // branch.
        final User user = OnlineUserManager.getContactById(longExtra2, true, true);
        this.displayQrCode(IMClientApplication.getServerConfig().getQrUrl() + "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f197%2fverify.html%3fopenid%3d" + user.getOpenId() + "%22%7d", "扫一扫，加为好友");
    }
    
    private void displayQrCode(final String qrContent, final String text) {
        this.qrContent = qrContent;
        // The size passed to the encoder is the image view's layout-param width.
        final Bitmap qrBitmap = BitmapUtil.encodeQrCode(qrContent, this.qrCodeImage.getLayoutParams().width);
        // A null bitmap means encoding failed.
        if (qrBitmap == null) {
            this.qrCodeImage.setImageBitmap(null);
            this.statusText.setText("抱歉！生成二维码失败");
            // On failure the image is cleared and the save button is hidden. On success it is
            // shown again.
            this.saveButton.setVisibility(View.GONE);
            return;
        }
        this.qrCodeImage.setImageBitmap(qrBitmap);
        this.statusText.setText(text);
        this.saveButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = true;
        // Back is consumed here so the close uses the reverse slide animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.closeWithAnimation();
        }
        else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }
    
    private void closeWithAnimation() {
        this.finish();
        // The transition is set after finish so that it applies to this activity's closing
        // animation.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    static {
        TAG = QRCodeActivity.class.getSimpleName();
        externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
