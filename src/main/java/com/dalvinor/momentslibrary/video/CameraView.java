/*
 * Shows a live camera preview in a SurfaceView, hands each preview frame to a PreviewListener and
 * focuses where the user touches. When the surface reports its size, the camera is opened on a
 * background thread and passed back through a Handler message. The Handler configures the camera
 * only if the surface still exists, and otherwise releases it. Configuration picks a preview size,
 * allocates one reusable frame buffer, chooses a focus mode and display orientation, then starts
 * the preview and focuses near the top centre. Touches become camera focus areas and animate an
 * optional focus indicator layout that the host supplies along with its base offsets.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private final SurfaceHolder surfaceHolder;
	/**
	 * Camera in use. It is assigned on the Handler's thread after a background open, and set to
	 * null whenever it is released after a failure or after the surface is lost.
	 */
	Camera camera;
	private FrameLayout layoutFocus;
	/**
	 * Offsets added to the focus indicator's left and top margins when focusAt positions it.
	 */
	private int layoutFocusBaseTop;
	private int layoutFocusBaseLeft;

	/**
	 * True between a successful startPreview and the next stopPreview. It guards both methods
	 * against repeated calls and makes surfaceChanged skip reconfiguring.
	 */
	private boolean previewing = false;

	private PreviewListener callback;

	public void setOnCameraViewCallback(PreviewListener callback) {
		this.callback = callback;
	}

	/**
	 * Host hooks: isReadyToPreview can hold startPreview back, and onPreviewStarted follows a
	 * successful start. onPreviewData receives each frame buffer, which is queued back to the
	 * camera as soon as the call returns.
	 */
	public interface PreviewListener {
		boolean isReadyToPreview();

		void onPreviewStarted();

		void onPreviewData(byte[] data);
	}

	public FrameLayout getLayoutFocus() {
		return layoutFocus;
	}

	public void setLayoutFocus(FrameLayout layoutFocus2) {
		this.layoutFocus = layoutFocus2;
	}

	public void setLayoutFocusBaseTop(int top) {
		this.layoutFocusBaseTop = top;
	}

	public void setLayoutFocusBaseLeft(int left) {
		this.layoutFocusBaseLeft = left;
	}

	public int getLayoutFocusBaseTop() {
		return layoutFocusBaseTop;
	}

	public int getLayoutFocusBaseLeft() {
		return layoutFocusBaseLeft;
	}

	/**
	 * Chosen preview size, zero until configureCamera selects one; focusAt returns false while the
	 * height is zero.
	 */
	private int previewWidth;
	private int previewHeight;

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(this);
		// Push buffers are needed for camera preview surfaces on older platform versions; newer
		// versions ignore the setting.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setOnTouchListener(touchListener);
	}

	private int cameraId = 0;

	public int getCameraId() {
		return this.cameraId;
	}

	/**
	 * Written by the opening thread and read by the Handler once message 1 arrives, so it is only
	 * used after the open has finished.
	 */
	private Camera openedCamera;

	/**
	 * opening prevents a second background open while one is in flight. surfaceReady records
	 * whether the surface still exists when the opened camera arrives.
	 */
	private boolean opening = false;
	private boolean surfaceReady = false;
	/**
	 * Handler() binds to the Looper of the thread that constructs the view, so message 1 from the
	 * opening thread is handled there. A camera that arrives after the surface was destroyed is
	 * released instead of used.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (surfaceReady && openedCamera != null) {
					camera = openedCamera;
					configureCamera();
				} else if (openedCamera != null) {
					openedCamera.release();
				}
				opening = false;
			}
		}
	};

	public final void startPreview() {
		
		// Skipped when already previewing, when no camera is open yet, or when the listener
		// reports it is not ready.
		if (previewing || camera == null || (callback != null && !callback.isReadyToPreview())) {
			return;
		}
		try {
			camera.startPreview();
			camera.autoFocus(null);
			previewing = true;
			if (callback != null) {
				callback.onPreviewStarted();
			}

			// Focuses at the centre of the 4:3 area at the top of the view, whose height is width
			// * 480 / 640.
			focusAt(getWidth() / 2, getWidth() * 480 / 640 / 2);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives the camera up entirely, so the next surfaceChanged opens a new
			// one.
			camera.release();
			camera = null;
		}
	}

	public final void stopPreview() {
		if (!previewing || camera == null)
			return;
		try {
			camera.stopPreview();
			previewing = false;
		} catch (Exception e) {
			e.printStackTrace();
			camera.release();
			camera = null;
		}
	}

	public void surfaceChanged(final SurfaceHolder holder, int format,
			int width, int height) {
		Log.d(getClass().getName(), "surfaceChanged");
		// Marks the surface as usable before the camera exists, so the Handler can configure the
		// camera once it has been opened.
		surfaceReady = true;
		if (previewing)
			return;
		// Without a camera, one is opened on a background thread so the caller is not blocked by
		// Camera.open. With a camera, it is reconfigured for the new surface.
		if (camera == null) {
			if (!opening) {
				opening = true;
				(new Thread(new Runnable() {
					@Override
					public final void run() {
						Log.d(CameraView.this.getClass().getName(), "initCamera begin");
						// Camera.open() without an id opens the first back-facing camera; any
						// other id is opened explicitly.
						if (cameraId == 0) {
							openedCamera = Camera.open();
						} else {
							openedCamera = Camera.open(cameraId);
						}

						try {
							// Camera.open() returns null when there is no back-facing camera; the
							// Handler then skips configuration.
							if (openedCamera != null)
								openedCamera.setPreviewDisplay(holder);
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.d(CameraView.this.getClass().getName(), "initCamera end");
						// Message 1 hands the camera to the Handler's thread, which also clears
						// the opening flag.
						handler.sendEmptyMessage(1);
					}

				})).start();
			}
		} else {
			configureCamera();
		}
	}

	private byte[] buffer;

	private Camera.Parameters cameraParameters;

	/**
	 * Apply camera settings. Requires camera field is not null.
	 */
	private void configureCamera() {
		// Preview must be stopped before the preview size and callback buffer are changed.
		stopPreview();
		Log.d(getClass().getName(), "configCamera");
		// With a buffered callback, frames are delivered only into buffers queued through
		// addCallbackBuffer, which this method and onPreviewFrame supply.
		camera.setPreviewCallbackWithBuffer(this);
		cameraParameters = camera.getParameters();

		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

		if (sizes != null && sizes.size() > 0) {
			// The scan keeps the earliest size with the best ratio score, replacing it on an equal
			// score only when the new height is nearer to 480.
			Collections.sort(sizes, new CameraUtils.SizeComparator());
			Camera.Size selectedSize = null;
			// set when a 640x480 size is found; it is then used directly
			Camera.Size exactSize = null;
			float ratio = -1.0f;
			for (int i = 0; i < sizes.size(); i++) {
				Camera.Size size = sizes.get(i);
				if (size != null) {
					float curRatio = size.width / size.height;
					if (selectedSize == null) {
						selectedSize = size;
						ratio = curRatio;
					} else if (Math.abs(1.0f - curRatio) < Math.abs(1.0f
							- ratio))// if curRatio more close to 1
					{
						selectedSize = size;
						ratio = curRatio;
					} else if (Math.abs(1.0f - curRatio) == Math
							.abs(1.0f - ratio)) {
						if (Math.abs(size.height - 480) < Math
								.abs(selectedSize.height - 480)) {
							selectedSize = size;
							ratio = curRatio;
						}
					}
					// An exact 640x480 ends the scan and overrides whatever size had been
					// selected.
					if (size.width == 640 && size.height == 480) {
						exactSize = size;
						break;
					}
				}
			}

			if (exactSize != null) {
				selectedSize = exactSize;
			}

			if (selectedSize != null) {
				previewWidth = selectedSize.width;
				previewHeight = selectedSize.height;
				cameraParameters
						.setPreviewSize(previewWidth, previewHeight);
			}
		}

		// One frame in the default NV21 preview format takes 12 bits per pixel: 640x480 needs
		// 640*480*3/2 = 460800 bytes.
		buffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(buffer);

		// Prefers continuous-picture on the listed device models when it is supported, then
		// continuous-video, then fixed. If none is supported, the camera's current mode stays.
		List<String> focusModes = cameraParameters.getSupportedFocusModes();
		if (focusModes != null) {
			Log.d(getClass().getName(), Build.MODEL);
			if ((Build.MODEL.startsWith("GT-I950")
					|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
						.endsWith("MEIZU MX3"))
					&& focusModes.contains("continuous-picture")) {
				cameraParameters.setFocusMode("continuous-picture");
			} else if (focusModes.contains("continuous-video")) {
				cameraParameters.setFocusMode("continuous-video");
			} else if (focusModes.contains("fixed")) {
				cameraParameters.setFocusMode("fixed");
			}
		}

		// display orientation from screen rotation and camera mounting
		Activity activity = (Activity) getContext();
		// Stays 0 on platform versions up to 8, where CameraInfo is unavailable.
		int displayOrientation = 0;
		if (Build.VERSION.SDK_INT > 8) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				displayOrientation = 90;
				break;
			case Surface.ROTATION_180:
				displayOrientation = 180;
				break;
			case Surface.ROTATION_270:
				displayOrientation = 270;
				break;
			default:
				break;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// The front camera's preview is mirrored, so the sum is negated. For example,
				// orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
				displayOrientation = (360 - (info.orientation + displayOrientation) % 360) % 360;
			} else {
				// Back camera example: orientation 90 with the screen at ROTATION_90 gives (90 -
				// 90 + 360) % 360 = 0.
				displayOrientation = (info.orientation - displayOrientation + 360) % 360;
			}
		}
		camera.setDisplayOrientation(displayOrientation);
		// All parameter changes made above are applied together here, before the preview starts.
		camera.setParameters(cameraParameters);

		Log.d(getClass().getName(), "startPreview begin");
		startPreview();
		Log.d(getClass().getName(), "startPreview end");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(getClass().getName(), "surfaceCreated");
		// A surface recreated while the camera is still open is attached to the existing camera; a
		// failure releases the camera.
		if (this.camera != null) {
			try {
				stopPreview();
				this.camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				e.printStackTrace();
				this.camera.release();
				this.camera = null;
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(getClass().getName(), "surfaceDestroyed");
		surfaceReady = false;
		if (this.camera != null) {
			stopPreview();
			// Checked again because stopPreview releases and clears the camera when stopping
			// fails.
			if (this.camera != null) {
				this.camera.release();
				this.camera = null;
			}
			previewing = false;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (callback != null) {
			callback.onPreviewData(data);
		}
		// The same buffer is queued for the next frame, so the listener must copy any data it
		// keeps after returning.
		camera.addCallbackBuffer(data);
	}

	/**
	 * Maps view coordinates to camera area space (-1000..1000) with the axes swapped and x
	 * mirrored. Example: width 1080 with a 640x480 preview gives a divisor of 1440, and (540, 405)
	 * maps to (-437.5, 0). Returns false while previewHeight is still zero.
	 */
	private boolean focusAt(float x, float y) {
		if (previewHeight == 0)
			return false;
		float touchX = getWidth() - x;
		float touchY = y;

		// The divisor is the displayed height of the rotated preview when it fills the view width.
		float newX = touchY * 2000f
				/ (previewWidth * getWidth() / previewHeight) - 1000f;
		float newY = touchX * 2000f / getWidth() - 1000f;

		Log.d(getClass().getName(), "new x, y = " + newX + "," + newY);

		// A 200x200 area centred on the point, clamped to the camera's -1000..1000 range. Clamping
		// near an edge can leave the area empty, and then nothing is done and false is returned.
		Rect focusArea = new Rect((int) (newX - 100), (int) (newY - 100),
				(int) (newX + 100), (int) (newY + 100));

		if (focusArea.right > 1000)
			focusArea.right = 1000;
		if (focusArea.bottom > 1000)
			focusArea.bottom = 1000;

		if (focusArea.left < -1000)
			focusArea.left = -1000;
		if (focusArea.top < -1000)
			focusArea.top = -1000;
		if (focusArea.left < focusArea.right && focusArea.top < focusArea.bottom) {
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			areas.add(new Camera.Area(focusArea, 1000));

			if (!autoFocus(new Camera.AutoFocusCallback() {
				// A successful focus hides the indicator and cancels the focus cycle.
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						if (layoutFocus != null)
							layoutFocus.setVisibility(View.GONE);
						camera.cancelAutoFocus();
					}
				}
			}, areas)) {
				if (layoutFocus != null)
					layoutFocus.setVisibility(View.GONE);
			}

			if (layoutFocus != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutFocus
						.getLayoutParams();

				// Centres the indicator on the touch, then clamps it inside the view width and the
				// height of the 4:3 area.
				int left = (int) x - layoutFocus.getWidth() / 2;
				int top = (int) y - layoutFocus.getHeight() / 2;

				if (left < 0) {
					left = 0;
				}

				if (top < 0) {
					top = 0;
				}

				if (layoutFocus.getWidth() + left > getWidth()) {
					left = getWidth() - layoutFocus.getWidth();
				}

				if (layoutFocus.getHeight() + top > getWidth() * 480 / 640) {
					top = getWidth() * 480 / 640 - layoutFocus.getHeight();
				}

				// Base offsets shift the indicator into the parent layout's coordinates.
				layoutParams.leftMargin = left + layoutFocusBaseLeft;
				layoutParams.topMargin = top + layoutFocusBaseTop;
				layoutFocus.setLayoutParams(layoutParams);
				layoutFocus.setVisibility(View.VISIBLE);

				// Shrinks from double size to normal over 300 ms around its centre. It then blinks
				// from alpha 1 to 0.3 for 150 ms, repeated 3 times in reverse mode (4 passes, 600
				// ms), and ends invisible.
				ScaleAnimation as = new ScaleAnimation(2.0f, 1f, 2.0f, 1f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

				as.setDuration(300);
				as.setFillAfter(true);
				as.setInterpolator(new DecelerateInterpolator());

				as.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						AlphaAnimation aa = new AlphaAnimation(1.0f, 0.3f);
						aa.setDuration(150);
						aa.setRepeatCount(3);
						aa.setRepeatMode(Animation.REVERSE);
						aa.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								layoutFocus.setVisibility(View.INVISIBLE);
							}
						});
						layoutFocus.clearAnimation();
						layoutFocus.startAnimation(aa);
					}
				});
				layoutFocus.clearAnimation();
				layoutFocus.startAnimation(as);

			}

			return true;
		} else
			return false;
	}

	private boolean autoFocus(Camera.AutoFocusCallback afc, List<Camera.Area> areas) {
		if (camera != null) {
			try {
				if (cameraParameters != null) {
					// Cancels any focus in progress before changing areas, so the autoFocus call
					// below starts a fresh cycle.
					camera.cancelAutoFocus();
					// Areas are set only when the camera reports support for at least one focus or
					// metering area.
					if (cameraParameters.getMaxNumFocusAreas() > 0) {
						cameraParameters.setFocusAreas(areas);
					}
					if (cameraParameters.getMaxNumMeteringAreas() > 0) {
						cameraParameters.setMeteringAreas(areas);
					}
					// The focus mode is chosen again with the same preference order as in
					// configureCamera.
					List<String> focusModes = cameraParameters
							.getSupportedFocusModes();
					if (focusModes != null) {
						Log.d(getClass().getName(), Build.MODEL);
						if ((Build.MODEL.startsWith("GT-I950")
								|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
									.endsWith("MEIZU MX3"))
								&& focusModes
										.contains("continuous-picture")) {
							cameraParameters
									.setFocusMode("continuous-picture");
						} else if (focusModes
								.contains("continuous-video")) {
							cameraParameters
									.setFocusMode("continuous-video");
						} else if (focusModes.contains("fixed")) {
							cameraParameters.setFocusMode("fixed");
						}

					}
					camera.setParameters(cameraParameters);
					// Returns true once focusing has been requested. It returns false when there
					// is no camera or parameter set, or when any step throws.
					camera.autoFocus(afc);
					return true;
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "autoFocus", ex);
			}
		}
		return false;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		public final boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN starts focusing; returning true for every event consumes the whole
				// gesture.
				if (focusAt(event.getX(), event.getY())) {
				}
				break;
			}
			return true;
		}
	};

}
