/*
 * Exercises the DownloadManager singleton against a local HTTP server whose request paths choose
 * the answer, and records every callback in a Recorder. Downloads report back through the main
 * looper, so waitFor keeps idling that looper while polling for a test's condition. The server
 * counts requests, open handlers and their peak, and can hold a body half way until release is
 * counted down. This lets tests watch progress, cancel mid-stream and count how many downloads run
 * together. Results are checked on disk through FileCache and in the manager's tasks map.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltatra.utils.DownloadManager.DownloadType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * One shared 50,000-byte body, refilled in setUp, which every successful answer sends and
     * every saved file must equal.
     */
    private static final byte[] BODY = new byte[50_000];

    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger open = new AtomicInteger();
    private final AtomicInteger mostOpen = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private final DownloadManager manager = DownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            // Multiplying by 7 and truncating to a byte gives a repeating pattern with unequal
            // neighbours, so a shifted, doubled or truncated copy fails assertArrayEquals.
            BODY[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets several handlers run at once; with the default executor a request
        // held at /held would keep the others waiting, and three could never be open together.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** /ok answers the body, /missing 404, /flaky 500 on its first hit, /held waits for release half way. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        int hit = hits.incrementAndGet();
        // open counts handlers currently inside answer, and mostOpen keeps the highest value it
        // has reached, later compared with the three-download limit.
        mostOpen.accumulateAndGet(open.incrementAndGet(), Math::max);
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing") || (path.startsWith("/flaky") && hit == 1)) {
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 500, -1);
                return;
            }
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream os = exchange.getResponseBody();
            // Half the body is flushed first, so the client sees progress before a /held request
            // blocks.
            os.write(BODY, 0, BODY.length / 2);
            os.flush();
            if (path.startsWith("/held")) {
                // Waits at most 10 seconds, so a test that never counts down still lets the
                // handler finish.
                release.await(10, TimeUnit.SECONDS);
            }
            os.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            os.close();
        } catch (Exception e) {
            // the client went away
        } finally {
            // Runs on every exit, including the early 404 and 500 answers, so open keeps matching
            // the number of handlers still running.
            open.decrementAndGet();
            exchange.close();
        }
    }

    @After
    public void tearDown() {
        // Counting down here frees any handler still held, so stopping the server does not leave
        // it waiting.
        release.countDown();
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 seconds. Each round runs what downloads have posted to the main
        // looper, then sleeps 10 ms so the download and server threads can move on. The final
        // assert fails with "timed out" if the condition never held.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Records what a download reported; onError answers from giveUp in turn. */
    private final class Recorder extends DownloadManager.DownloadCallback {
        final String url;
        final List<String> events = new ArrayList<>();
        final boolean[] giveUp;
        /**
         * Starts below zero so the first report passes the strictly increasing check; a value of 0
         * or more shows that progress has arrived.
         */
        long lastProgress = -1;

        Recorder(String path, boolean... giveUp) {
            this.url = base + path;
            this.giveUp = giveUp;
        }

        @Override
        public String getUrl() {
            events.add("url");
            return url;
        }

        @Override
        public void onProgress(long progress) {
            assertTrue(progress > lastProgress);
            lastProgress = progress;
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public boolean onError(int tries) {
            events.add("error" + tries);
            // tries counts from 1, so the first error reads giveUp[0]; true ends the download and
            // false asks for another try, as the missing and flaky tests show.
            return giveUp[tries - 1];
        }

        /**
         * events holds "url" first and then one entry per error, so the latest error's answer sits
         * at giveUp[events.size() - 2]; for [url, error1] that is giveUp[0].
         */
        boolean ended() {
            return events.contains("success") || (events.size() > 1 && events.get(events.size() - 1).startsWith("error")
                    && giveUp[events.size() - 2]);
        }
    }

    @Test
    public void aVoiceIsDownloadedUnderItsKeyWithProgressToTheEnd() throws Exception {
        Recorder voice = new Recorder("/ok/voice.amr");
        manager.download("voicemd5a", DownloadType.VOICE, voice);
        // The download is registered before download returns, so it already counts as in progress.
        assertTrue(manager.isDownloading("voicemd5a", DownloadType.VOICE));
        waitFor(voice::ended);
        assertEquals("[url, success]", voice.events.toString());
        // Progress is reported up to 100 once the whole body has arrived.
        assertEquals(100, voice.lastProgress);
        assertArrayEquals(BODY, Files.readAllBytes(FileCache.getInstance().getVoiceFile("voicemd5a").toPath()));
        assertFalse(manager.isDownloading("voicemd5a", DownloadType.VOICE));
        assertTrue(DownloadManager.isDownloaded("voicemd5a", DownloadType.VOICE));
    }

    @Test
    public void aFileLandsInTheReceiveFolderAndAnAppZipAtItsOwnPath() throws Exception {
        Recorder file = new Recorder("/ok/report.pdf");
        manager.download("filemd5b", "report-b.pdf", DownloadType.FILE, file);
        // getAppFilePath also creates the numbered app folder, so the APP download can write its
        // zip straight to this path.
        File zip = new File(FileCache.getInstance().getAppFilePath(9, "app-b.zip"));
        Recorder app = new Recorder("/ok/app.zip");
        manager.download("9", zip.getPath(), DownloadType.APP, app);
        waitFor(() -> file.ended() && app.ended());
        assertEquals("[url, success]", file.events.toString());
        assertTrue(manager.fileExists("report-b.pdf", DownloadType.FILE));
        assertArrayEquals(BODY, Files.readAllBytes(FileCache.getInstance().getReceiveFile("report-b.pdf").toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void aFailedDownloadAsksTheCallerAndLeavesNothingBehind() throws Exception {
        Recorder missing = new Recorder("/missing/x", true);
        manager.download("missingc", "missing-c.txt", DownloadType.FILE, missing);
        waitFor(missing::ended);
        assertEquals("[url, error1]", missing.events.toString());
        File target = FileCache.getInstance().getReceiveFile("missing-c.txt");
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
        // The failed task has been removed from tasks by the time its error is reported.
        assertTrue(manager.tasks.isEmpty());
    }

    @Test
    public void theCallerCanAskForAnotherTry() throws Exception {
        // The first hit on /flaky answers 500, and giveUp[0] is false, so the manager tries again;
        // the second hit succeeds and giveUp[1] is never read.
        Recorder flaky = new Recorder("/flaky/x", false, true);
        manager.download("flakyd", "flaky-d.bin", DownloadType.FILE, flaky);
        waitFor(flaky::ended);
        assertEquals("[url, error1, success]", flaky.events.toString());
        assertEquals(2, hits.get());
        assertTrue(manager.fileExists("flaky-d.bin", DownloadType.FILE));
    }

    @Test
    public void aCancelledDownloadStopsQuietlyAndDropsItsPart() throws Exception {
        Recorder held = new Recorder("/held/x");
        manager.download("heldmd5e", "held-e.bin", DownloadType.FILE, held);
        // Progress means the first half of the body has arrived and the handler is now held.
        waitFor(() -> held.lastProgress >= 0);
        // As FileActivity cancels: by md5 + file name.
        DownloadManager.Startable task = manager.tasks.remove("heldmd5e" + "held-e.bin");
        // Marks the task cancelled, interrupts it and releases the server so the transfer can end.
        // Joining and idling the main looper then deliver anything it posted, and only "url" may
        // have been recorded.
        DownloadManager.Startable.markCancelled(task);
        task.interrupt();
        release.countDown();
        task.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[url]", held.events.toString());
        File target = FileCache.getInstance().getReceiveFile("held-e.bin");
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void atMostThreeRunAtOnceAndTheRestFollowInTurn() throws Exception {
        List<Recorder> all = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Recorder r = new Recorder("/held/" + i);
            all.add(r);
            manager.download("queuedf" + i, "queued-f" + i + ".bin", DownloadType.FILE, r);
        }
        // The same download asked for again is not queued twice.
        Recorder again = new Recorder("/held/0");
        manager.download("queuedf0", "queued-f0.bin", DownloadType.FILE, again);
        // No "url" entry means the duplicate request never got as far as asking for its address.
        assertTrue(again.events.isEmpty());
        waitFor(() -> open.get() == 3);
        // The pause gives a fourth download time to connect if it were allowed to, before hits
        // confirms that only three requests arrived.
        Thread.sleep(200);
        assertEquals(3, hits.get());
        release.countDown();
        waitFor(() -> all.stream().allMatch(Recorder::ended));
        assertEquals(5, hits.get());
        // All five finished, yet at no point were more than three handlers open together.
        assertEquals(3, mostOpen.get());
        for (int i = 0; i < 5; i++) {
            assertEquals("[url, success]", all.get(i).events.toString());
        }
        // A finished task leaves the map, including the last one queued.
        assertNull(manager.tasks.get("queuedf4queued-f4.bin"));
    }
}
