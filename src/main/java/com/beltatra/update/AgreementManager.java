/*
 * Keeps the agreement flag in the private "agreement" preferences. isAccepted stays false until
 * markAccepted has run once.
 */
package com.beltatra.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user accepted the agreement shown at first start.
 */
public final class AgreementManager {
    private static final String PREFERENCES_NAME = "agreement";
    private static final String KEY_ACCEPTED = "accepted";

    private AgreementManager() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAccepted(Context context) {
        return getPreferences(context).getBoolean(KEY_ACCEPTED, false);
    }

    public static void markAccepted(Context context) {
        // commit writes synchronously, so the flag is stored before this returns.
        getPreferences(context).edit().putBoolean(KEY_ACCEPTED, true).commit();
    }
}
