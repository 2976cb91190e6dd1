/*
 * Shows the hold-to-record voice overlay: a volume meter, the recording panel or the test/cancel
 * panel, and a countdown near the time limit. RecordingListener writes recordedMillis and the peak
 * volume. A RecordTimerTask on the timer posts ticks to tickHandler on the main thread, which
 * lowers the meter, calls the tick listener about once a second, warns at 50 s and stops at 59 s.
 * stopRecording stores the callback that is called once the stop finishes, and reset prepares the
 * overlay for the next recording.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.media.VoiceRecorder;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.FileCache;
import com.beltatra.view.MaskImageView;
import com.beltatra.webrtckit.WebRTCAudioManager;

import java.util.Timer;
import java.util.TimerTask;

import vos.hs.R;

public class ChatVoiceRecordingFragment extends Fragment {
	public interface RecordCallback {
		void onRecordStopped();
	}

	public interface OnTickListener {
		void onTick();
	}

	/**
	 * BLOW shows the recording panel; any other state shows the test/cancel panel, with LEFT
	 * highlighting test and RIGHT highlighting cancel.
	 */
	public enum RecordState {
		BLOW,
		UPPER,
		LEFT,
		RIGHT
	}
	
	private LinearLayout recordingLayout;
	private LinearLayout actionsLayout;
	private TextView recordingText;
	private TextView testText;
	private TextView cancelText;
	private ImageView recordingImage;
	private ImageView testImage;
	private ImageView cancelImage;
	MaskImageView hudImage;
	private TextView timeLimitText;
	
	private WebRTCAudioManager audioManager = null;
	public VoiceRecorder recorder = null;
	public RecordState state = RecordState.BLOW;
	/**
	 * Peak level, kept between 0 and 10000; the listener raises it and each tick lowers it.
	 */
	float volume = 0;
	RecordCallback callback;
	private boolean limitWarningShown = false;
	private int countdownSeconds = 0;
	public int recordedMillis;
	private int lastNotifyMillis;
	public OnTickListener recordTickListener;

	public final class RecordTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts message 1; the UI work happens in
			// tickHandler.
			tickHandler.obtainMessage(1).sendToTarget();
		}
	}
	public RecordTimerTask recordTask;
	public Timer timer;

	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				if (volume > 0) {
					// Each tick takes 2000 off, and the meter shows 0.2 plus volume/10000.
					// Example: volume 5000 drops to 3000, so the meter shows 0.5.
					volume -= (10000 * 0.2f);
					if (volume < 0)
						volume = 0;
					hudImage.setPercent(0.2f + volume / 10000f);
				}
				// Because reset sets lastNotifyMillis to -200, the first tick notification fires
				// once recordedMillis reaches 800, and later ones after each further 1000 ms.
				if (Math.abs(recordedMillis - lastNotifyMillis) >= 1000) {
					lastNotifyMillis = recordedMillis;
					if (recordTickListener != null) {
						recordTickListener.onTick();
					}				
				}
				// At 59 s the limit message is shown and recording stops with no callback, so the
				// caller's callback from an earlier stopRecording call is replaced by null.
				if (recordedMillis >= 59000) {
					timeLimitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					timeLimitText.setText(getActivity().getString(R.string.voice_is_full));
					timeLimitText.setVisibility(View.VISIBLE);
					stopRecording(null);
				} else if (recordedMillis >= 50000) {
					if (!limitWarningShown) {
						limitWarningShown = true;
						Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(100);
					}
					// Seconds left, rounded up. Example: 50000 ms gives 9000/1000+1 = 10, and
					// 58500 ms gives 0+1 = 1. The text changes only when this number changes.
					int seconds = (59000 - recordedMillis) / 1000 + 1;
					if (seconds != countdownSeconds){
						countdownSeconds = seconds;
						timeLimitText.setText(String.valueOf(countdownSeconds));
						timeLimitText.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	};

	/**
	 * Set once per fragment from the file cache; RecordingListener deletes the file at this path
	 * when recording ends in the RIGHT state.
	 */
	public String recordPath = FileCache.getInstance().getVoicePath("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_voice_recording, container, false);
		recordingLayout = (LinearLayout) view.findViewById(R.id.layout_recording);
		actionsLayout = (LinearLayout) view.findViewById(R.id.layout_actions);
		recordingText = (TextView) view.findViewById(R.id.text_recording);
		testText = (TextView) view.findViewById(R.id.text_test);
		cancelText = (TextView) view.findViewById(R.id.text_cancel);
		recordingImage = (ImageView) view.findViewById(R.id.image_recording);
		testImage = (ImageView) view.findViewById(R.id.image_test);
		cancelImage = (ImageView) view.findViewById(R.id.image_cancel);
		hudImage = (MaskImageView) view.findViewById(R.id.image_hud);
		timeLimitText = (TextView) view.findViewById(R.id.text_time_limit);
		
		hudImage.setEnableTinColor(false);
		
		// Runs after the views are found so that it can reset them too.
		reset();
		
		return view;
	}

	public final void setState(RecordState newState) {
		// Calls with the current state change nothing, so views are updated only on a change.
		if (state == newState) {
			return;
		}
		state = newState;
		if (state != RecordState.BLOW) {
			actionsLayout.setVisibility(View.VISIBLE);
			recordingLayout.setVisibility(View.GONE);
		} else {
			actionsLayout.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
		}
		if (state == RecordState.LEFT) {
			testText.setText(getString(R.string.chat_recording_test_when_up));
			testImage.setImageResource(R.drawable.chat_voice_record_test_hl);
		} else {
			testText.setText(getString(R.string.chat_recording_test));
			testImage.setImageResource(R.drawable.chat_voice_record_test);
		}
		if (state == RecordState.RIGHT) {
			cancelText.setText(getString(R.string.chat_recording_cancel_when_up));
			cancelImage.setImageResource(R.drawable.chat_voice_record_cancel_hl);
		} else {
			cancelText.setText(getString(R.string.chat_recording_cancel));
			cancelImage.setImageResource(R.drawable.chat_voice_record_cancel);
		}
	}
	
	public final void reset() {
		// The null checks let reset run before onCreateView has found the views.
		if (timeLimitText != null) {
			timeLimitText.setVisibility(View.GONE);
		}
		if (hudImage != null)
			hudImage.setPercent(0.0f);
		if (actionsLayout != null) {
			actionsLayout.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
		}
		state = RecordState.BLOW;
		volume = 0;
		limitWarningShown = false;
		countdownSeconds = 0;
		recordedMillis = 0;
		// Negative so that the first tick notification comes at 800 ms rather than at 1000 ms.
		lastNotifyMillis = -200;
	}

	/**
	 * Closes the audio manager, then stores the callback that RecordingListener reads. An active
	 * recorder is stopped 200 ms later, and the callback comes from its listener; otherwise it is
	 * called right away. The tick task is cancelled in both cases.
	 */
	public final void stopRecording(RecordCallback callback) {
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}

		this.callback = callback;

		if (recorder != null && recorder.isRecording()) {
			final DelayedTrigger triggerTask = new DelayedTrigger() {
				@Override
				protected void onTimeout() {
					recorder.stop(false);
				}
			};
			triggerTask.scheduleTimeout(200); // the callback is invoked by the recorder listener
		} else {
			// Not recording yet (a very short tap): the recorder is stopped unheard, so it does
			// not start afterwards and keep the microphone.
			if (recorder != null) {
				recorder.listener = null;
				recorder.stop(false);
			}
			if (this.callback != null)
				this.callback.onRecordStopped();
		}

		if (recordTask != null) {
			// Cancelling the task stops further ticks, so the countdown and the 59 s stop no
			// longer run.
			recordTask.cancel();
			recordTask = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops ticks before the view and activity go away, because tickHandler uses them.
		if (recordTask != null) {
			recordTask.cancel();
			recordTask = null;
		}

		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		super.onDestroy();
	}
}
