package com.beltatra.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/** What a user does on the screens: sign in, read the texts shown, tap a text. */
final class Ui {

    private Ui() {
    }

    /** A fresh install, the agreement accepted and signed in: the main screen is in front. */
    static AppHost signIn(String account) {
        AppHost host = AppHost.launch(System.out);
        assertTrue(host.runUntilFront(AgreementActivity.class, 30));
        host.front().findViewById(R.id.button_ok).performClick();
        assertTrue(host.runUntilFront(LoginActivity.class, 10));
        Activity login = host.front();
        ((EditText) login.findViewById(R.id.edit_text_account)).setText(account);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
        assertTrue(host.runUntilFront(MainActivity.class, 30));
        return host;
    }

    /** The texts shown under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, null);
        return texts;
    }

    private static View collect(View view, List<String> texts, String wanted) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                if (text.toString().equals(wanted)) {
                    return view;
                }
                if (texts != null) {
                    texts.add(text.toString());
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = collect(group.getChildAt(i), texts, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root as a finger would: its list row, or its clickable parent. */
    static boolean tap(View root, String text) {
        View view = collect(root, null, text);
        while (view != null && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (view.hasOnClickListeners()) {
                return view.performClick();
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = parent;
        }
        return false;
    }

    static boolean tap(Activity activity, String text) {
        return tap(activity.getWindow().getDecorView(), text);
    }
}
