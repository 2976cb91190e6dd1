/*
 * Shows a search bar that opens SearchActivity when tapped anywhere on it, passing the two picker
 * flags set on the view. The flags are read at click time, so setting them at any point before the
 * tap takes effect.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.activity.SearchActivity;

import vos.hs.R;

public class ListSearchView extends RelativeLayout implements View.OnClickListener {
    private boolean userPickerMode;
    private boolean allowPickTeam;
    /**
     * This is the context the view was built with, kept so the search screen is started from it.
     */
    private Context hostContext;

    public ListSearchView(Context context) {
        this(context, null);
    }

    public ListSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hostContext = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_search_view, this, true);

        // The whole view acts as one click target.
        setOnClickListener(this);
    }

    public void setUserPickerMode(boolean userPickerMode) {
        this.userPickerMode = userPickerMode;
    }

    public void setAllowPickTeam(boolean allowPickTeam) {
        this.allowPickTeam = allowPickTeam;
    }

    @Override
    public void onClick(View v) {
        SearchActivity.start(hostContext, userPickerMode, allowPickTeam);
    }
}
