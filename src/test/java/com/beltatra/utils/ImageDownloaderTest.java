/*
 * Exercises the ImageDownloader singleton against a local HTTP server that counts every request in
 * hits. The server sends a 40 x 20 red PNG for /img paths and a small HTML page otherwise, with
 * 404 for /missing. Loads finish on the main looper, so waitFor idles it while polling for a shown
 * bitmap or a recorded outcome. Results records whether each load ended with a bitmap and can hand
 * back a fallback bitmap. The tests follow one image from network to memory and disk caches, and
 * cover view sizing, round views, failures, reused views, fallbacks and empty URLs.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltatra.utils.views.BaseCircleImageView;
import com.beltatra.view.CircleImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    private Application app;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The source image is 40 x 20 and red, so a shown width of 40 means no scaling and any
        // other size comes from the view.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No executor is set, so requests are answered one at a time on the server's own thread.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/img") ? png : "<html>error</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/img") ? "image/png" : "text/html");
            // /missing pairs the HTML body with 404 and every other non-/img path pairs it with
            // 200, so /page.html is a successful answer that is not an image.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper each round so posted results reach
        // the view.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ImageView view(int width, int height) {
        ImageView view = new ImageView(app);
        // The layout size is what the downloader scales the bitmap to, as the 10 x 10 and 6 x 4
        // checks show.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static Bitmap shown(ImageView view) {
        // Null when nothing, or a drawable that is not a bitmap, is showing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Records what each load reported. */
    private static final class Results implements ImageDownloader.LoadCallback {
        final List<Boolean> outcomes = new ArrayList<>();
        Bitmap fallback;

        @Override
        public void onLoadComplete(boolean isDownloaded, Bitmap bitmap) {
            // Records true only for a download that delivered a bitmap; a failed or superseded
            // load shows as false.
            outcomes.add(isDownloaded && bitmap != null);
        }

        @Override
        public Bitmap getFallbackBitmap(String url) {
            // A test sets this to make the downloader skip the network, or leaves it null so the
            // image is fetched.
            return fallback;
        }
    }

    @Test
    public void fetchesAnImageSizesItToTheViewAndServesItAgainFromTheCaches() throws Exception {
        ImageDownloader downloader = ImageDownloader.getInstance();
        ImageView first = view(10, 10);
        Results results = new Results();
        // False: the image is not in memory yet, so it arrives later through the main looper.
        assertFalse(downloader.displayImage(base + "/img/a.png", "photo-a", first, false, results));
        waitFor(() -> shown(first) != null);
        // The 40 x 20 source is shown at the view's 10 x 10, and its centre stays red.
        assertEquals(10, shown(first).getWidth());
        assertEquals(10, shown(first).getHeight());
        assertEquals(Color.RED, shown(first).getPixel(5, 5));
        assertEquals("[true]", results.outcomes.toString());
        assertTrue(FileCache.getInstance().hasImage("photo-a"));
        // One request so far; later views of this image must not raise the count.
        assertEquals(1, hits.get());

        // The next view of that size is served from memory, synchronously.
        ImageView second = view(10, 10);
        // True means the memory copy was shown before the call returned.
        assertTrue(downloader.displayImage(base + "/img/a.png", "photo-a", second));
        assertEquals(10, shown(second).getWidth());

        // With the memory caches emptied, the disk copy serves a new size without the network.
        downloader.setLoadMode(ImageDownloader.LoadMode.CORRECT);
        downloader.setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
        ImageView third = view(6, 4);
        downloader.displayImage(base + "/img/a.png", "photo-a", third);
        waitFor(() -> shown(third) != null);
        assertEquals(6, shown(third).getWidth());
        // Still one request, so the 6 x 4 bitmap was made from the file on disk.
        assertEquals(1, hits.get());
    }

    @Test
    public void anImageKeyedByItsOwnUrlIsCachedToo() throws Exception {
        ImageView view = new ImageView(app);
        String url = base + "/img/own-key.png";
        // With a null key and no layout size, the image is shown at its own 40-pixel width and
        // stored under the URL itself, which FileCache turns into a hashed file name.
        ImageDownloader.getInstance().displayImage(url, null, view);
        waitFor(() -> shown(view) != null);
        assertEquals(40, shown(view).getWidth());
        assertNotNull(FileCache.getInstance().loadImage(url, false));
    }

    @Test
    public void aCircleViewGetsARoundedBitmap() throws Exception {
        BaseCircleImageView view = new BaseCircleImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(16, 16));
        view.setShowCircle(true);
        ImageDownloader.getInstance().displayImage(base + "/img/round.png", "round-b", view);
        waitFor(() -> shown(view) != null);
        // The corner outside the circle is fully transparent, while the centre keeps the image's
        // colour.
        assertEquals(0, Color.alpha(shown(view).getPixel(0, 0)));
        assertEquals(Color.RED, shown(view).getPixel(8, 8));
    }

    @Test
    public void aFailedOrNonImageAnswerReportsFailureAndLeavesNoFile() throws Exception {
        // Clears earlier broadcasts so the first one read below belongs to this load.
        shadowOf(app).clearBroadcastIntents();
        Results missing = new Results();
        ImageView view = view(10, 10);
        ImageDownloader.getInstance().displayImage(base + "/missing.png", "missing-c", view, false, missing);
        waitFor(() -> !missing.outcomes.isEmpty());
        assertEquals("[false]", missing.outcomes.toString());
        assertNull(shown(view));
        Intent failure = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ImageDownloader.DOWNLOAD_IMAGE_FAIL, failure.getAction());
        // The broadcast carries the HTTP status under DOWNLOAD_IMAGE_FAIL_CODE.
        assertEquals(404, failure.getIntExtra(ImageDownloader.DOWNLOAD_IMAGE_FAIL_CODE, 0));

        Results page = new Results();
        ImageDownloader.getInstance().displayImage(base + "/page.html", "page-c", view(10, 10), false, page);
        waitFor(() -> !page.outcomes.isEmpty());
        assertEquals("[false]", page.outcomes.toString());
        // getImagePath("x", false) only locates the images folder; no file for either failed key
        // may remain there.
        File[] left = new File(FileCache.getInstance().getImagePath("x", false)).getParentFile().listFiles((dir, name) -> name.startsWith("missing-c")
                || name.startsWith("page-c"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void aReusedViewShowsTheLastRequestAndTheEarlierOneIsToldItWasCancelled() throws Exception {
        ImageView view = view(10, 10);
        Results earlier = new Results();
        Results later = new Results();
        ImageDownloader.getInstance().displayImage(base + "/img/one.png", "reuse-1", view, false, earlier);
        ImageDownloader.getInstance().displayImage(base + "/img/two.png", "reuse-2", view, false, later);
        // The second request on the same view reports false to the first one at once, before any
        // waiting.
        assertEquals("[false]", earlier.outcomes.toString());
        waitFor(() -> !later.outcomes.isEmpty());
        assertEquals("[true]", later.outcomes.toString());
        // The earlier callback still has exactly one report after the later image has arrived.
        assertEquals("[false]", earlier.outcomes.toString());
        assertNotNull(shown(view));
    }

    @Test
    public void aFallbackBitmapFromTheCallerSavesTheDownload() throws Exception {
        Results results = new Results();
        results.fallback = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        results.fallback.eraseColor(Color.BLUE);
        ImageView view = view(4, 4);
        ImageDownloader.getInstance().displayImage(base + "/img/local.png", "fallback-d", view, false, results);
        waitFor(() -> shown(view) != null);
        assertEquals(Color.BLUE, shown(view).getPixel(2, 2));
        // Zero requests: the fallback bitmap was used instead of downloading.
        assertEquals(0, hits.get());
    }

    @Test
    public void aLaidOutAvatarOfAnUnknownSenderOrAppShowsTheUnknownIcon() {
        CircleImageView view = new CircleImageView(app);
        // Laying out at 16 x 16 gives the view a size; a null user image then sets the current URL
        // to icon_unknown.
        view.layout(0, 0, 16, 16);
        view.setUserImage(null);
        assertEquals("icon_unknown", view.getCurrentUrl());
        // The URL is cleared first, so the next check shows that setAppImage(null) sets
        // icon_unknown itself rather than leaving the earlier value.
        view.setCurrentUrl("");
        view.setAppImage(null);
        assertEquals("icon_unknown", view.getCurrentUrl());
    }

    @Test
    public void noUrlShowsNothing() {
        ImageView view = view(10, 10);
        // A null URL returns false and leaves the view empty.
        assertFalse(ImageDownloader.getInstance().displayImage(null, "nothing-e", view));
        assertNull(shown(view));
    }
}
