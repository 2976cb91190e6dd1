/*
 * Hands the back key to an optional listener in onKeyPreIme, which runs before the input method
 * sees the key, and then leaves the key to the usual handling.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key while the soft keyboard is up, before the IME consumes it.
 */
public class EditTextEx extends EditText {

    public interface KeycodeBackListener {
        void onKeycodeBack();
    }

    private KeycodeBackListener keycodeBackListener;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeycodeBackListener(KeycodeBackListener listener) {
        this.keycodeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so one press calls the listener once; with no listener set
        // the key passes through untouched.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keycodeBackListener != null) {
            keycodeBackListener.onKeycodeBack();
        }
        // The listener cannot consume the key: the super result is returned either way, so the
        // keyboard still reacts as normal.
        return super.onKeyPreIme(keyCode, event);
    }
}
