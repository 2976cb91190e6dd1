/*
 * Drives QR scanning from decoded images. A web address read from a code opens in the app's web
 * container, and other text offers a dialog that copies it. A camera frame in NV21 form decodes
 * like a bitmap. A team's code shown in the app leads through the server's redirect to joining
 * that team. The two app flows sign in through AppHost and close the host at the end.
 */
package com.beltatra.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.webkit.WebView;

import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ProfileTest;
import com.beltatra.activity.QRCodeActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.api.TeamManager;
import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.util.BitmapUtil;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void aScannedAddressOpensInTheAppAndOtherTextCanBeCopied() {
        AppHost host = AppHost.signIn("zhangsan");

        String url = "http://127.0.0.1:18080/apps/302/index.html?form=7";
        // The URL is drawn into a 300-pixel code and decoded again, so the scan screen gets the
        // text a camera would read.
        ScanQrActivityCapture.startFromImage(host.front(), QrDecoder.decode(BitmapUtil.encodeQrCode(url, 300)), false);
        assertTrue(host.runUntilFront(XWalkViewActivity.class, 10));
        WebView web = (WebView) host.front().findViewById(R.id.webView);
        assertTrue(host.runUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 5));
        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));

        // Text that is not an address keeps the scan screen in front with a dialog; its positive
        // button copies the text and finishes the screen.
        ScanQrActivityCapture.startFromImage(host.front(), QrDecoder.decode(BitmapUtil.encodeQrCode("会议室 A-302", 300)), false);
        assertTrue(host.runUntilFront(ScanQrActivityCapture.class, 5));
        Activity scan = host.front();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议室 A-302", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(scan.isFinishing());
        host.close();
    }

    @Test
    public void aCameraFrameDecodesAndAPlainImageHasNoCode() {
        Bitmap qr = BitmapUtil.encodeQrCode("https://127.0.0.1/扫码", 200);
        int w = qr.getWidth(), h = qr.getHeight();
        // An NV21 frame is a w*h luma plane followed by w*h/2 bytes of chroma; for 200 by 200 that
        // is 40000 plus 20000 bytes. Only the luma plane is filled, and the chroma stays zero.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (Color.red(qr.getPixel(x, y)));
        assertEquals("https://127.0.0.1/扫码", QrDecoder.decode(nv21, w, h));

        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A white image and a null bitmap both decode to null rather than throwing.
        assertNull(QrDecoder.decode(blank));
        assertNull(QrDecoder.decode((Bitmap) null));
    }

    @Test
    public void aTeamsQrCodeReadByTheAppJoinsTheTeam() throws Exception {
        AppHost host = AppHost.signIn("wangwu");
        // the code of 周末聚餐 as its members are shown it
        host.front().startActivity(new Intent(host.front(), QRCodeActivity.class).putExtra(QRCodeActivity.TEAM_ID, 20L));
        assertTrue(host.runUntilFront(QRCodeActivity.class, 5));
        Bitmap code = ((BitmapDrawable) ((ImageView) host.front().findViewById(R.id.image_view_qr_code)).getDrawable()).getBitmap();
        ScanQrActivityCapture.startFromImage(host.front(), QrDecoder.decode(code), false);
        assertTrue(host.runUntilFront(XWalkViewActivity.class, 10));
        WebView web = (WebView) host.front().findViewById(R.id.webView);
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(StandInServer.URL + "/qr?"), 5));
        // the engine follows the server's redirect: an app address, which the container opens itself
        String next = ProfileTest.http(shadowOf(web).getLastLoadedUrl(), null);
        assertEquals("app://196/verify.html?teamid=20", next);
        // true means the web view client handles the app address itself instead of letting the
        // engine load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertTrue(ProfileTest.pressVerifyButton(host, "teamid", "周末聚餐").contains("已加入周末聚餐"));
        // The team reaches the local manager in the background, so the test polls for it.
        assertTrue(host.runUntil(() -> TeamManager.getTeam(20, false) != null, 10));
        host.close();
    }
}
