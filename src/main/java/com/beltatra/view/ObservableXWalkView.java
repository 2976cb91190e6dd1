/*
 * Extends the Crosswalk web view to forward every scroll change, without offsets, to one optional
 * listener.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

/**
 * XWalkView that tells a listener each time its content scrolls.
 */
public class ObservableXWalkView extends XWalkView {

    public interface OnScrollChangedListener {
        void onScrollChanged();
    }

    private OnScrollChangedListener onScrollChangedCallback;

    public ObservableXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedListener listener) {
        onScrollChangedCallback = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the listener can read the new scroll position from the
        // view itself.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onScrollChanged();
    }
}
