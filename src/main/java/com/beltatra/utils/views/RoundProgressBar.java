/*
 * Draws a background ring, an arc over it for the share progress / max, and optionally the percent
 * in the centre. max and progress are kept consistent under the object lock so the draw division
 * is never by zero.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int circleColor = Color.LTGRAY;
	private int circleProgressColor = Color.BLUE;
	private float roundWidth = 6;
	private int max = 100;
	private int progress = 0;
	private boolean textIsDisplayable = true;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCircleColor(int color) {
		circleColor = color;
		invalidate();
	}

	public void setCircleProgressColor(int color) {
		circleProgressColor = color;
		invalidate();
	}

	/**
	 * Whether the percent shows in the middle of the ring.
	 */
	public void setTextIsDisplayable(boolean displayable) {
		textIsDisplayable = displayable;
		invalidate();
	}

	public void setRoundWidth(float width) {
		roundWidth = width;
		invalidate();
	}

	public synchronized void setMax(int max) {
		// A non-positive max becomes 1, so the divisions in onDraw stay defined; progress is
		// pulled down to the new max.
		this.max = max > 0 ? max : 1;
		if (progress > this.max) {
			progress = this.max;
		}
		invalidate();
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized void setProgress(int progress) {
		// Clamped to 0..max. postInvalidate lets this be called from a background thread.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke keeps the ring inside the padding, since a stroke is
		// centred on the oval's edge.
		float inset = roundWidth / 2;
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
				getHeight() - getPaddingBottom() - inset);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(circleColor);
		canvas.drawOval(oval, paint);
		paint.setColor(circleProgressColor);
		// Starts at -90 degrees (the top) and sweeps clockwise; progress 25 of 100 gives 90
		// degrees.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		if (textIsDisplayable) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(getHeight() / 4f);
			// The percent uses integer division, so 1 of 3 shows "33%". Subtracting ascent
			// (negative) and descent from the height and halving puts the text's middle at the
			// view's middle.
			canvas.drawText(100 * progress / max + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
