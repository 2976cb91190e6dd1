package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose icon is painted in one colour (setTinColor), e.g. title bar buttons in the
 * title text colour.
 */
public class ColorImageView extends ImageView {
	public ColorImageView(Context context) {
		super(context);
	}

	public ColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTinColor(int color) {
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
