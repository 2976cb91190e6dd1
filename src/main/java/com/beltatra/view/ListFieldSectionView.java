/*
 * Inflates a section layout into itself and keeps its title view. setTitle sets the text and
 * collapses the title view when the title is null or empty, leaving only the gap the layout
 * provides.
 */
package com.beltatra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import vos.hs.R;

/**
 * A section gap between list groups, with the group's title when it has one.
 */
public class ListFieldSectionView extends LinearLayout {
    private final TextView titleText;

    public ListFieldSectionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_field_section_view, this, true);
        titleText = (TextView) findViewById(R.id.text_section_title);
    }

    public void setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(title != null && title.length() > 0 ? VISIBLE : GONE);
    }
}
