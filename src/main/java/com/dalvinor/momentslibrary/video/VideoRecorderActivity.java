/*
 * Records while the record button is held, handing CameraView's camera to a MediaRecorder for at
 * most ten seconds. Preview frames are copied into lastFrame only while no recorder exists, so
 * when a take starts the newest copy becomes the JPEG thumbnail. A ticker on the main handler
 * shows the elapsed seconds. Releasing the button, reaching the limit, tapping cancel and pausing
 * all end in stopRecording, which returns the file only for a take of one whole second or more
 * that stopped cleanly, and deletes it otherwise.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a short video (hold the button, at most 10 seconds) from the CameraView preview into
 * the "videoPath" it is given, with a JPEG of the first frame at "ThumbnailPath". The result
 * carries videoPath, ThumbnailPath and videoTime (seconds).
 */
public class VideoRecorderActivity extends Activity {
    /**
     * Both launchers use this code, so either a fragment or an activity can match the result by
     * it.
     */
    public static final int REQUEST_CODE = 10002;
    /**
     * Given to setMaxDuration as 10 * 1000 = 10000 ms; when the limit is hit, the info listener
     * stops the take and keeps it.
     */
    private static final int MAX_SECONDS = 10;

    CameraView cameraView;
    TextView timeView;
    String videoPath;
    String thumbnailPath;
    MediaRecorder recorder;
    long startTime;
    /**
     * Copied with clone() so that later writes to the callback's array cannot change the saved
     * frame.
     */
    byte[] lastFrame;
    final Handler handler = new Handler();

    public static void startForResult(Fragment fragment, String videoPath, String thumbnailPath) {
        fragment.startActivityForResult(buildIntent(fragment.getActivity(), videoPath, thumbnailPath), REQUEST_CODE);
    }

    public static void start(Activity activity, String videoPath, String thumbnailPath) {
        activity.startActivityForResult(buildIntent(activity, videoPath, thumbnailPath), REQUEST_CODE);
    }

    private static Intent buildIntent(Activity activity, String videoPath, String thumbnailPath) {
        Intent intent = new Intent(activity, VideoRecorderActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("ThumbnailPath", thumbnailPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_video_recorder);
        videoPath = getIntent().getStringExtra("videoPath");
        thumbnailPath = getIntent().getStringExtra("ThumbnailPath");
        cameraView = (CameraView) findViewById(R.id.camera_view);
        timeView = (TextView) findViewById(R.id.text_view_record_time);
        cameraView.setOnCameraViewCallback(new CameraView.PreviewListener() {
            @Override
            public boolean isReadyToPreview() {
                return true;
            }

            @Override
            public void onPreviewStarted() {
            }

            @Override
            public void onPreviewData(byte[] data) {
                // Saving stops while a recorder exists, so lastFrame is never updated during a
                // take.
                if (recorder == null) {
                    lastFrame = data.clone();
                }
            }
        });
        findViewById(R.id.button_record).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN starts a take, and UP or CANCEL ends and keeps it, so a gesture taken away
                // by the system still saves what was recorded; stopRecording does nothing when no
                // take is running.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording(true);
                }
                // Returning true claims the gesture, which is what makes the later UP or CANCEL
                // arrive here.
                return true;
            }
        });
        findViewById(R.id.button_record_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running take is deleted; the result is cancelled even when nothing was being
                // recorded.
                stopRecording(false);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    final void startRecording() {
        // Stops a second DOWN from building another recorder over a running one.
        if (recorder != null) {
            return;
        }
        if (cameraView.camera == null) {
            Toast.makeText(this, R.string.string_video_cannot_record, Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs before the camera is handed over, from the frame saved before this take.
        writeThumbnail();
        try {
            // MediaRecorder can only use the camera after the app unlocks it; releaseRecorder
            // locks it again.
            cameraView.camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(cameraView.camera);
            // These calls keep MediaRecorder's required order: sources, then output format, then
            // encoders and the other settings, with prepare() only after all of them.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(cameraView.getPreviewWidth(), cameraView.getPreviewHeight());
            recorder.setVideoEncodingBitRate(1000000);
            // Tags the file to be shown turned 90 degrees; the frames themselves are not
            // re-encoded.
            recorder.setOrientationHint(90);
            recorder.setMaxDuration(MAX_SECONDS * 1000);
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(cameraView.getHolder().getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording(true);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            handler.post(ticker);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure at any step releases what was built and locks the camera again, so the
            // preview keeps it.
            releaseRecorder();
            Toast.makeText(this, R.string.string_video_cannot_record, Toast.LENGTH_SHORT).show();
        }
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself every second only while a take runs, so it ends on its own
            // once recorder is cleared.
            if (recorder != null) {
                timeView.setText(getString(R.string.string_video_recording, seconds()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    final int seconds() {
        // Whole seconds, truncated: 1999 ms gives 1 and 999 ms gives 0.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    /**
     * With keep, a recording of at least one second is returned as the result; otherwise it is
     * deleted.
     */
    final void stopRecording(boolean keep) {
        if (recorder == null) {
            return;
        }
        // Taken before stopping; a release after 0.8 s gives 0, and the take is deleted below.
        int time = seconds();
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            stopped = false;
        }
        // Runs on both paths, so a failed stop still frees the recorder and hands the camera back.
        releaseRecorder();
        timeView.setText("");
        // Any of three cases drops the take: cancelled, stop() failed, or under one whole second.
        if (!keep || !stopped || time < 1) {
            new File(videoPath).delete();
            return;
        }
        // writeThumbnail deleted any old file, so a missing one means no preview frame was saved
        // for this take; a frame from the video itself then stands in.
        if (!new File(thumbnailPath).isFile()) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                writeJpeg(bitmap);
            }
        }
        Intent data = new Intent();
        data.putExtra("videoPath", videoPath);
        data.putExtra("ThumbnailPath", thumbnailPath);
        data.putExtra("videoTime", time);
        setResult(RESULT_OK, data);
        finish();
    }

    private void releaseRecorder() {
        handler.removeCallbacks(ticker);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (cameraView.camera != null) {
            try {
                // Takes the camera back from MediaRecorder; a failure is only logged, so stopping
                // still completes.
                cameraView.camera.lock();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last preview frame (NV21) as the thumbnail.
     */
    private void writeThumbnail() {
        // Deleted first so a thumbnail from an earlier take never survives; stopRecording relies
        // on this when it checks whether the file exists.
        new File(thumbnailPath).delete();
        int width = cameraView.getPreviewWidth();
        int height = cameraView.getPreviewHeight();
        // With no frame yet or no known preview size nothing is written, and the fallback in
        // stopRecording fills in.
        if (lastFrame == null || width <= 0 || height <= 0) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbnailPath);
            // The NV21 frame is compressed whole to JPEG at quality 75 without first becoming a
            // Bitmap.
            new YuvImage(lastFrame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 75, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private void writeJpeg(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbnailPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static void close(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen discards a running take and gives the camera back; no result is set
        // here.
        stopRecording(false);
        super.onPause();
    }
}
