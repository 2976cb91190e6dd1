/*
 * Plays one voice file at a time through AudioPlayer as an app-wide singleton, raising the stream
 * volume and holding a proximity wake lock during playback. Both play and stop end the current
 * clip through the player's stop callback, which reaches onPlaybackFinished. That method undoes
 * the volume change, releases the lock and broadcasts the stop. The context field must be set
 * before use, since volume, wake lock and broadcast all read it.
 */
package com.beltatra.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.beltatra.media.AudioPlayer;
import com.beltatra.media.Playback.PlaybackCallback;
import com.beltatra.message.EventNames;

import java.io.File;

public final class VoicePlayer implements PlaybackCallback {
	private static VoicePlayer instance = new VoicePlayer();

	/**
	 * 得到一个全局的单例对象.
	 * 
	 * @return the instance
	 */
	public static VoicePlayer getInstance() {
		return instance;
	}

	private VoicePlayer() {
		// 防止外部代码生成实例
	}

	public Context context;

	public AudioPlayer player;
	public int streamType;
	private int savedVolume = -1;
	public String currentSender;

	/**
	 * A player exists from start until onPlaybackFinished clears it.
	 */
	public boolean isPlaying() {
		return player != null;
	}

	public void stop() {
		if (player != null) {
			player.stop(new PlaybackCallback() {
				@Override
				public void onPlaybackFinished(boolean isComplete) {
					VoicePlayer.this.onPlaybackFinished(isComplete);
				}
			});
		}
	}

	public void raiseStreamVolume() {
		// 提高当前通道音量
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(streamType);
		int maxVolume = audioManager.getStreamMaxVolume(streamType);

		// Volume is lifted to three quarters of max. With max 15 and current 8, 8 < 11.25, so 8 is
		// saved and the stream is set to 11. savedVolume is kept only once, so repeated raises
		// still restore the first level.
		if (currentVolume < maxVolume * .75) {
			if (savedVolume < 0)
				savedVolume = currentVolume;
			audioManager.setStreamVolume(streamType,
					(int) (maxVolume * .75), 0);
		}
	}

	public void play(Context context, final String sender, final File file,
			int streamType) {
		this.streamType = streamType;

		// Only this line uses the context argument; everything else uses the context field.
		if (context instanceof Activity) {
			((Activity) context).setVolumeControlStream(this.streamType);
		}

		// 检查音频文件存在性
		if (!file.exists()) {
			return;
		}

		// 如果上一个声音仍然在播放则停止
		if (this.player != null) {
			// The new clip starts only inside the stop callback, after onPlaybackFinished has
			// broadcast the old clip's stop and cleared player.
			player.stop(new PlaybackCallback() {
				@Override
				public void onPlaybackFinished(boolean isComplete) {
					VoicePlayer.this.onPlaybackFinished(isComplete);

					// 播放当前语音
					currentSender = sender;
					player = new AudioPlayer(file.getAbsolutePath(),
							VoicePlayer.this.streamType);
					player.setCallback(VoicePlayer.this);

					// 提高当前通道音量
					raiseStreamVolume();

					// 现在可以开始播放
					player.start();

					// 锁定手机不让睡眠
					acquireWakeLock();
				}
			});
		} else {
			currentSender = sender;
			this.player = new AudioPlayer(file.getAbsolutePath(),
					this.streamType);
			this.player.setCallback(this);

			// 提高当前通道音量
			raiseStreamVolume();

			// 现在可以开始播放
			this.player.start();

			// 锁定手机不让睡眠
			acquireWakeLock();
		}
	}

	@Override
	public void onPlaybackFinished(boolean isComplete) {
		// 释放唤醒锁
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		if (savedVolume >= 0) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(streamType, savedVolume, 0);
			savedVolume = -1;
		}
		
		if (isComplete) {
			// 播放完成提示
			NotificationHelper.getInstance().play(context,
					NotificationHelper.NotificationType.VOICE_PLAY_END);
		}

		// The file path goes into the bundle first, and the fields are cleared before sending, so
		// receivers see isPlaying() false.
		if (player != null) {
			// 广播语音播放结束
			Intent intent = new Intent(EventNames.getVoicePlayStoppedAction());
			Bundle bundle = new Bundle();
			bundle.putString(EventNames.getVoicePlayFileNameAction(),
					player.filePath);
			bundle.putString(EventNames.getVoicePlayUuidAction(),
					this.currentSender);
			bundle.putBoolean(EventNames.getVoicePlayCompleteAction(),
					isComplete);
			intent.putExtras(bundle);
			this.currentSender = null;
			this.player = null;
			context.sendBroadcast(intent);
		}
	}

	private PowerManager.WakeLock wakeLock = null;

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// The proximity lock turns the screen off while the phone is held to the ear. It stays
			// held until onPlaybackFinished releases it.
			wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"VoicePlay");
			if (wakeLock != null)
				wakeLock.acquire();
		}
	}
}
