/*
 * Passes VoiceRecorder events to a ChatVoiceRecordingFragment: a vibration on start, elapsed time
 * and peak level while recording, and on finish the deletion of a cancelled recording, followed by
 * the fragment's stored callback. Both error events show a toast and then take the same finish
 * path.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import com.beltatra.media.VoiceRecorder;

import java.io.File;

import vos.hs.R;

public final class RecordingListener implements VoiceRecorder.RecorderListener {
	
	final ChatVoiceRecordingFragment fragment;

	public RecordingListener(ChatVoiceRecordingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRecordStart() {
		Vibrator vibrator = (Vibrator) fragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(30);
	}

	@Override
	public void onRecordFinished() {
		// RIGHT is the cancel state, so the file at recordPath is deleted before the callback
		// runs.
		if (fragment.state == ChatVoiceRecordingFragment.RecordState.RIGHT) {
			File file = new File(fragment.recordPath);
			if (file.exists()) {
				file.delete();
			}
		}

		if (fragment.callback != null) {
			fragment.callback.onRecordStopped();
		}
	}

	@Override
	public void onLevelChanged(float level, long timestamp) {
		// The timestamp is stored as the elapsed milliseconds that the tick handler checks against
		// the 50 s and 59 s limits.
		fragment.recordedMillis = (int) timestamp;
		// Only a rise updates the peak and the meter; falling back is left to the tick handler.
		if (level > fragment.volume) {
			fragment.volume = level;
			if (fragment.volume > 10000) {
				fragment.volume = 10000;
			}
			fragment.hudImage.setPercent(0.2f + level / 10000f);
		}
	}

	@Override
	public void onNoAudioPermission() {
		Toast.makeText(fragment.getActivity(), R.string.string_has_no_record_audio_permission, Toast.LENGTH_LONG).show();
		// Goes through onRecordFinished so the stored callback still runs after the toast.
		onRecordFinished();
	}
	@Override
	public void onNoAudioData() {
		Toast.makeText(fragment.getActivity(), R.string.string_record_audio_get_nothing, Toast.LENGTH_LONG).show();
		onRecordFinished();
	}
	
}
