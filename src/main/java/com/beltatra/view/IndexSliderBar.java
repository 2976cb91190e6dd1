/*
 * Splits its height into equal slots, one per index. onDraw centres each letter in its slot, and
 * onTouchEvent maps the finger's y back to a slot. choose holds the slot under the finger, or -1
 * for none, and both methods use it. That is why the chosen letter is drawn highlighted and a
 * letter is reported only when the slot changes.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical bar of index letters beside a list. Touching or dragging over it reports the letter
 * under the finger and shows its caption in the given label view while the finger is down.
 */
public class IndexSliderBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private String[] indexes = new String[0];
    private String[] captionIndexes = new String[0];
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    private int choose = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexSliderBar(Context context) {
        this(context, null);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // scaledDensity makes the 11 sp size follow the user's font-size setting.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        if (textView != null)
            textView.setVisibility(View.INVISIBLE);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setIndexes(String[] indexes) {
        // Null becomes an empty array so the drawing and touch code can read length without
        // checks. The highlight is reset because the old slot may not exist in the new list.
        this.indexes = indexes == null ? new String[0] : indexes;
        choose = -1;
        invalidate();
    }

    public String[] getIndexes() {
        return indexes;
    }

    /**
     * Texts shown in the label instead of the short index, position by position.
     */
    public void setCaptionIndexes(String[] captionIndexes) {
        this.captionIndexes = captionIndexes == null ? new String[0] : captionIndexes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexes.length == 0)
            return;
        int height = getHeight();
        int width = getWidth();
        float itemHeight = (float) height / indexes.length;
        for (int i = 0; i < indexes.length; i++) {
            paint.setColor(i == choose ? 0xFF2196F3 : Color.GRAY);
            // Adding a third of the text size lowers the baseline so the glyphs look centred on
            // the middle of the slot.
            float y = itemHeight * i + itemHeight / 2 + paint.getTextSize() / 3;
            canvas.drawText(indexes[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no indexes the touch is refused, so the gesture goes to the views beneath.
        if (indexes.length == 0)
            return false;
        // Example: a 520 px bar with 26 indexes and the finger at y = 130 gives 130 / 520 * 26 =
        // 6.5, truncated to slot 6. A finger far above or below the bar gives an out-of-range
        // slot, which is ignored below.
        int index = (int) (event.getY() / getHeight() * indexes.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (textView != null)
                    textView.setVisibility(View.INVISIBLE);
                invalidate();
                break;
            default:
                if (index != choose && index >= 0 && index < indexes.length) {
                    choose = index;
                    if (listener != null)
                        listener.onTouchingLetterChanged(indexes[index]);
                    if (textView != null) {
                        // A caption is used only where the caption array reaches that position;
                        // past its end the index itself is shown.
                        textView.setText(index < captionIndexes.length ? captionIndexes[index] : indexes[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true keeps the rest of the gesture's moves coming to this view.
        return true;
    }
}
