/*
 * Drives one MediaRecorder through cycles of record, stop and record again. A half-second tick on
 * a main-thread Handler updates the elapsed time and stops the recording at the limit. The
 * recorder field doubles as the recording flag: null means idle, and each method checks it before
 * touching the recorder. The file field holds the latest clip. A new recording deletes the old
 * clip and discard deletes it too. Upload moves the clip into the voice cache on a background
 * thread, then hands the cache path to ApiHelper.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.app.IMClientApplication;
import com.beltatra.update.TimeFormatter;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;

import java.io.File;
import java.util.UUID;

import vos.hs.R;

/**
 * Records a voice clip for a web page. Send stops the recording and closes the dialog
 * (listener.onConfirm with the local file), then uploads the clip by its MD5 and reports the
 * result to recordCallback: the MD5 names the file on the server and in the voice cache.
 * Cancel drops the clip (listener.onCancel).
 */
public class AudioDialog extends Dialog implements View.OnClickListener {

    public interface AudioDialogListener {
        void onConfirm(String value);

        void onCancel();
    }

    public interface RecordCallback {
        /**
         * second is the clip length in seconds, from startTime to stopTime. file receives the MD5
         * string, not a path.
         */
        void onRecordSuccess(float second, String file);

        void onRecordFailed();
    }

    /**
     * Checked by tick every 500 ms, so a clip stops within about half a second after reaching 60
     * s.
     */
    private static final int MAX_SECONDS = 60;

    /**
     * Both are public and set after construction. They are read only when events fire, so either
     * may stay null.
     */
    public AudioDialogListener listener;
    public RecordCallback recordCallback;

    private final TextView timeText;
    private final Button recordButton;
    private final Button sendButton;
    private final Button cancelButton;
    private final Handler handler = new Handler();
    private MediaRecorder recorder;
    private File file;
    /**
     * Both come from SystemClock.elapsedRealtime, which is not affected by wall-clock changes, so
     * stopTime - startTime is a real duration.
     */
    private long startTime, stopTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when recording stopped finds recorder null and ends without
            // rescheduling itself.
            if (recorder == null)
                return;
            // Example: 12,345 ms since start gives 12.345 s for the label and for the limit check.
            float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000.0f;
            timeText.setText(TimeFormatter.formatDuration(seconds));
            if (seconds >= MAX_SECONDS)
                stopRecording();
            else
                handler.postDelayed(this, 500);
        }
    };

    public AudioDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_audio);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeText = (TextView) findViewById(R.id.text_audio_time);
        recordButton = (Button) findViewById(R.id.button_audio_record);
        sendButton = (Button) findViewById(R.id.button_audio_send);
        cancelButton = (Button) findViewById(R.id.button_audio_cancel);
        recordButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Only stopRecording enables Send, so it cannot be pressed before a first recording has
        // ended.
        sendButton.setEnabled(false);
        // A back-key cancel takes the same path as the Cancel button: the clip is deleted and
        // onCancel is reported.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                discard();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            // The record button toggles. After a stop, the next tap starts a fresh clip that
            // replaces the previous one.
            if (recorder == null)
                startRecording();
            else
                stopRecording();
        } else if (v == sendButton) {
            // Stopping first sets stopTime and closes the file before its size is checked. It does
            // nothing if recording has already stopped.
            stopRecording();
            dismiss();
            // onConfirm gets the local path, or an empty string when there is no clip, before any
            // upload starts.
            if (listener != null)
                listener.onConfirm(file != null ? file.getPath() : "");
            // A missing or zero-byte file, as when MediaRecorder.stop failed right after start,
            // ends in onRecordFailed with no upload.
            if (file == null || !file.exists() || file.length() == 0) {
                if (recordCallback != null)
                    recordCallback.onRecordFailed();
                return;
            }
            // Duration example: startTime 10,000 ms and stopTime 15,500 ms give 5.5 s.
            upload(file, (stopTime - startTime) / 1000.0f);
        } else if (v == cancelButton) {
            dismiss();
            discard();
        }
    }

    private void startRecording() {
        // Re-recording removes the previous clip, so only one temporary file exists at a time.
        if (file != null)
            file.delete();
        // A random UUID with its dashes removed gives each attempt its own file name in the voice
        // directory.
        file = new File(FileCache.getInstance().getVoicePath("record-" + UUID.randomUUID().toString().replace("-", "")));
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this exact order: source, output format, encoder, output file,
            // prepare, start. A failure at any step lands in the catch.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing and clearing the recorder returns the dialog to idle, so the next tap on
            // record tries again.
            recorder.release();
            recorder = null;
            Toast.makeText(getContext(), getContext().getString(R.string.audio_record_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.audio_stop_record);
        sendButton.setEnabled(false);
        // The first tick runs at once, so the counter shows from the start.
        handler.post(tick);
    }

    private void stopRecording() {
        if (recorder == null)
            return;
        stopTime = SystemClock.elapsedRealtime();
        try {
            // stop throws when no valid data was captured. The recorder is still released below,
            // and the file checks in onClick handle the empty result.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        // Removes the pending tick so no timer outlives the recording.
        handler.removeCallbacks(tick);
        recordButton.setText(R.string.audio_record_again);
        sendButton.setEnabled(true);
    }

    private void discard() {
        stopRecording();
        if (file != null)
            file.delete();
        // A null file tells onClick there is no clip to send.
        file = null;
        if (listener != null)
            listener.onCancel();
    }

    private void upload(final File recorded, final float seconds) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Hashing reads the whole file, so it runs off the main thread. A null hash makes
                // the record fail.
                String md5 = Md5.fileMd5(recorded.getPath());
                if (md5 == null)
                    return null;
                // Kept in the voice cache under its MD5, so the page can play it back at once
                File cached = FileCache.getInstance().getVoiceFile(md5);
                // If a clip with the same hash is already cached, the new copy is deleted and the
                // cached one stands in for it.
                if (!cached.exists())
                    recorded.renameTo(cached);
                else
                    recorded.delete();
                return md5;
            }

            @Override
            protected void onPostExecute(final String md5) {
                if (md5 == null) {
                    if (recordCallback != null)
                        recordCallback.onRecordFailed();
                    return;
                }
                // The upload reads from the cache path named by the MD5, where the clip now lives.
                String path = FileCache.getInstance().getVoicePath(md5);
                IMClientApplication.getApiHelper().addUpload(UUID.randomUUID().toString(), md5, null, md5, null, path, null,
                        ApiHelper.UploadType.MD5, new ApiHelper.ResponseCallback() {
                            @Override
                            public boolean onResult(boolean succeed, int statusCode, JSONObject body) {
                                if (recordCallback != null) {
                                    if (succeed)
                                        recordCallback.onRecordSuccess(seconds, md5);
                                    else
                                        recordCallback.onRecordFailed();
                                }
                                return true;
                            }
                        });
            }
        }.execute();
    }
}
