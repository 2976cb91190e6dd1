/*
 * Keeps a horizontal row of tab cells in step with a ViewPager. setPager moves one internal
 * listener onto the new pager and rebuilds one equal-width cell per adapter page. That listener
 * refreshes icons and colours on each page selection and forwards every event to the optional
 * outside listener. Badge values are stored by index, so values set before their cells exist are
 * applied when the cells are built.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vos.hs.R;

/**
 * Bottom tab bar for a ViewPager: one cell per page with icon, title and badge. A tap selects
 * the page; the selected cell shows the selected icon and colour. Badges are kept per index and
 * shown once the cells exist; replacing an attached pager clears them.
 */
public class PageSlideTab extends LinearLayout {

    /**
     * Implemented by the pager adapter to give each page's icons.
     */
    public interface TabIconProvider {
        Bitmap getNormalTabIcon(int index);

        Bitmap getSelectedTabIcon(int index);
    }

    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Cells in page order, so cell i belongs to adapter page i.
     */
    private List<View> tabs = new ArrayList<View>();
    /**
     * Badge values by page index. They survive rebuilds for the same pager and are reapplied at
     * the end of buildTabs.
     */
    private Map<Integer, String> badges = new HashMap<Integer, String>();
    private int textColor;
    private int selectedTextColor;

    public PageSlideTab(Context context) {
        this(context, null);
    }

    public PageSlideTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        textColor = getResources().getColor(R.color.tab_text_color);
        selectedTextColor = getResources().getColor(R.color.tab_text_selected_color);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPager(ViewPager viewPager) {
        if (pager != null) {
            // The same listener instance that was added is removed, so the old pager keeps no
            // listener from this bar.
            pager.removeOnPageChangeListener(internalListener);
            // New pages: badges of the old tab set no longer apply.
            badges.clear();
        }
        pager = viewPager;
        pager.addOnPageChangeListener(internalListener);
        buildTabs();
    }

    /**
     * Held in a field so that setPager can add this one instance and later remove it.
     */
    private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            refreshIcons();
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    };

    /**
     * All cells are cleared before the adapter is read, so a pager without an adapter leaves the
     * bar empty.
     */
    private void buildTabs() {
        removeAllViews();
        tabs.clear();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(R.layout.page_slide_tab_item, this, false);
            // Zero width with weight 1 splits the bar equally. With five pages, each cell takes a
            // fifth.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            tab.setLayoutParams(lp);
            CharSequence title = adapter.getPageTitle(i);
            ((TextView) tab.findViewById(R.id.text_tab_title)).setText(title == null ? "" : title);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps without the swipe animation. When the page actually changes,
                    // onPageSelected then recolours the cells.
                    pager.setCurrentItem(index, false);
                }
            });
            addView(tab);
            tabs.add(tab);
        }
        // Icons are set before the stored badges are reapplied. A stored badge whose index is
        // beyond the new cell count is skipped by applyBadge but stays in the map.
        refreshIcons();
        for (Map.Entry<Integer, String> e : badges.entrySet())
            applyBadge(e.getKey(), e.getValue());
    }

    /**
     * Reloads every cell's icon and colour from the adapter, e.g. after an icon was downloaded.
     */
    public void refreshIcons() {
        // Before a pager is attached there are no cells to colour.
        if (pager == null)
            return;
        PagerAdapter adapter = pager.getAdapter();
        int current = pager.getCurrentItem();
        for (int i = 0; i < tabs.size(); i++) {
            View tab = tabs.get(i);
            boolean selected = i == current;
            ImageView icon = (ImageView) tab.findViewById(R.id.image_tab_icon);
            // Adapters that do not implement the provider keep the layout's icon, and only the
            // title colour changes. A null bitmap also leaves the current icon in place.
            if (adapter instanceof TabIconProvider) {
                TabIconProvider provider = (TabIconProvider) adapter;
                Bitmap bitmap = selected ? provider.getSelectedTabIcon(i) : provider.getNormalTabIcon(i);
                if (bitmap != null)
                    icon.setImageBitmap(bitmap);
            }
            ((TextView) tab.findViewById(R.id.text_tab_title)).setTextColor(selected ? selectedTextColor : textColor);
        }
    }

    /**
     * "" hides the badge, "." shows a dot, any other text shows that text. A negative index (the
     * tab is not present) is ignored.
     */
    public void setBadgeValue(int index, String value) {
        if (index < 0)
            return;
        // The value is stored even when its cell is not built yet, and buildTabs applies it later.
        badges.put(index, value);
        applyBadge(index, value);
    }

    private void applyBadge(int index, String value) {
        // Indices past the built cells are only stored. This also covers calls made before any
        // pager is set.
        if (index >= tabs.size())
            return;
        BadgeView badge = (BadgeView) tabs.get(index).findViewById(R.id.badge_tab);
        if (value == null || value.length() == 0) {
            badge.setVisibility(View.GONE);
        } else {
            // A dot value makes the badge visible with empty text. A null or empty value hides it.
            badge.setText(value.equals(".") ? "" : value);
            badge.setVisibility(View.VISIBLE);
        }
    }
}
