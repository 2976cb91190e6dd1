/*
 * Maps each audience level to its wire code and a string resource id; valueOf(int) scans the
 * constants in order, so the first constant with a matching code wins.
 */
package com.dalvinor.momentslibrary.moments.model;

import android.content.Context;

import com.dalvinor.momentslibrary.R;

/**
 * Who may see a moment; value() is the "visible" code on the wire.
 */
public enum Visibility {
    PUBLIC(0, R.string.string_visibility_public),
    STRUCTURE(1, R.string.string_visibility_structure),
    COMPANY(2, R.string.string_visibility_company),
    USERS(3, R.string.string_visibility_users),
    PRIVACY(4, R.string.string_visibility_privacy);

    private final int value;
    private final int textId;

    Visibility(int value, int textId) {
        this.value = value;
        this.textId = textId;
    }

    public final int value() {
        return this.value;
    }

    /**
     * Unknown codes fall back to PUBLIC.
     */
    public static Visibility valueOf(int value) {
        for (Visibility visibility : values()) {
            if (visibility.value == value) {
                return visibility;
            }
        }
        // Example: code 7 or -1 gives PUBLIC, the same result as code 0.
        return PUBLIC;
    }

    public final String getFormattedString(Context context) {
        // The label comes from the given Context's resources, so it follows that context's locale.
        return context.getString(this.textId);
    }
}
