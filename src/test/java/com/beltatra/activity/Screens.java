package com.beltatra.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.host.AppHost;

import vos.hs.R;

/** Signing in and finding what a screen shows, for the screen tests. */
final class Screens {
    private Screens() {
    }

    /** Starts the app and signs in (agreeing first on a fresh install); returns with the main screen in front. */
    static AppHost signIn(String account) {
        AppHost host = AppHost.launch(System.out);
        assertTrue(host.runUntil(() -> host.front() instanceof AgreementActivity || host.front() instanceof LoginActivity
                || host.front() instanceof MainActivity, 30));
        if (host.front() instanceof AgreementActivity) {
            host.front().findViewById(R.id.button_ok).performClick();
            assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity || host.front() instanceof MainActivity, 10));
        }
        if (host.front() instanceof LoginActivity) {
            Activity login = host.front();
            ((EditText) login.findViewById(R.id.edit_text_account)).setText(account);
            ((EditText) login.findViewById(R.id.edit_text_password)).setText("123456");
            login.findViewById(R.id.button_login).performClick();
        }
        assertTrue(host.runUntilFront(MainActivity.class, 30));
        return host;
    }

    /** The shown text view whose text contains the text, or null. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** Taps what shows the text: its list row, or the nearest clickable view holding it. */
    static void tap(AppHost host, String text) {
        assertTrue(text, host.runUntil(() -> shows(host.front(), text), 20));
        View view = find(host.front(), text);
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                host.pump();
                return;
            }
            if (view.isClickable()) {
                break;
            }
            view = parent;
        }
        view.performClick();
        host.pump();
    }
}
