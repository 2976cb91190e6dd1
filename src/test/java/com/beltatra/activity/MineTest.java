/*
 * Exercises the 我 tab: the user's QR code and its saving as a picture, received files and passing
 * one on to a friend, and password changes. The password tests include a server refusal and an
 * answer that arrives after the screen has gone. QR images are read back with ZXing's
 * QRCodeReader, so the checks cover the encoded text and not just that an image is shown. Received
 * files are written straight into FileCache's receive directory before the files screen opens, so
 * its list has an entry.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltatra.api.ApiHelper;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.utils.FileCache;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vos.hs.R;

/** The "我" tab: the user's QR code, the received files and the password. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private static String decode(ImageView view) throws Exception {
        // The view's drawable must be a BitmapDrawable for the cast to hold.
        return decode(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels row by row (stride equal to the width) into one array and wraps
        // them as a luminance source. HybridBinarizer turns that into black and white before
        // decoding, and QRCodeReader throws when it finds no code, which fails the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The QR icon on the user's own row in the 我 tab: a code that adds zhangsan (open id md5("1")) as a friend. */
    private static MainActivity openQrCode(AppHost host) {
        MainActivity main = (MainActivity) host.front();
        assertTrue(Ui.tap(main, "我"));
        // pump lets the 我 page build before its QR icon is looked up on fragment index 3.
        host.pump();
        main.fragments.get(3).getView().findViewById(R.id.image_view_qr_code).performClick();
        assertTrue(host.runUntilFront(QRCodeActivity.class, 5));
        return main;
    }

    @Test
    public void showsTheQrCodeTheFilesAndChangesThePassword() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = openQrCode(host);
        assertTrue(AppHost.texts(host.front()).contains("扫一扫，加为好友"));
        String code = decode((ImageView) host.front().findViewById(R.id.image_view_qr_code));
        // The whole decoded string is compared, so any change to the address or to the encoded
        // payload fails.
        assertEquals("http://127.0.0.1:18080/qr?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f197%2fverify.html%3fopenid%3d"
                + "c4ca4238a0b923820dcc509a6f75849b%22%7d", code);
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));

        // a file received in a chat is listed, and opens in the file screen
        File received = new File(FileCache.getInstance().getReceiveDir(), "周报.txt");
        received.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write("本周完成".getBytes("UTF-8"));
        }
        assertTrue(Ui.tap(main, "我的文件"));
        assertTrue(host.runUntilFront(LocalFilesActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "周报.txt"));
        assertTrue(host.runUntilFront(FileActivity.class, 5));
        assertTrue(AppHost.texts(host.front()).contains("周报.txt"));
        host.front().finish();
        host.runUntilFront(LocalFilesActivity.class, 5);
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));

        // the password: the new one must be typed twice alike; then the server takes it
        assertTrue(Ui.tap(main, "修改密码"));
        assertTrue(host.runUntilFront(ChangeInformationActivity.class, 5));
        Activity form = host.front();
        // A new password and a confirmation that differ are refused with a toast, and the form
        // stays in front.
        fill(form, R.id.edit_text_old_password, "123456");
        fill(form, R.id.edit_text_new_password, "654321");
        fill(form, R.id.edit_text_confirm_password, "654320");
        assertTrue(Ui.tap(form, "保存"));
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == form);
        // the same password again, so that the account signs in as before
        fill(form, R.id.edit_text_new_password, "123456");
        fill(form, R.id.edit_text_confirm_password, "123456");
        assertTrue(Ui.tap(form, "保存"));
        // Success is reported only after the server answers, so the toast is awaited. The form has
        // then closed back to main.
        assertTrue(host.runUntil(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(host.front() == main);

        // a wrong old password: the server's refusal is shown, and the kept password still signs in
        assertTrue(Ui.tap(main, "修改密码"));
        assertTrue(host.runUntilFront(ChangeInformationActivity.class, 5));
        form = host.front();
        fill(form, R.id.edit_text_old_password, "999999");
        fill(form, R.id.edit_text_new_password, "654321");
        fill(form, R.id.edit_text_confirm_password, "654321");
        assertTrue(Ui.tap(form, "保存"));
        // The server's refusal reaches the user as a toast.
        assertTrue(host.runUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10));
        StandInState state = StandInServer.start().state;
        // Clearing the server's sessions under its lock voids the app's token, so the next request
        // can't succeed on it.
        synchronized (state) {
            state.sessions.clear();
        }
        // a request with the dropped token makes the app sign in again with the password it kept
        boolean[] answered = new boolean[1];
        // Any authenticated request will do. answered is an array so the lambda can set it.
        ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", new HashMap<String, Object>(Collections.singletonMap("UID", "lisi")), false, false, (ok, status, json) -> answered[0] = true);
        assertTrue(host.runUntil(() -> {
            synchronized (state) {
                // Passes only once the request has been answered and the server holds a new
                // session for user 1. That shows the app signed in again on its own.
                return answered[0] && state.sessions.values().stream().anyMatch(session -> session.uid == 1);
            }
        }, 15));
        host.close();
    }

    @Test
    public void aPasswordAnswerThatArrivesAfterTheScreenClosedIsDropped() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        assertTrue(Ui.tap(main, "我"));
        host.pump();
        StandInState state = StandInServer.start().state;
        synchronized (state) {
            // the password form's result (MineFragment's PASSWORD_REQUEST_CODE); the server answers once the screen is gone
            main.fragments.get(3).onActivityResult(203, Activity.RESULT_OK,
                    new Intent().putExtra("resultOldPass", "123456").putExtra("resultNewPass", "123456"));
            main.finish();
            assertTrue(host.runUntil(main::isDestroyed, 5));
        }
        // An empty queue means the late answer was handled. The test passes when that handling
        // doesn't fail with the screen gone.
        assertTrue(host.runUntil(() -> ApiHelper.getInstance().pendingRequests.isEmpty(), 15));
        // Runs any work the answer posted before the host closes.
        host.pump();
        host.close();
    }

    @Test
    public void aReceivedFileIsSentOnToTheFriendPickedForIt() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        // The peer is created before the send so that ChatTest.received can later look up what it
        // got.
        Peer lisi = new Peer("lisi");
        File received = new File(FileCache.getInstance().getReceiveDir(), "月报.txt");
        received.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write("本月完成".getBytes("UTF-8"));
        }
        assertTrue(Ui.tap(main, "我"));
        host.pump();
        assertTrue(Ui.tap(main, "我的文件"));
        assertTrue(host.runUntilFront(LocalFilesActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "月报.txt"));
        assertTrue(host.runUntilFront(FileActivity.class, 5));
        host.front().findViewById(R.id.button_send_to).performClick();
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        assertTrue(host.runUntil(() -> Ui.tap(host.front(), "李四"), 5));
        // The send-to picker takes one user, as its 1/1 label shows.
        assertTrue(Ui.tap(host.front(), "确定(1/1)"));
        // the picker gives lisi as his id: the file goes to him and his chat opens
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // Waits until the peer has received a message from user 1 naming 月报.txt.
        assertTrue(host.runUntil(() -> ChatTest.received(lisi, 1, 102, "月报.txt") != null, 15));
        host.close();
    }

    @Test
    public void theQrCodeIsSavedAsAPictureThatHoldsTheCode() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        openQrCode(host);
        String shown = decode((ImageView) host.front().findViewById(R.id.image_view_qr_code));
        // Saving shows a toast and must leave exactly one file in the 和声 folder on external
        // storage. That picture must decode to the same text as the code on screen.
        host.front().findViewById(R.id.button_save_as_image).performClick();
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "和声").listFiles();
        assertEquals(1, saved.length);
        assertEquals(shown, decode(BitmapFactory.decodeFile(saved[0].getPath())));
        host.close();
    }
}
