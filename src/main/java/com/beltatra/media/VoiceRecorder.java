package com.beltatra.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * Records the microphone into one AMR file. Each recording: set listener, setRunning(true),
 * prepare() on the calling thread, then run() on a thread of its own until stop(). Every 100 ms
 * the listener hears the level (0 to 10000) and the milliseconds recorded so far; then
 * onRecordFinished, or onNoAudioPermission when the microphone cannot be opened, or
 * onNoAudioData when nothing was heard. The listener is called on the main thread.
 */
public final class VoiceRecorder implements Runnable {
	public interface RecorderListener {
		void onRecordStart();

		void onRecordFinished();

		void onLevelChanged(float level, long timestamp);

		void onNoAudioPermission();

		void onNoAudioData();
	}

	private static final int MAX_AMPLITUDE = 32767;

	public RecorderListener listener;
	private final String path;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder recorder;
	private volatile boolean running = false;
	private volatile boolean recording = false;
	private volatile boolean discard = false;

	public VoiceRecorder(String path) {
		this.path = path;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Readies a fresh recorder on the file, which is emptied. A failure is reported by run.
	 */
	public void prepare() {
		release();
		discard = false;
		new File(path).delete();
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			recorder = mediaRecorder;
		} catch (Exception e) {
			mediaRecorder.release();
		}
	}

	/**
	 * Ends the recording; with discard the file is deleted as well.
	 */
	public void stop(boolean discard) {
		this.discard = discard;
		running = false;
	}

	@Override
	public void run() {
		final RecorderListener target = listener;
		MediaRecorder mediaRecorder = recorder;
		if (mediaRecorder == null) {
			running = false;
			post(target, Event.NO_PERMISSION, 0, 0);
			return;
		}
		if (!running) {
			release();
			if (discard) {
				new File(path).delete();
			}
			post(target, discard ? Event.FINISHED : Event.NO_DATA, 0, 0);
			return;
		}
		try {
			mediaRecorder.start();
		} catch (RuntimeException e) {
			running = false;
			release();
			post(target, Event.NO_PERMISSION, 0, 0);
			return;
		}
		recording = true;
		post(target, Event.START, 0, 0);
		long begin = SystemClock.elapsedRealtime();
		boolean heard = false;
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			int amplitude = mediaRecorder.getMaxAmplitude();
			if (amplitude > 0) {
				heard = true;
			}
			post(target, Event.LEVEL, amplitude * 10000f / MAX_AMPLITUDE, SystemClock.elapsedRealtime() - begin);
		}
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			heard = false;
		}
		release();
		recording = false;
		File file = new File(path);
		if (discard) {
			file.delete();
			post(target, Event.FINISHED, 0, 0);
		} else if (!heard || !file.isFile() || file.length() == 0) {
			post(target, Event.NO_DATA, 0, 0);
		} else {
			post(target, Event.FINISHED, 0, 0);
		}
	}

	private synchronized void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private enum Event {
		START, LEVEL, FINISHED, NO_PERMISSION, NO_DATA
	}

	private void post(final RecorderListener target, final Event event, final float level, final long timestamp) {
		if (target == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (event) {
					case START:
						target.onRecordStart();
						break;
					case LEVEL:
						target.onLevelChanged(level, timestamp);
						break;
					case FINISHED:
						target.onRecordFinished();
						break;
					case NO_PERMISSION:
						target.onNoAudioPermission();
						break;
					case NO_DATA:
						target.onNoAudioData();
						break;
				}
			}
		});
	}
}
