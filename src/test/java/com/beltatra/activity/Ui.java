/*
 * Reads or taps what a depth-first walk of a view tree finds among shown TextViews. Both entry
 * points share one walk: texts runs it with no target and keeps every non-empty text, while tap
 * runs it with no list and stops at the first shown text that matches. tap then climbs from that
 * view until it reaches a view with a click listener or a row of an enclosing AdapterView.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the screens: read the texts shown, tap a text. */
final class Ui {

    private Ui() {
    }

    /** The texts shown under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // With a null target, equals never matches, so the walk never stops early and gathers
        // every non-empty text.
        collect(view, texts, null);
        return texts;
    }

    /**
     * Visits a view before its children, so a group's own text comes before theirs; returns the
     * first match, or null.
     */
    private static View collect(View view, List<String> texts, String wanted) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are neither listed nor matched, so tapping "" never finds anything.
            if (text != null && text.length() > 0) {
                // A match returns before it is added, so its text is not in the list.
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
        // The climb ends at a parent that is not a View, which leaves the result false.
        while (view != null && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            // The matched view is tested first, so a clickable text handles its own tap, even
            // inside a list row.
            if (view.hasOnClickListeners()) {
                return view.performClick();
            }
            // Here view is the direct child of the list, so getPositionForView maps it to its
            // adapter position for the item click.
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
