/*
 * Resizes an activity's first content child to fit the window area the soft keyboard leaves
 * visible, so the layout shrinks instead of being covered. A global layout listener compares the
 * visible frame's bottom with the last value seen. It touches the stored layout params and
 * requests a layout only when that bottom changes.
 */
package com.dalvinor.momentslibrary.moments.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class KeyboardAdjuster {
    View contentView;
    /**
     * Visible-frame bottom at the last adjustment. It starts at 0, so the first layout pass with a
     * non-zero bottom adjusts.
     */
    int lastBottom;
    FrameLayout.LayoutParams layoutParams;

    public KeyboardAdjuster(Activity activity) {
        this.contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Shrinks the content view to the visible area while the soft keyboard covers more than a quarter of the screen.
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                KeyboardAdjuster keyboardAdjuster = KeyboardAdjuster.this;
                Rect rect = new Rect();
                keyboardAdjuster.contentView.getWindowVisibleDisplayFrame(rect);
                int visibleBottom = rect.bottom;
                if (visibleBottom != keyboardAdjuster.lastBottom) {
                    int height = keyboardAdjuster.contentView.getRootView().getHeight();
                    int hiddenHeight = height - visibleBottom;
                    // Example: root height 2000 and visible bottom 1200 hide 800, which is more
                    // than 500, so the height becomes 1200. A bottom of 1900 hides only 100 and
                    // restores the full 2000.
                    if (hiddenHeight > height / 4) {
                        keyboardAdjuster.layoutParams.height = height - hiddenHeight;
                    } else {
                        keyboardAdjuster.layoutParams.height = height;
                    }
                    keyboardAdjuster.contentView.requestLayout();
                    keyboardAdjuster.lastBottom = visibleBottom;
                }
            }
        });
        this.layoutParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }
}
