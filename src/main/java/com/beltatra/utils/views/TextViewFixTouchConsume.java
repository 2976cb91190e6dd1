package com.beltatra.utils.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView with links that does not swallow every touch: with LinkMovementHelper as its
 * movement method, a tap on a link opens the link, and other touches go on to the view's own
 * gestures. A double tap tells the DoubleClickListener; a long press tells the
 * CustomLongClickListener whether it was on a link (onLongClickOfTarget, with the link's span)
 * or not (onLongClickOfNone), and the link is then not opened when the finger lifts.
 */
public class TextViewFixTouchConsume extends TextView {
	public interface DoubleClickListener {
		void onDoubleClick();
	}

	public interface CustomLongClickListener {
		boolean onLongClickOfNone(android.view.View view);

		boolean onLongClickOfTarget(android.view.View view, Object target);
	}

	private DoubleClickListener doubleClickListener;
	private CustomLongClickListener longClickListener;
	private GestureDetector gestureDetector;
	boolean linkHit;
	boolean longPressed;

	public TextViewFixTouchConsume(Context context) {
		super(context);
		init(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleClickListener != null) {
					doubleClickListener.onDoubleClick();
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener == null) {
					return;
				}
				longPressed = true;
				ClickableSpan span = spanAt(TextViewFixTouchConsume.this, e);
				if (span != null) {
					longClickListener.onLongClickOfTarget(TextViewFixTouchConsume.this, span);
				} else {
					longClickListener.onLongClickOfNone(TextViewFixTouchConsume.this);
				}
			}
		});
	}

	public void setOnDoubleClickListener(DoubleClickListener listener) {
		doubleClickListener = listener;
	}

	public void setOnCustomLongClickListener(CustomLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			longPressed = false;
		}
		linkHit = false;
		gestureDetector.onTouchEvent(event);
		boolean handled = super.onTouchEvent(event);
		if (linkHit || doubleClickListener != null || longClickListener != null) {
			return true;
		}
		return handled && isClickable();
	}

	/**
	 * The clickable span under the touch, or null.
	 */
	static ClickableSpan spanAt(TextView widget, MotionEvent event) {
		CharSequence text = widget.getText();
		Layout layout = widget.getLayout();
		if (!(text instanceof Spannable) || layout == null) {
			return null;
		}
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] spans = ((Spannable) text).getSpans(offset, offset, ClickableSpan.class);
		return spans.length > 0 ? spans[0] : null;
	}

	/**
	 * Opens a link on a tap and reports the hit to its TextViewFixTouchConsume; touches off the
	 * links are left to the view.
	 */
	public static class LinkMovementHelper extends LinkMovementMethod {
		private static LinkMovementHelper instance;

		public static LinkMovementHelper getInstance() {
			if (instance == null) {
				instance = new LinkMovementHelper();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
				return false;
			}
			ClickableSpan span = spanAt(widget, event);
			if (span == null) {
				Selection.removeSelection(buffer);
				return false;
			}
			if (action == MotionEvent.ACTION_UP) {
				boolean longPressed = widget instanceof TextViewFixTouchConsume
						&& ((TextViewFixTouchConsume) widget).longPressed;
				if (!longPressed) {
					span.onClick(widget);
				}
				Selection.removeSelection(buffer);
			} else {
				Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
			}
			if (widget instanceof TextViewFixTouchConsume) {
				((TextViewFixTouchConsume) widget).linkHit = true;
			}
			return true;
		}
	}
}
