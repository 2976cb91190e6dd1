/*
 * Shows a scrollable tab bar that rebuilds its tabs only when the names change, and reports
 * selections by index. setTabs compares the new names with the current tabs. If they differ, it
 * stores the names, sets needsTabUpdate and requests layout, and onLayout does the rebuild. During
 * the rebuild the selection listener is detached, so selecting the initial tab does not notify the
 * caller. The listener is reattached afterwards.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.List;

import vos.hs.R;

public class ListTabsView extends FrameLayout {
    private TabLayout tabLayout;
    private List<String> tabNames;
    private int selectedIndex;
    private OnTabSelectedListener onTabSelectedListener;

    public ListTabsView(Context context) {
        this(context, null);
    }

    public ListTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListTabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_tabs_item, this, true);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    public void setTabs(List<String> tabNames, int selectedIndex) {
        // Example: current tabs [A, B] and new names [A, C] have equal counts, so the loop runs
        // and stops at index 1. Identical names return early and also ignore the new
        // selectedIndex.
        boolean needUpdate = tabLayout.getTabCount() != tabNames.size();
        if (!needUpdate) {
            for (int i=0; i<tabNames.size(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // Both sides are compared as plain strings, so a styled tab title with the same
                // characters counts as equal.
                if (!tab.getText().toString().equals(tabNames.get(i))) {
                    needUpdate = true;
                    break;
                }
            }
        }
        if (!needUpdate) {
            return;
        }
        this.tabNames = tabNames;
        this.selectedIndex = selectedIndex;
        needsTabUpdate = true;

        // The rebuild waits for the next layout pass instead of happening here.
        requestLayout();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.onTabSelectedListener = listener;
    }

    /**
     * This listener forwards only the newly selected position. Unselect and reselect events are
     * dropped.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (onTabSelectedListener != null) {
                tab.getText().toString();
                onTabSelectedListener.onTabSelected(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
    /**
     * setTabs sets this flag and onLayout clears it before rebuilding, so each change is applied
     * once per layout pass.
     */
    private boolean needsTabUpdate = false;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsTabUpdate) {
            needsTabUpdate = false;
            // Old tabs go first, and the listener is detached while the new tabs are added and one
            // of them is selected.
            tabLayout.removeAllTabs();
            tabLayout.setOnTabSelectedListener(null);
            for (int i=0; i<tabNames.size(); i++) {
                TabLayout.Tab tab = tabLayout.newTab().setText(tabNames.get(i));
                // Only the tab whose position equals selectedIndex is added as selected.
                tabLayout.addTab(tab, selectedIndex == i);
            }
            tabLayout.setOnTabSelectedListener(tabSelectedListener);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
}
