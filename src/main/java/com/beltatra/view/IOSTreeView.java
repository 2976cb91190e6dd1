/*
 * Keeps a header view that is not a list child. onMeasure sizes it. onLayout and each onScroll
 * call configureHeaderView, which asks the adapter for the state of the first visible row and
 * places the header. dispatchDraw then paints the header over the rows. onTouchEvent claims any
 * gesture that starts inside the visible header. The pinned header only works when the adapter
 * passed to setAdapter also implements HeaderAdapter; otherwise the list acts as a plain
 * ExpandableListView.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list whose current group header stays pinned at the top while its children
 * scroll; the next group's header pushes it up. The adapter decides the header state.
 */
public class IOSTreeView extends ExpandableListView implements AbsListView.OnScrollListener {

    public interface HeaderAdapter {
        /** 0: no pinned header, 1: pinned header fully shown, 2: pinned header pushed up. */
        int TREE_HEADER_GONE = 0;
        int TREE_HEADER_VISIBLE = 1;
        int TREE_HEADER_PUSHED_UP = 2;

        int getTreeHeaderState(int groupPosition, int childPosition);

        /**
         * alpha runs from 0 to 255. configureHeaderView passes 255 except while the header is
         * being pushed up.
         */
        void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

        void onHeadViewClick(int groupPosition, int status);

        int getHeadViewClickStatus(int groupPosition);

        void onNeedRefreshData();
    }

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private HeaderAdapter headerAdapter;

    public IOSTreeView(Context context) {
        this(context, null);
    }

    public IOSTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list listens to its own scrolling. A later setOnScrollListener by a caller would
        // replace this listener, and the header would stop following the scroll.
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        if (view != null) {
            // AbsListView params make the header match the list's width and wrap its content
            // height when measureChild runs.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The check runs on every setAdapter, so swapping in an adapter without HeaderAdapter
        // turns the pinned header off.
        headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs, so the header is as wide as the list.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Placed at the top edge first, then moved by configureHeaderView to match the current
            // scroll position.
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Places and fills the pinned header for the row at the given flat list position.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || headerAdapter == null || getExpandableListAdapter() == null
                || getExpandableListAdapter().getGroupCount() == 0) {
            headerVisible = false;
            return;
        }
        // The flat position counts group and child rows together. Unpacking it gives the group and
        // the child index, and the child index is -1 on a group row.
        long packed = getExpandableListPosition(position);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        int childPosition = ExpandableListView.getPackedPositionChild(packed);
        // A position that maps to no group or child row is passed to the adapter as group -1.
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL)
            groupPosition = -1;
        int state = headerAdapter.getTreeHeaderState(groupPosition, childPosition);
        switch (state) {
            case HeaderAdapter.TREE_HEADER_GONE:
                headerVisible = false;
                break;
            case HeaderAdapter.TREE_HEADER_VISIBLE:
                headerAdapter.configureTreeHeader(headerView, groupPosition, childPosition, 255);
                // Lays the header out again only when its position changed, which avoids a layout
                // pass on every scroll event.
                if (headerView.getTop() != 0)
                    headerView.layout(0, 0, headerWidth, headerHeight);
                headerVisible = true;
                break;
            case HeaderAdapter.TREE_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                // The bottom of the first visible row is where the next group's row begins. With
                // no rows, the header counts as fully shown.
                int bottom = firstView == null ? headerHeight : firstView.getBottom();
                int y;
                int alpha;
                // Worked case: a 60 px header with the first row's bottom at 45 px gives y = -15,
                // so the header sits 15 px above the top, and alpha = 255 * 45 / 60 = 191.
                // Math.max keeps a zero-height header from dividing by zero.
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = 255 * (headerHeight + y) / Math.max(headerHeight, 1);
                } else {
                    y = 0;
                    alpha = 255;
                }
                headerAdapter.configureTreeHeader(headerView, groupPosition, childPosition, alpha);
                if (headerView.getTop() != y)
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                headerVisible = true;
                break;
            }
            default:
                headerVisible = false;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // Drawn after the rows, so it covers the row beneath it.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private boolean headerTouched;

    /**
     * A tap on the pinned header toggles its group; touches that start on the header do not
     * reach the row below it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // The decision is made once, on ACTION_DOWN, and kept for the whole gesture. A drag
            // that starts on the header never reaches the list, even after it leaves the header.
            headerTouched = headerVisible && headerView != null
                    && ev.getY() >= headerView.getTop() && ev.getY() <= headerView.getBottom();
        }
        if (!headerTouched)
            return super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP) {
            headerTouched = false;
            // The group comes from the first visible row, the same row configureHeaderView used to
            // fill the header.
            long packed = getExpandableListPosition(getFirstVisiblePosition());
            int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
            if (groupPosition >= 0 && headerAdapter != null) {
                // The adapter is told first, with the status it reports for the group, and only
                // then is the group toggled.
                headerAdapter.onHeadViewClick(groupPosition, headerAdapter.getHeadViewClickStatus(groupPosition));
                if (isGroupExpanded(groupPosition))
                    collapseGroup(groupPosition);
                else
                    expandGroup(groupPosition);
                // Selecting the group moves the list so that group's row is shown at the top.
                setSelectedGroup(groupPosition);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            headerTouched = false;
        }
        // Each event of a gesture that started on the header is consumed here.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }
}
