/*
 * Displays a list section header by inflating a layout with one text view and letting callers set
 * its title.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import vos.hs.R;

public class ListSectionView extends FrameLayout {
    private TextView titleView;

    public ListSectionView(Context context) {
        this(context, null);
    }

    public ListSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_section_view, this, true);

        titleView = (TextView) findViewById(R.id.text_section_name);
    }

    /**
     * The title is replaced on every call. A null title passes straight to TextView.setText, which
     * shows empty text.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
