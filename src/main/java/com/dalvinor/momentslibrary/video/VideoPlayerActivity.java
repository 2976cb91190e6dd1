/*
 * Plays one video file in a loop on a 4:3 surface in portrait, and closes when the user taps the
 * surface or the screen. Callers start it through launch or launchForResult, passing the file path
 * under the videoPath extra. Playback is set up each time the surface reports its size: the single
 * MediaPlayer is stopped, reset, loaded from the file, prepared, and started unless the activity
 * is paused. Pausing and resuming pause or restart the player, losing the surface stops it, and
 * destruction releases it. Lifecycle events are also reported to ActivityTracker.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.beltatra.utils.ActivityTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	public static void launchForResult(Activity activity,
			String videoPath) {

		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoPath", videoPath);
		intent.putExtras(bundle);
		// Request code 9999 identifies this result in the caller's onActivityResult.
		activity.startActivityForResult(intent, 9999);
	}

	public static void launch(Context aContext, String aVideoPath) {

		Intent intent = new Intent(aContext, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoPath", aVideoPath);
		intent.putExtras(bundle);
		aContext.startActivity(intent);
	}

	private String videoPath;
	/**
	 * paused stays true between onPause and onResume, so a surface change in that span prepares
	 * the video without starting it.
	 */
	private boolean paused = false;
	private boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.getInstance(getApplicationContext()).onActivityCreated(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_moments_player_video);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.setVisibility(View.VISIBLE);
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				finish();
			}
		});

		final TextView textView = (TextView) findViewById(R.id.textView);

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_root);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				finish();
			}
		});

		layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Runs on every layout and sizes the surface to the layout width at 4:3;
						// for example, width 1080 gives height 810. Parameters are set only when
						// they differ, since setting them triggers another layout.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView
								.getLayoutParams();
						int w = layout.getWidth();
						int h = (int) ((float) w * 3f / 4f);
						if (layoutParams.width != w || layoutParams.height != h
								|| surfaceView.getVisibility() != View.VISIBLE) {
							layoutParams.width = w;
							layoutParams.height = h;
							surfaceView.setLayoutParams(layoutParams);
							surfaceView.setVisibility(View.VISIBLE);
							textView.setVisibility(View.VISIBLE);
						}
					}
				});

		videoPath = getIntent().getStringExtra("videoPath");

	}

	private SurfaceHolder surfaceHolder = null;

	public void onCompletion(MediaPlayer player) {
	}

	/**
	 * surfaceHolder becomes non-null here and null again in surfaceDestroyed; onResume uses it to
	 * decide whether to restart.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		surfaceHolder = arg0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;

		// Earlier playback is stopped first; reset below returns the player to its idle state so a
		// data source can be set again.
		stopPlayback();

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
		}

		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			File file = new File(videoPath);
			FileInputStream fis = new FileInputStream(file);
			mediaPlayer.setDataSource(fis.getFD());
			// The descriptor can be closed once setDataSource returns, as the player keeps its own
			// reference.
			fis.close();
			mediaPlayer.setDisplay(surfaceHolder);

			mediaPlayer.setLooping(true);

			// Prepared synchronously, then started unless the activity is paused.
			mediaPlayer.prepare();
			// Each surface change restarts the video from the beginning.
			mediaPlayer.seekTo(0);
			if (!paused) {
				mediaPlayer.start();
			}
		} catch (IOException e) {
			Log.w("originalVideoPath", videoPath);
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		{
			surfaceHolder = null;
			stopPlayback();
		}
	}

	/**
	 * stop() leaves the player needing a reset before reuse, which surfaceChanged performs.
	 */
	private void stopPlayback() {
		{
			if (mediaPlayer != null)
				mediaPlayer.stop();
		}
	}

	/**
	 * Created on the first surfaceChanged and reused after that.
	 */
	MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;


	@Override
	protected void onStart() {
		ActivityTracker.getInstance(getApplicationContext()).onActivityStarted(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		ActivityTracker.getInstance(getApplicationContext()).onActivityStopped(this);
		super.onStop();

	}

	@Override
	public void onDestroy() {
		ActivityTracker.getInstance(getApplicationContext()).onActivityDestroyed(this);
		super.onDestroy();
		stopPlayback();
		// Released after stopping; the player is not used again once the activity is destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Restarts only while a surface exists; otherwise playback waits for surfaceChanged.
		if (mediaPlayer != null && surfaceHolder != null)
			mediaPlayer.start();
	}


}
