/*
 * Runs independent checks of the util helpers on inputs built inside each test: a zip written to
 * the cache dir, a QR bitmap read back with ZXing, color strings, manifest values, a shadowed
 * ConnectivityManager and a saved PNG. Each test asserts what can be seen from outside: files on
 * disk, decoded text, spans, broadcasts and started intents. Native graphics mode gives bitmaps
 * real pixels, which the QR decoding and PNG compression depend on.
 */
package com.beltatra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The small helpers of com.beltatra.util, each on the job its callers give it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAppZipUnpacksWithItsFolders() throws Exception {
        File zip = new File(context.getCacheDir(), "app.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // An explicit folder entry, while www/js below has none, so unzip has to create missing
        // parent folders on its own.
        out.putNextEntry(new ZipEntry("www/"));
        out.putNextEntry(new ZipEntry("www/index.html"));
        out.write("<html>start</html>".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("www/js/app.js"));
        out.write("go()".getBytes("UTF-8"));
        out.close();
        File dir = new File(context.getFilesDir(), "public/Apps/5/");
        // The destination is passed with a trailing slash here.
        ZipUtils.unzip(zip.getPath(), dir.getPath() + "/");
        assertEquals("<html>start</html>", new String(Files.readAllBytes(new File(dir, "www/index.html").toPath()), "UTF-8"));
        assertEquals("go()", new String(Files.readAllBytes(new File(dir, "www/js/app.js").toPath()), "UTF-8"));
        try {
            // A missing archive must throw IOException; the line after it runs only if no
            // exception is thrown.
            ZipUtils.unzip(new File(context.getCacheDir(), "none.zip").getPath(), dir.getPath());
            assertTrue("a missing zip must fail", false);
        } catch (IOException expected) {
        }
    }

    @Test
    public void qrCodesReadBackAsTheirContent() throws Exception {
        // Percent-escapes and a query string must survive the round trip unchanged.
        String content = "http://127.0.0.1/qr?t=1&d=%7B%22Url%22%3A%22app%3A%2F%2F197%22%7D";
        Bitmap qr = BitmapUtil.encodeQrCode(content, 200);
        assertEquals(200, qr.getWidth());
        // The ARGB pixels are copied out so that ZXing's luminance source can read them.
        int[] pixels = new int[200 * 200];
        qr.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals(content, new QRCodeReader().decode(image).getText());
        // Empty content gives null rather than a blank bitmap.
        assertNull(BitmapUtil.encodeQrCode("", 200));
    }

    @Test
    public void colorsFromTheWebBridgeAndTwoColourTexts() {
        assertEquals(Color.RED, ColorUtil.parseColor("#FF0000"));
        // Surrounding spaces, a missing # and lowercase hex are all accepted.
        assertEquals(Color.RED, ColorUtil.parseColor(" ff0000 "));
        // With eight hex digits the alpha comes first.
        assertEquals(0x80FF0000, ColorUtil.parseColor("#80FF0000"));
        assertEquals(Color.rgb(0, 128, 255), ColorUtil.parseColor("rgb(0, 128, 255)"));
        // An alpha of 0.5 becomes 128, so 127.5 is rounded up and not truncated to 127.
        assertEquals(Color.argb(128, 1, 2, 3), ColorUtil.parseColor("rgba(1,2,3,0.5)"));
        // Malformed input, including null, throws IllegalArgumentException.
        for (String bad : new String[] { "rgb(1,2)", "#12", "blue-ish", null }) {
            try {
                ColorUtil.parseColor(bad);
                assertTrue(bad, false);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The alpha is dropped, so opaque red comes out as six hex digits.
        assertEquals("#FF0000", ColorUtil.colorToHex(Color.RED));

        Spanned text = (Spanned) ColorUtil.twoColorText("#FF0000", "[有人@我]", "#00FF00", "a\nb");
        assertEquals("[有人@我]a\nb", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        // "[有人@我]" is 6 chars long, so the second span starts at index 6.
        assertEquals(6, text.getSpanStart(spans[1]));
        assertEquals(Color.GREEN, spans[1].getForegroundColor());
        // The tag in the second part comes back as literal text.
        assertEquals("张三<b>(父亲)", ColorUtil.twoColorHtml("#000000", "张三", "#888888", "<b>(父亲)").toString());
    }

    @Test
    public void theManifestsConfigAndTheDeviceFacts() {
        assertEquals("vos.hs", AppUtil.getConfigValue(context, "APP_ID"));
        // An empty value and a missing key both read as "".
        assertEquals("", AppUtil.getConfigValue(context, "MI_PUSH_APP_ID"));
        assertEquals("", AppUtil.getConfigValue(context, "NO_SUCH_KEY"));
        assertTrue(AppUtil.getBoolean(context, "SHOW_AGREEMENT_AT_FIRST"));
        assertFalse(AppUtil.getBoolean(context, "HIDE_TELEPHONE"));
        // A missing key reads as false.
        assertFalse(AppUtil.getBoolean(context, "NO_SUCH_KEY"));

        String guid = DeviceUtils.getGuid(context);
        // The GUID is 32 lowercase hex characters and stays the same on a second call.
        assertTrue(guid.matches("[0-9a-f]{32}"));
        assertEquals(guid, DeviceUtils.getGuid(context));

        assertEquals("a.b.com", UrlUtil.getHost("http://a.b.com:8080/x?y=1"));
        // A file URL has no host, and null gives "" without throwing.
        assertEquals("", UrlUtil.getHost("file:///android_asset/index.html"));
        assertEquals("", UrlUtil.getHost(null));
    }

    @Test
    public void theConnectedNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isNetworkConnected(context));
        // 1 is ConnectivityManager.TYPE_WIFI, the type set just above.
        assertEquals(1, NetworkUtil.getNetworkType(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtil.isNetworkConnected(context));
        // A network that is known but disconnected gives -1.
        assertEquals(-1, NetworkUtil.getConnectedType(context));
        // With no active network at all, the check returns false rather than failing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkConnected(context));
    }

    @Test
    public void aPictureIsSavedToTheAlbumAndAFileOpensInAViewer() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File source = new File(context.getCacheDir(), "shared-image");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(source));
        // The source name has no extension, yet the saved copy ends in .png.
        File saved = MediaSaver.saveToAlbum(context, source.getPath());
        assertTrue(saved.getName().endsWith(".png"));
        // The copy is byte-for-byte, so nothing is re-encoded.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
        // Saving sends a media-scanner broadcast for the saved path.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved.getPath(), scan.getData().getPath());
        // A missing source gives null and shows the save-failed toast.
        assertNull(MediaSaver.saveToAlbum(context, new File(context.getCacheDir(), "none").getPath()));
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());

        assertTrue(FileOpener.open(context, saved));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved.getPath(), view.getData().getPath());
        source.delete();
        // A deleted file cannot be opened, so open returns false.
        assertFalse(FileOpener.open(context, source));
    }
}
