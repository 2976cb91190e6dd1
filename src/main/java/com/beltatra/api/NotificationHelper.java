package com.beltatra.api;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Plays the short alerts of the app: a new message (sound and vibration as the settings say), a
 * sent message and the end of a voice message. cancelAll removes the app's status-bar
 * notifications.
 */
public final class NotificationHelper {

    public enum NotificationType {
        MESSAGE_NEW,
        MESSAGE_SENT,
        VOICE_PLAY_END
    }

    private static NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    private NotificationHelper() {
    }

    public final void play(Context context, NotificationType type) {
        AppSettings settings = AppSettings.getInstance();
        try {
            switch (type) {
                case MESSAGE_NEW:
                    if (settings.playSoundWhenReceive) {
                        Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        if (ringtone != null) {
                            ringtone.play();
                        }
                    }
                    if (settings.vibrateWhenReceive) {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(new long[] {0, 200, 100, 200}, -1);
                        }
                    }
                    break;
                case MESSAGE_SENT:
                    beep(ToneGenerator.TONE_PROP_ACK, 150);
                    break;
                case VOICE_PLAY_END:
                    beep(ToneGenerator.TONE_PROP_BEEP, 100);
                    break;
            }
        } catch (RuntimeException e) {
            // A device without the sound or vibrator service just stays silent.
            e.printStackTrace();
        }
    }

    private static void beep(int tone, int durationMs) {
        final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
        generator.startTone(tone, durationMs);
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, durationMs + 100);
    }

    public static void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
