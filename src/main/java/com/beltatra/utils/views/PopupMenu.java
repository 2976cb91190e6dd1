package com.beltatra.utils.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list of text items on a coloured panel, with a small arrow on its top edge (pointing up
 * at the button that opened it, near the right) or on its bottom edge (pointing down at the item
 * below, in the middle). A tap on an item tells itemClickListener its index. The height is known
 * from construction, so a caller can place the popup above something before showing it.
 */
public class PopupMenu extends PopupWindow {
	public interface MenuItemClickListener {
		void onItemClick(int position);
	}

	public MenuItemClickListener itemClickListener;
	public Object tag;

	/**
	 * @param arrowTop arrow on the top edge
	 * @param arrowBottom arrow on the bottom edge
	 * @param textColor the items' text colour
	 * @param pressedColor an item's background while pressed
	 * @param backgroundColor the panel's colour
	 */
	public PopupMenu(Activity activity, boolean arrowTop, boolean arrowBottom, ArrayList<String> items,
			int textColor, int pressedColor, int backgroundColor) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		if (arrowTop) {
			root.addView(new Arrow(activity, backgroundColor, true),
					arrowParams(density, Gravity.RIGHT, (int) (16 * density)));
		}
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(backgroundColor);
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				View divider = new View(activity);
				divider.setBackgroundColor(Color.argb(60, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
				panel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			TextView item = new TextView(activity);
			item.setText(items.get(i));
			item.setTextColor(textColor);
			item.setTextSize(15);
			item.setSingleLine(true);
			item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			int padding = (int) (12 * density);
			item.setPadding(padding, padding, padding, padding);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
			background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
			item.setBackgroundDrawable(background);
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position);
					}
				}
			});
			panel.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (arrowBottom) {
			root.addView(new Arrow(activity, backgroundColor, false), arrowParams(density, Gravity.CENTER_HORIZONTAL, 0));
		}
		setContentView(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		setWidth(root.getMeasuredWidth());
		setHeight(root.getMeasuredHeight());
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	private static LinearLayout.LayoutParams arrowParams(float density, int gravity, int margin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (14 * density), (int) (7 * density));
		params.gravity = gravity;
		params.rightMargin = margin;
		return params;
	}

	/** A filled triangle pointing up or down. */
	private static final class Arrow extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean up;
		private final Path path = new Path();

		Arrow(Context context, int color, boolean up) {
			super(context);
			this.up = up;
			paint.setColor(color);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			path.reset();
			float w = getWidth();
			float h = getHeight();
			if (up) {
				path.moveTo(0, h);
				path.lineTo(w / 2, 0);
				path.lineTo(w, h);
			} else {
				path.moveTo(0, 0);
				path.lineTo(w / 2, h);
				path.lineTo(w, 0);
			}
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
