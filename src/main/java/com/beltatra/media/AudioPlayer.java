package com.beltatra.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file on the given stream (AudioManager.STREAM_*). The callback set with
 * setCallback hears onPlaybackFinished(true) at the end of the file, or (false) when it cannot
 * play; stop ends it early and tells the callback passed to stop instead (even when it had already
 * ended, so a caller waiting on stop always goes on).
 */
public final class AudioPlayer implements Playback {
	public final String filePath;
	private final int streamType;
	private PlaybackCallback callback;
	private MediaPlayer player;
	private boolean finished = false;

	public AudioPlayer(String filePath, int streamType) {
		this.filePath = filePath;
		this.streamType = streamType;
	}

	@Override
	public void setCallback(PlaybackCallback callback) {
		this.callback = callback;
	}

	@Override
	public void start() {
		player = new MediaPlayer();
		player.setAudioStreamType(streamType);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish(callback, true);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish(callback, false);
				return true;
			}
		});
		try {
			player.setDataSource(filePath);
			player.prepare();
			player.start();
		} catch (IOException e) {
			finish(callback, false);
		} catch (RuntimeException e) {
			finish(callback, false);
		}
	}

	@Override
	public void stop(PlaybackCallback stopCallback) {
		finish(stopCallback, false);
	}

	private void finish(PlaybackCallback target, boolean complete) {
		if (finished) {
			if (!complete && target != null && target != callback) {
				target.onPlaybackFinished(false);
			}
			return;
		}
		finished = true;
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// it never started
			}
			player.release();
			player = null;
		}
		if (target != null) {
			target.onPlaybackFinished(complete);
		}
	}
}
