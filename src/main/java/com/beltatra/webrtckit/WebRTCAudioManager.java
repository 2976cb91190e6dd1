/*
 * Saves the phone's audio settings in init, then applies the chosen device through setAudioDevice,
 * and restores them in close. The initialized flag orders the calls: setAudioDevice and close do
 * nothing before init, and a second init does nothing until close has run. Every device change
 * sets the audio mode, the speakerphone and, for an Activity context, the volume-key stream. It
 * then reports the selected and available devices to events and runs onStateChangeListener.
 */
package com.beltatra.webrtckit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes the audio of a call or a web page to the loudspeaker or the earpiece. init saves the
 * phone's audio settings and applies the chosen ones; close puts the saved ones back.
 */
public class WebRTCAudioManager {
    private static final String TAG = "WebRTCAudioManager";

    public interface WebRTCAudioManagerEvents {
        void onAudioDeviceChanged(WebRTCAudioDevice selectedAudioDevice, Set<WebRTCAudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    private final WebRTCAudioManagerEvents events;
    /**
     * Always holds the loudspeaker, plus the earpiece on devices with telephony; it is rebuilt on
     * each init.
     */
    private final Set<WebRTCAudioDevice> audioDevices = new HashSet<>();
    private WebRTCAudioDevice selectedAudioDevice;
    private boolean initialized = false;
    /**
     * Holds a real value only between init and close; close writes it back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private int speakerStreamType;
    private int earpieceStreamType;
    private int speakerAudioMode;
    private int earpieceAudioMode;
    private boolean audioFocusRequested = false;

    /**
     * Focus changes are only logged; losing focus leaves the routing unchanged.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * onStateChangeListener runs after every change of the audio device.
     */
    public static WebRTCAudioManager create(Context context, Runnable onStateChangeListener, WebRTCAudioManagerEvents events) {
        return new WebRTCAudioManager(context, onStateChangeListener, events);
    }

    /**
     * Does the same as the other create; only the order of the last two arguments differs.
     */
    public static WebRTCAudioManager create(Context context, WebRTCAudioManagerEvents events, Runnable onStateChangeListener) {
        return new WebRTCAudioManager(context, onStateChangeListener, events);
    }

    private WebRTCAudioManager(Context context, Runnable onStateChangeListener, WebRTCAudioManagerEvents events) {
        this.context = context;
        this.onStateChangeListener = onStateChangeListener;
        this.events = events;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each device has its own stream (for the volume keys and the audio focus) and its own audio
     * mode (the earpiece needs an in-call mode). The microphone is muted or unmuted as asked.
     */
    public void init(boolean microphoneMute, WebRTCAudioDevice defaultAudioDevice, int speakerStreamType,
                     int earpieceStreamType, int speakerAudioMode, int earpieceAudioMode, boolean requestAudioFocus) {
        // Later arguments are ignored while initialized; close first to apply new ones.
        if (initialized) {
            return;
        }
        this.speakerStreamType = speakerStreamType;
        this.earpieceStreamType = earpieceStreamType;
        this.speakerAudioMode = speakerAudioMode;
        this.earpieceAudioMode = earpieceAudioMode;
        // The settings are saved before anything below changes them, so close restores the phone's
        // own state.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioDevices.clear();
        audioDevices.add(WebRTCAudioDevice.SPEAKER_PHONE);
        // Only a phone has an earpiece.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            audioDevices.add(WebRTCAudioDevice.EARPIECE);
        }
        if (requestAudioFocus) {
            // Focus is asked for on the stream of the default device; a later device change does
            // not ask again.
            audioManager.requestAudioFocus(audioFocusChangeListener,
                    defaultAudioDevice == WebRTCAudioDevice.EARPIECE ? earpieceStreamType : speakerStreamType,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioFocusRequested = true;
        }
        audioManager.setMicrophoneMute(microphoneMute);
        // Has to be set before setAudioDevice, which otherwise returns at once.
        initialized = true;
        setAudioDevice(defaultAudioDevice);
    }

    /**
     * A device the phone lacks falls back to the loudspeaker.
     */
    public void setAudioDevice(WebRTCAudioDevice device) {
        if (!initialized) {
            return;
        }
        // Example: a tablet without telephony asked for EARPIECE gets SPEAKER_PHONE, and listeners
        // are told SPEAKER_PHONE.
        if (!audioDevices.contains(device)) {
            device = WebRTCAudioDevice.SPEAKER_PHONE;
        }
        boolean speaker = device == WebRTCAudioDevice.SPEAKER_PHONE;
        // Example: EARPIECE sets earpieceAudioMode and turns the speakerphone off; SPEAKER_PHONE
        // sets speakerAudioMode and turns it on.
        audioManager.setMode(speaker ? speakerAudioMode : earpieceAudioMode);
        audioManager.setSpeakerphoneOn(speaker);
        // Only an Activity can bind the volume keys to a stream; other contexts skip this step.
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(speaker ? speakerStreamType : earpieceStreamType);
        }
        Log.d(TAG, "setAudioDevice: " + device);
        selectedAudioDevice = device;
        if (events != null) {
            // The listener gets a read-only view of the live set, not a copy.
            events.onAudioDeviceChanged(selectedAudioDevice, Collections.unmodifiableSet(audioDevices));
        }
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        // Focus is abandoned only if init asked for it, and the flag is cleared so a second close
        // does not abandon it again.
        if (audioFocusRequested) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioFocusRequested = false;
        }
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
        // Clearing the flag lets a later init save the settings afresh and apply new ones.
        initialized = false;
    }
}
