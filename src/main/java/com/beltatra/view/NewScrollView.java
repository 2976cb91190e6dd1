/*
 * Provides a ScrollView whose height can be capped with setMaxHeight. onMeasure replaces any
 * height spec that is not exact with AT_MOST the cap, or the parent's AT_MOST limit if that is
 * smaller. Exact heights, and a cap of 0 or less, pass through unchanged.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NewScrollView extends ScrollView {
	private Context context;
	/**
	 * Measured in pixels. 0, the default, means no cap.
	 */
	private int maxHeight;

	public NewScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public NewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public NewScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try
		{
			int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
			if (maxHeight>0 && heightMode != View.MeasureSpec.EXACTLY)
			{
				// Example: a cap of 500 with a parent AT_MOST of 300 measures at most 300. With
				// UNSPECIFIED, it measures at most 500.
				int cap = maxHeight;
				if (heightMode == View.MeasureSpec.AT_MOST)
				{
					cap = Math.min(cap, View.MeasureSpec.getSize(heightMeasureSpec));
				}
				heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
