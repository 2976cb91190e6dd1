package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import vos.hs.R;

/**
 * An image shown only up to a level: setPercent(0.4f) shows its bottom 40%, as the voice
 * recording meter does. The image may be tinted with the app's tint colour.
 */
public class MaskImageView extends ImageView {
    private float percent = 1.0f;

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercent(float percent) {
        this.percent = Math.max(0.0f, Math.min(1.0f, percent));
        invalidate();
    }

    public void setEnableTinColor(boolean enable) {
        if (enable) {
            setColorFilter(getResources().getColor(R.color.tin_color), PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.save();
        canvas.clipRect(0, height - height * percent, getWidth(), height);
        super.onDraw(canvas);
        canvas.restore();
    }
}
