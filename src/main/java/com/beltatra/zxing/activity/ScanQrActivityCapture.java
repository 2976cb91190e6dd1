/*
 * Lets the user scan a QR code with the camera, or takes text passed in through the intent and
 * skips the camera entirely. The camera is opened from onResume, surfaceCreated or a granted
 * permission; openCamera's guard turns every call after the first, or before the surface is valid,
 * into a no-op. Each preview frame is requested one at a time and decoded on an AsyncTask; a miss
 * requests another frame 200 ms later. All of this runs on the main thread, sharing the decoding
 * and handled flags. Once handleText sets handled, no camera is opened and no frame is requested
 * again.
 */
package com.beltatra.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.beltatra.activity.XWalkLauncher;
import com.beltatra.zxing.QrDecoder;

import vos.hs.R;

/**
 * Scans a QR code from the camera preview, or takes text already decoded from an image
 * (startFromImage). A web address opens in the web container, which signs the app's own QR
 * addresses; any other text is shown with a copy button.
 */
public class ScanQrActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Intent extra keys written by startFromImage and read in onCreate and handleText.
     */
    private static final String EXTRA_QR_TEXT = "qrText", EXTRA_PUSHING = "qrPushing";
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * decoding is true while one frame is being decoded in the background, so frames arriving
     * meanwhile are dropped; handled is true once a result has been acted on.
     */
    private boolean decoding, handled;
    /**
     * Carries the delayed frame requests; closeCamera clears it so none fire after the camera is
     * released.
     */
    private final Handler handler = new Handler();

    public static void startFromImage(Activity activity, String text, boolean pushing) {
        Intent intent = new Intent(activity, ScanQrActivityCapture.class);
        intent.putExtra(EXTRA_QR_TEXT, text);
        intent.putExtra(EXTRA_PUSHING, pushing);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        findViewById(R.id.button_scan_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SurfaceView preview = (SurfaceView) findViewById(R.id.surface_scan_preview);
        String text = getIntent().getStringExtra(EXTRA_QR_TEXT);
        // In text mode surfaceHolder stays null, so openCamera returns at its first check and the
        // camera is never used.
        if (text != null) {
            preview.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.text_scan_hint)).setText(text);
            handleText(text);
            return;
        }
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        // On API 23 and later the answer arrives in onRequestPermissionsResult, which then opens
        // the camera.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            ((TextView) findViewById(R.id.text_scan_hint)).setText(R.string.scan_qr_no_camera);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either this or surfaceCreated can run first; the one that finds the surface valid opens
        // the camera.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void openCamera() {
        if (camera != null || handled || surfaceHolder == null || surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid())
            return;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera.
            if (camera == null) {
                ((TextView) findViewById(R.id.text_scan_hint)).setText(R.string.scan_qr_no_camera);
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Rotates only the on-screen preview for portrait; the bytes handed to onPreviewFrame
            // keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Starts the one-frame-at-a-time loop; each decode miss calls requestFrame again.
            requestFrame();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened but failed later during setup.
            closeCamera();
            ((TextView) findViewById(R.id.text_scan_hint)).setText(R.string.scan_qr_no_camera);
        }
    }

    private void closeCamera() {
        handler.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // A decode cut off by closing the camera must not block frames once the camera is
        // reopened.
        decoding = false;
    }

    private void requestFrame() {
        if (camera != null && !handled)
            camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The camera == null check drops frames delivered after closeCamera.
        if (decoding || handled || data == null || camera == null)
            return;
        // Read on the main thread before the task starts; the decoder needs these dimensions to
        // find the luminance plane in the frame.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return QrDecoder.decode(data, size.width, size.height);
            }

            @Override
            protected void onPostExecute(String text) {
                decoding = false;
                // A null result, or one arriving after a result was already handled, schedules
                // another frame; requestFrame does nothing once the camera has been closed.
                if (text != null && !handled && !isFinishing()) {
                    closeCamera();
                    handleText(text);
                } else
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestFrame();
                        }
                    }, 200);
            }
        }.execute();
    }

    private void handleText(final String text) {
        // Set first, so that camera opens and frame callbacks arriving afterwards stop.
        handled = true;
        String lower = text.trim().toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // In camera mode the pushing extra is absent and defaults to false.
            XWalkLauncher.open(this, null, text.trim(), null, null, getIntent().getBooleanExtra(EXTRA_PUSHING, false));
            finish();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.scan_qr_result).setMessage(text)
                .setPositiveButton(R.string.scan_qr_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The scanned text is used both as the clip label and as the content.
                        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
                    }
                })
                .setNegativeButton(R.string.scan_qr_close, null).create();
        // Dismissing the dialog by either button or by back always finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
