/*
 * Exercises the audio player, the voice player and the voice recorder under Robolectric, moving
 * the main looper's clock by hand so that work posted there runs when a test says. A player only
 * plays a path once ShadowMediaPlayer has been given media info for it, so the helpers register a
 * duration before building one. Player callbacks append "name:end" or "name:stopped" to one list,
 * and each test compares its string form. Recording tests run the recorder on a thread of its own
 * and keep idling the main looper until a level arrives, then stop it and join the thread.
 */
package com.beltatra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.beltatra.api.VoicePlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();

    private Playback.PlaybackCallback callback(final String name) {
        // A complete playback is labelled ":end" and any other report is labelled ":stopped", so
        // the order of labels in the list shows the order in which the callbacks ran.
        return isComplete -> heard.add(name + (isComplete ? ":end" : ":stopped"));
    }

    private static void runFor(long millis) {
        // Moves the main looper's clock forward by this many milliseconds and runs everything that
        // falls due in that span; a 1000 ms voice needs a step past 1000 before its end is
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AudioPlayer player(String path, int millis) {
        // The media info gives the shadow player its duration, with no preparation delay, and it
        // must be registered for this exact path before the player is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return new AudioPlayer(path, AudioManager.STREAM_MUSIC);
    }

    @Test
    public void aVoicePlaysToItsEndOrStopsEarly() {
        AudioPlayer whole = player("/voices/a.amr", 1000);
        whole.setCallback(callback("a"));
        whole.start();
        // With 1100 ms passed, the 1000 ms voice has run to its end, so its callback reports
        // completion.
        runFor(1100);
        assertEquals("[a:end]", heard.toString());
        // A stop after the end still answers the one who stops.
        whole.stop(callback("stop-a"));
        // Stopping after the end adds a second entry, and only for the stopper's callback: the "a"
        // callback is not called again.
        assertEquals("[a:end, stop-a:stopped]", heard.toString());

        heard.clear();
        AudioPlayer early = player("/voices/b.amr", 1000);
        early.setCallback(callback("b"));
        early.start();
        // The voice is stopped 300 ms into its 1000 ms.
        runFor(300);
        early.stop(callback("stop-b"));
        runFor(1000);
        // Even after the time for the whole voice has passed, only the stopper hears back, and the
        // voice's own callback reports nothing.
        assertEquals("[stop-b:stopped]", heard.toString());
    }

    @Test
    public void aFileThatCannotPlayEndsAtOnce() {
        // Setting this data source on a shadow player now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/voices/bad.amr"), new IOException("unreadable"));
        AudioPlayer bad = new AudioPlayer("/voices/bad.amr", AudioManager.STREAM_VOICE_CALL);
        bad.setCallback(callback("bad"));
        bad.start();
        // The looper is never idled here, so the stopped report must come from within start
        // itself.
        assertEquals("[bad:stopped]", heard.toString());
    }

    @Test
    public void aVoiceLeavesTheVolumeAsItFoundIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set low first, so that the rise during playback and the return afterwards
        // can both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        File file = File.createTempFile("voice", ".amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VoicePlayer voice = VoicePlayer.getInstance();
        // The singleton's context is set directly, before play is called.
        voice.context = context;
        voice.play(context, "v", file, AudioManager.STREAM_MUSIC);
        // louder while it plays
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
        runFor(300);
        voice.stop();
        assertFalse(voice.isPlaying());
        // After stop the volume is back at the 2 it had before play.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Records what a recording reported. */
    private static final class Events implements VoiceRecorder.RecorderListener {
        /**
         * Names in the order the recorder reported them.
         */
        final List<String> names = new ArrayList<>();

        public void onRecordStart() { names.add("start"); }
        public void onRecordFinished() { names.add("finished"); }
        public void onLevelChanged(float level, long timestamp) {
            // Levels arrive again and again while recording, so only the first is kept and the
            // list stays exact enough to compare.
            if (!names.contains("level")) names.add("level");
        }
        public void onNoAudioPermission() { names.add("noPermission"); }
        public void onNoAudioData() { names.add("noData"); }
    }

    /**
     * Runs one recording from start to stop and returns what it reported. Listener, running flag
     * and prepare are all set before the thread starts, because run is what reads them.
     */
    private static List<String> record(VoiceRecorder recorder, boolean discard) throws Exception {
        Events events = new Events();
        recorder.listener = events;
        recorder.setRunning(true);
        recorder.prepare();
        Thread thread = new Thread(recorder);
        thread.start();
        // Five seconds from now, on the monotonic clock, is the deadline for the first level.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!events.names.contains("level") && System.nanoTime() < end) {
            // Callbacks are posted to the main looper, so it must be idled for "start" and "level"
            // to reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(recorder.isRecording());
        recorder.stop(discard);
        // The thread is given up to five seconds to leave run before the looper is idled a last
        // time to deliver the final report.
        thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isRecording());
        return events.names;
    }

    @Test
    public void aRecordingReportsItsLevelsAndThenWhatItGot() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "record.amr");
        VoiceRecorder recorder = new VoiceRecorder(file.getPath());
        // The stand-in microphone hears nothing, so a kept recording has no data.
        assertEquals("[start, level, noData]", record(recorder, false).toString());
        // A discarded recording reports "finished" rather than "noData", and its file is gone
        // afterwards.
        assertEquals("[start, level, finished]", record(recorder, true).toString());
        assertFalse(file.exists());

        // A recorder that could not be readied reports the microphone as unavailable.
        VoiceRecorder unready = new VoiceRecorder(file.getPath());
        Events events = new Events();
        unready.listener = events;
        unready.setRunning(true);
        // run is called on the test thread without prepare, and the test expects only
        // "noPermission", with no "start".
        unready.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[noPermission]", events.names.toString());
    }

    @Test
    public void aStopBeforeTheRecordingStartsIsNoMissingPermission() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "short.amr");
        VoiceRecorder recorder = new VoiceRecorder(file.getPath());
        Events events = new Events();
        recorder.listener = events;
        recorder.setRunning(true);
        recorder.prepare();
        // A very short tap stops it before its thread runs.
        recorder.stop(false);
        recorder.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected result is "noData" alone: neither "start" nor "noPermission" is reported.
        assertEquals("[noData]", events.names.toString());
        assertFalse(recorder.isRecording());
    }
}
