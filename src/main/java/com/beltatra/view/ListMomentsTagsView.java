/*
 * Shows tags as a horizontally scrolling row of small coloured text chips, with the scroll bar
 * hidden. Each setTags call rebuilds the chips from scratch. A tap on a chip passes that chip's
 * own tag to the apps fragment's moments opener.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.fragment.AppListFragment;
import com.dalvinor.momentslibrary.moments.model.Tag;

import java.util.List;

/**
 * Row of moments tags under the moments entry of the apps tab; a tap opens the moments of that
 * tag.
 */
public class ListMomentsTagsView extends HorizontalScrollView {
    private LinearLayout tagsLayout;

    public ListMomentsTagsView(Context context) {
        this(context, null);
    }

    public ListMomentsTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tagsLayout = new LinearLayout(context);
        tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
        tagsLayout.setGravity(Gravity.CENTER_VERTICAL);
        // 8dp in pixels. At density 2 this is 16px, which gives a 96px left inset and 8px at top
        // and bottom.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tagsLayout.setPadding(padding * 6, padding / 2, padding, padding / 2);
        addView(tagsLayout);
    }

    public void setTags(List<Tag> tags) {
        // Old chips are dropped first, so a null list leaves the row empty instead of showing
        // stale tags.
        tagsLayout.removeAllViews();
        if (tags == null)
            return;
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        // The tag is final so that each click listener captures its own tag.
        for (final Tag tag : tags) {
            TextView tagText = new TextView(getContext());
            tagText.setText(tag.name);
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tagText.setTextColor(0xFF1E88E5);
            tagText.setBackgroundColor(0xFFE3F2FD);
            tagText.setPadding(padding, padding / 2, padding, padding / 2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Chips get only a right margin, so each one is followed by one padding of space,
            // including the last.
            lp.rightMargin = padding;
            tagText.setLayoutParams(lp);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppListFragment.openMoments(getContext(), tag);
                }
            });
            tagsLayout.addView(tagText);
        }
    }
}
