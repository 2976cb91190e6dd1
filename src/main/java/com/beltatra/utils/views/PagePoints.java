/*
 * Draws a centred row of dots and turns a tap into the index of the nearest dot, using the same
 * spacing for drawing and hit testing.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The row of dots under a paged panel: one per page, the current one dark. Tapping a dot tells
 * the listener its index.
 */
public class PagePoints extends View {
	public interface OnPointClickListener {
		void onPointClick(int index);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pageCount = 0;
	private int pageIndex = 0;
	private OnPointClickListener listener;

	public PagePoints(Context context) {
		super(context);
	}

	public PagePoints(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagePoints(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPageCount(int count) {
		pageCount = count;
		invalidate();
	}

	public void setPageIndex(int index) {
		pageIndex = index;
		invalidate();
	}

	public void setOnPointClick(OnPointClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Three density-independent pixels, so dots keep their size across screens.
	 */
	private float radius() {
		return 3 * getResources().getDisplayMetrics().density;
	}

	/** The distance between two dots' centres. */
	private float step() {
		return radius() * 5;
	}

	/**
	 * Centres the row: with width 300, density 2 (step 30) and 5 pages, firstX is (300 - 120) / 2
	 * = 90, giving dots at 90, 120 ... 210.
	 */
	private float firstX() {
		return (getWidth() - step() * (pageCount - 1)) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == pageIndex ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(firstX() + i * step(), y, radius(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pageCount <= 0) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Rounds to the nearest dot: x = 127 gives (127 - 90) / 30 = 1.23, so index 1; taps
			// more than half a step outside the row give an index that fails the range check.
			int index = Math.round((event.getX() - firstX()) / step());
			if (index >= 0 && index < pageCount && listener != null) {
				listener.onPointClick(index);
			}
		}
		// Consuming every event, including ACTION_DOWN, is what makes the view receive the later
		// ACTION_UP.
		return true;
	}
}
