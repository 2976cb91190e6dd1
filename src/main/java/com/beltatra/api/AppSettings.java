/*
 * Keeps one AppSettings instance that is created with default values and fills itself from
 * preferences only once, on the first getInstance() call made after context is set. Before that,
 * callers get the defaults, and each later getInstance() tries again. The load and save methods
 * use the same key names, and text size is stored as its int value rather than its name.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;

import vos.hs.R;

/**
 * The user's local settings. Screens write the fields directly and then call save(), which stores
 * every field in the "appSettings" preferences; the first getInstance() after the context is set
 * reads them back, so the settings last across restarts.
 */
public final class AppSettings {
    private static final String PREFERENCES_NAME = "appSettings";

    /**
     * Each size has a stored int value, a chat size in sp and a string resource for its label; the
     * int value, not the ordinal, is what preferences keep.
     */
    public enum TextSize {
        SMALL(0, 14, R.string.text_size_small),
        NORMAL(1, 16, R.string.text_size_normal),
        LARGE(2, 18, R.string.text_size_large),
        HUGE(3, 22, R.string.text_size_huge);

        private final int value;
        private final int size;
        private final int nameId;

        TextSize(int value, int size, int nameId) {
            this.value = value;
            this.size = size;
            this.nameId = nameId;
        }

        /**
         * An unknown stored number falls back to NORMAL, so a stored 7 yields NORMAL, not an
         * exception; this overload takes an int and sits beside the enum's own valueOf(String).
         */
        public static TextSize valueOf(int value) {
            for (TextSize textSize : values()) {
                if (textSize.value == value) {
                    return textSize;
                }
            }
            return NORMAL;
        }

        public final int value() {
            return value;
        }

        /**
         * The chat text size in sp.
         */
        public final float size() {
            return size;
        }

        public final String toString(Context context) {
            return context.getString(nameId);
        }
    }

    private static AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        // Without a context there is nothing to read from, so the defaults are returned and
        // loading waits for a later call.
        if (!instance.loaded && instance.context != null) {
            instance.load();
        }
        return instance;
    }

    public Context context;
    private boolean loaded;

    public boolean enterSendMessage = false;
    public boolean playSoundWhenSent = true;
    public boolean playSoundWhenReceive = true;
    public boolean vibrateWhenReceive = true;
    public boolean alertIncomingCalls = true;
    public boolean alertIncomingCallsEvenInPhone = false;
    public boolean hideIncomingCallWhenAnswering = true;
    public TextSize textSize = TextSize.NORMAL;
    /**
     * Not written by save(): on each load it is filled from a resource only if still null, and
     * LoginInformation.apply may overwrite it from the server config.
     */
    public String subscriptionsTitle;

    private AppSettings() {
    }

    public final boolean isAlertIncomingCallsEvenInPhone() {
        return alertIncomingCallsEvenInPhone;
    }

    private void load() {
        // Set first, so a later getInstance() does not reload and overwrite values screens have
        // changed since.
        loaded = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Each read passes the field's current value as the default, so a key that was never saved
        // keeps the initializer's value.
        enterSendMessage = prefs.getBoolean("enterSendMessage", enterSendMessage);
        playSoundWhenSent = prefs.getBoolean("playSoundWhenSent", playSoundWhenSent);
        playSoundWhenReceive = prefs.getBoolean("playSoundWhenReceive", playSoundWhenReceive);
        vibrateWhenReceive = prefs.getBoolean("vibrateWhenReceive", vibrateWhenReceive);
        alertIncomingCalls = prefs.getBoolean("alertIncomingCalls", alertIncomingCalls);
        alertIncomingCallsEvenInPhone = prefs.getBoolean("alertIncomingCallsEvenInPhone", alertIncomingCallsEvenInPhone);
        hideIncomingCallWhenAnswering = prefs.getBoolean("hideIncomingCallWhenAnswering", hideIncomingCallWhenAnswering);
        // The stored int maps back through valueOf(int); 3 gives HUGE, and an unknown number gives
        // NORMAL.
        textSize = TextSize.valueOf(prefs.getInt("textSize", textSize.value()));
        if (subscriptionsTitle == null) {
            subscriptionsTitle = context.getString(R.string.subscriptions_title);
        }
    }

    public final void save() {
        // Without a context the changed fields stay only in memory and are lost on restart.
        if (context == null) {
            return;
        }
        // commit() writes synchronously before returning.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("enterSendMessage", enterSendMessage)
                .putBoolean("playSoundWhenSent", playSoundWhenSent)
                .putBoolean("playSoundWhenReceive", playSoundWhenReceive)
                .putBoolean("vibrateWhenReceive", vibrateWhenReceive)
                .putBoolean("alertIncomingCalls", alertIncomingCalls)
                .putBoolean("alertIncomingCallsEvenInPhone", alertIncomingCallsEvenInPhone)
                .putBoolean("hideIncomingCallWhenAnswering", hideIncomingCallWhenAnswering)
                .putInt("textSize", textSize.value())
                .commit();
    }
}
