/*
 * The constructor only stores its arguments; onCreate builds the layout and wires the three
 * buttons to onClick. The play button toggles the shared VoicePlayer and leaves the dialog open.
 * Send and cancel both stop playback and dismiss, and only send then calls sendListener.
 */
package com.beltatra.view;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.beltatra.api.VoicePlayer;

import java.io.File;

import vos.hs.R;

/**
 * Lets the user hear a fresh recording before sending it. Send runs the given listener; cancel
 * drops the recording. Either way playback stops.
 */
public class VoicePlayDialog extends Dialog implements View.OnClickListener {
    /**
     * The sender name this preview plays under in the shared VoicePlayer.
     */
    private static final String PREVIEW_SENDER = "voicePlayDialog";

    private final Activity activity;
    private final String path;
    private final int millis;
    private final View.OnClickListener sendListener;

    public VoicePlayDialog(Activity activity, String path, int millis, View.OnClickListener sendListener) {
        super(activity);
        this.activity = activity;
        this.path = path;
        this.millis = millis;
        this.sendListener = sendListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_voice_play);
        ((TextView) findViewById(R.id.text_voice_length)).setText(Math.max(1, (millis + 500) / 1000) + "\"");
        findViewById(R.id.button_voice_play).setOnClickListener(this);
        findViewById(R.id.button_voice_send).setOnClickListener(this);
        findViewById(R.id.button_voice_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_voice_play) {
            VoicePlayer player = VoicePlayer.getInstance();
            // The player is shared, so any playback at all counts here: a tap while other audio
            // plays stops that audio instead of starting the preview.
            if (player.isPlaying()) {
                player.stop();
            } else {
                player.play(activity, PREVIEW_SENDER, new File(path), AudioManager.STREAM_MUSIC);
            }
            // Returning here keeps the dialog open so the user can play the recording again.
            return;
        }
        // Stops playback before dismissing so the preview never outlives the dialog, on both send
        // and cancel.
        VoicePlayer.getInstance().stop();
        dismiss();
        if (id == R.id.button_voice_send && sendListener != null) {
            // The listener gets the send button as its view.
            sendListener.onClick(v);
        }
    }
}
