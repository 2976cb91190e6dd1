/*
 * Shows the static inputTypes list as pages of icon-and-label grids in a ViewPager, with a
 * PagePoints indicator kept in step with the current page. onCreateView cuts the list into pages
 * of GRID_COL × GRID_ROW items with getPageItems, builds one GridView and GridAdapter per page,
 * and hands the grids to ViewPagerAdapter. A tapped cell's InputType goes to itemClickListener.
 * Tapping an indicator point moves the pager, and a page change moves the indicator. inputTypes is
 * read only in onCreateView, so it must be filled before the view is created; when it is null the
 * pager gets no adapter and the indicator is left as the layout defines it.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

public class MoreInputTypeFragment
        extends Fragment
        implements AdapterView.OnItemClickListener {
    /**
     * GRID_COL × GRID_ROW = 8 cells per page; this product drives both the page count and the
     * slice bounds in getPageItems.
     */
    private static final int GRID_COL = 4;
    private static final int GRID_ROW = 2;
    /**
     * Cell size in dp, converted once to pixels into gridCellSize in onCreateView.
     */
    private static final int GRID_SIZE_DP = 80;
    /**
     * Static, so every instance of the fragment shares this list; the fragment only reads it.
     */
    static ArrayList<InputType> inputTypes;
    ViewPager viewPager;
    PagePoints pagePoints;
    int currentPage = 0;
    /**
     * Receives the tapped InputType; while it is null, taps do nothing.
     */
    OnInputTypeSelectedListener itemClickListener;
    /**
     * Parallel lists in page order: entry i of gridViews shows entry i of gridAdapters, and
     * gridViews is the same list the pager adapter reads pages from.
     */
    private ArrayList<View> gridViews;
    private ArrayList<GridAdapter> gridAdapters;
    /**
     * Pixel equivalent of GRID_SIZE_DP for the current display.
     */
    private int gridCellSize;

    public MoreInputTypeFragment() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The clicked grid's adapter holds only that page's slice, so position indexes the slice,
        // not the whole inputTypes list; the size check keeps the lookup inside it.
        if (this.itemClickListener != null && position < ((GridAdapter)adapter.getAdapter()).items.size())
            this.itemClickListener.onItemSelected((InputType)((GridAdapter)adapter.getAdapter()).getItem(position));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_more_input_type, container, false);
        this.viewPager = (ViewPager)rootView.findViewById(R.id.more_input_type_pager);
        this.pagePoints = (PagePoints)rootView.findViewById(R.id.more_input_type_points);
        
        if (inputTypes != null) {
            // The dp-to-pixel conversion depends on the display density, so it runs once the
            // fragment has an activity.
            this.gridCellSize = DisplayUtils.dipToPx(getActivity().getBaseContext(), (float) GRID_SIZE_DP);
            int pageCount;
            // Ceiling division: 10 types give 10 / 8 = 1 with remainder 2, so 2 pages; 16 types
            // give exactly 2 pages; an empty list gives 0 pages.
            if (inputTypes.size() % (GRID_ROW * GRID_COL) == 0) {
                pageCount = inputTypes.size() / (GRID_ROW * GRID_COL);
            } else {
                pageCount = inputTypes.size() / (GRID_ROW * GRID_COL) + 1;
            }

            this.gridViews = new ArrayList<View>();
            this.gridAdapters = new ArrayList<GridAdapter>();
            for (int i = 0; i < pageCount; ++i) {
                // Each page gets its own grid and adapter over items [i*8, i*8+8); the fragment
                // itself is the click listener for every grid.
                GridView gridView = new GridView(this.getActivity().getBaseContext());
                GridAdapter gridAdapter = new GridAdapter(
                        this.getActivity().getBaseContext(), MoreInputTypeFragment.getPageItems(i));
                gridView.setAdapter(gridAdapter);
                this.gridAdapters.add(gridAdapter);
                gridView.setOnItemClickListener(this);
                gridView.setNumColumns(GRID_COL);
                gridView.setHorizontalSpacing(0);
                // Columns stretch to share the pager's width equally, with no horizontal gap.
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                gridView.setGravity(Gravity.CENTER);
                this.gridViews.add(gridView);
            }
            ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(this.gridViews);
            // With a single page the indicator is hidden but, being INVISIBLE rather than GONE,
            // still keeps its space in the layout.
            if (pageCount == 1) {
                this.pagePoints.setVisibility(View.INVISIBLE);
            } else {
                this.pagePoints.setVisibility(View.VISIBLE);
                this.pagePoints.setPageCount(pageCount);
                this.pagePoints.setPageIndex(0);
                // Tapping an indicator point jumps the pager to that page; onPageSelected then
                // moves the indicator to match.
                this.pagePoints.setOnPointClick(new PagePoints.OnPointClickListener(){

                    @Override
                    public final void onPointClick(int index) {
                        MoreInputTypeFragment.this.viewPager.setCurrentItem(index);
                    }
                });
            }
            this.viewPager.setAdapter(pagerAdapter);
            // Only onPageSelected is used, to keep the indicator on the selected page; scroll
            // progress and scroll state are ignored.
            this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public final void onPageSelected(int position) {
                    MoreInputTypeFragment.this.pagePoints.setPageIndex(position);
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                }
            });
        }
        return rootView;
    }

    /**
     * Copies items from index page*8 up to, but not including, (page+1)*8, stopping early at the
     * list end. Example with 10 items: page 0 gets indices 0–7, page 1 gets 8 and 9, page 2 gets
     * an empty list.
     */
    private static ArrayList<InputType> getPageItems(int page) {
        ArrayList<InputType> pageItems = new ArrayList<InputType>();
        int i = page * (GRID_COL * GRID_ROW);
        while (i < inputTypes.size() && i < (page + 1) * (GRID_COL * GRID_ROW)) {
            pageItems.add(inputTypes.get(i));
            ++i;
        }
        return pageItems;
    }

    public static interface OnInputTypeSelectedListener {
        public void onItemSelected(InputType inputType);
    }

    /**
     * icon and label are what a grid cell shows; value is the public part a listener reads from
     * the selected entry.
     */
    public static final class InputType {
        Drawable icon;
        String label;
        public String value;
    }

    /**
     * Caches a cell's two child views in the cell's tag, so a recycled cell is rebound without
     * searching its view tree again.
     */
    public final class GridItemHolder {
        ImageView icon;
        TextView label;

        public GridItemHolder() {
        }
    }

    /**
     * Serves one page's slice of input types; getItemId is simply the position within that slice.
     */
    public final class GridAdapter
            extends BaseAdapter {
        private Context context;
        private ArrayList<InputType> items;
        LayoutInflater inflater;

        public GridAdapter(Context context, ArrayList<InputType> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(this.context);
        }

        public final int getCount() {
            return this.items.size();
        }

        public final Object getItem(int position) {
            return this.items.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View view, ViewGroup parent) {
            View convertView = view;
            GridItemHolder gridHolder;
            // A new cell is inflated and tagged only when no recycled view is passed in; in both
            // cases the holder is then read back from the tag and rebound to this position.
            if (view == null) {
                gridHolder = new GridItemHolder();
                convertView = this.inflater.inflate(R.layout.grid_list_input_type, null);
                gridHolder.icon = (ImageView)convertView.findViewById(R.id.image_action);
                gridHolder.label = (TextView)convertView.findViewById(R.id.text_action);
                convertView.setTag(gridHolder);
            }
            InputType inputType = (InputType)this.getItem(position);
            gridHolder = (GridItemHolder)convertView.getTag();
            gridHolder.icon.setImageDrawable(inputType.icon);
            gridHolder.label.setText(inputType.label);
            return convertView;
        }

    }

    /**
     * Serves prebuilt page views: instantiateItem adds the view at position to the container and
     * returns that same view as the page key, which is why isViewFromObject compares identity, and
     * destroyItem removes it again. Pages are never rebuilt, so a page scrolled out and back is
     * the same GridView.
     */
    public class ViewPagerAdapter
            extends PagerAdapter {
        private List<View> pages;

        public ViewPagerAdapter(ArrayList<View> views) {
            this.pages = views;
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // PagerAdapter's default answer is POSITION_UNCHANGED, so pages keep their places
            // after a data-set change.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(this.pages.get(position));
            return this.pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(this.pages.get(position));
        }
    }

}
