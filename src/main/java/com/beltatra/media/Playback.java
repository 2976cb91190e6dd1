package com.beltatra.media;

/**
 * Something that plays a sound once: start, stop early, and the callback that hears when it
 * ended.
 */
public interface Playback {
	interface PlaybackCallback {
		/**
		 * isComplete is true when the sound played to its end, false when it was stopped or could
		 * not play.
		 */
		void onPlaybackFinished(boolean isComplete);
	}

	void start();

	void stop(PlaybackCallback callback);

	void setCallback(PlaybackCallback callback);
}
