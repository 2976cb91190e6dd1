/*
 * Shows a team's members as a grid of avatars, capped at maxLines rows, with a "more" tile when
 * there are too many. setTeam stores the team and optional member ids. Its first call creates
 * MemberAdapter, whose constructor builds the items, and later calls rebuild through
 * notifyDataSetChanged. refreshItems works out column count and width from the display width,
 * gathers ids up to the limit from the member list and the user groups, turns them into tiles, and
 * sizes the grid to the row count. A tap reaches OnMemberClickListener only if the tile barely
 * moved between press and click.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

public class ListTeamMemberView extends LinearLayout {

    /**
     * When this is null, refreshItems returns at once and the grid keeps its previous tiles.
     */
    private TeamInfo team;
    /**
     * These are the ids to show. If the list is null when refreshItems runs, it is built from the
     * team and kept, so later refreshes reuse it until setTeam replaces it.
     */
    private List<Long> memberIds;

    private GridView gridView;

    /**
     * This is the maximum number of tile rows. A new value only applies at the next refresh.
     */
    private int maxLines = 3;

    public interface OnMemberClickListener {
        /**
         * user is null for the "more" tile.
         */
        void onMemberClick(boolean isAddMember, boolean isMoreMember, User user);
    }

    public OnMemberClickListener getOnMemberClickListener() {
        return memberClickListener;
    }

    public void setOnMemberClickListener(OnMemberClickListener memberClickListener) {
        this.memberClickListener = memberClickListener;
    }

    private OnMemberClickListener memberClickListener;

    /**
     * Holds the column count and column width that refreshItems computes.
     */
    final class GridLayoutInfo {
        public int columnWidth = 0;
        public int columnCount = 0;
    }

    /**
     * Describes one grid tile: a member, an add button or a "more" button.
     */
    private final class MemberItem {
        User user;
        boolean isAddButton;
        boolean isMoreButton;
    }

    /**
     * This interface passes a tapped grid position from the adapter to the outer view, which maps
     * it back to a tile.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public final class MemberAdapter extends BaseAdapter {

        private List<MemberItem> items = new ArrayList<MemberItem>();

        LayoutInflater inflater;
        OnItemClickListener itemClickListener;

        public MemberAdapter() {
            inflater = LayoutInflater.from(getContext());
            // Items are built at construction, so the first setTeam does not need a notify.
            refreshItems();
        }

        private void refreshItems() {
            if (team == null) {
                return;
            }
            getContext().getApplicationContext();
            // The cast requires the view's context to be an Activity. The width is the screen
            // width in pixels.
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            int columnWidth = getResources().getDimensionPixelOffset(R.dimen.team_member_list_width);
            GridLayoutInfo gridLayoutInfo = new GridLayoutInfo();
            // Fits whole columns into the display. A leftover of at least half a column widens the
            // columns. Example: width 1080, column 240: leftover 120 gives 4 columns of
            // 240+30=270. A smaller leftover adds one column and narrows them all. Example: width
            // 1080, column 200: leftover 80 gives 6 columns of 200-20=180.
            int remainWidth = displayWidth % columnWidth;
            int columnCount = 0, columnWidthDp = columnWidth;
            if (remainWidth == 0) {
                // With an exact fit, for example width 1080 and column 270, the result is 4
                // columns at the base width.
                columnCount = displayWidth / columnWidth;
            } else {
                if (remainWidth >= columnWidth / 2) {
                    columnCount = displayWidth / columnWidth;
                    int averageWidth = remainWidth / columnCount;
                    columnWidthDp = columnWidth + averageWidth;
                } else {
                    columnCount = displayWidth / columnWidth + 1;
                    int averageWidth = (columnWidth - remainWidth) / columnCount;
                    columnWidthDp = columnWidth - averageWidth;
                }
            }
            gridLayoutInfo.columnCount = columnCount;
            int horizontalSpacing = 0, verticalSpacing = 0;
            // With spacing 0, the width stays columnWidthDp. Integer division applies if spacing
            // is ever non-zero.
            gridLayoutInfo.columnWidth = columnWidthDp - (columnCount + 1) * horizontalSpacing / columnCount;
            // Example: 3 lines and 4 columns allow 12 tiles.
            int maxCount = maxLines * gridLayoutInfo.columnCount;
            if (memberIds == null) {
                memberIds = new ArrayList<Long>(10);
                for (long id : team.getMemberList()) {

                    // The <= test lets the list reach maxCount + 1 ids, one more than fit, which
                    // is what later brings in the "more" tile.
                    if (memberIds.size() <= maxCount) {
                        memberIds.add(id);
                    }
                }
                // Groups are only searched when the member list fell short. Sub-groups are scanned
                // before the top group's own users.
                if (memberIds.size() < maxCount) {
                    UserGroup group = team.getUserGroup();
                    for (int i = 0; i < group.getGroups().size(); i++) {
                        collectUsers(group.getGroups().get(i), maxCount);
                    }
                    collectUsers(group, maxCount);
                }
            }
            if (memberIds != null && memberIds.size() > 0) {
                items.clear();

                // Trims a copy, keeping one id past maxCount so the 'more' tile can be shown.
                List<Long> ids = new ArrayList<Long>(memberIds);
                while (ids.size() > maxCount + 1) {
                    ids.remove(ids.size() - 1);
                }
                // The loop adds member tiles until maxCount is reached, leaving any extra id
                // uncounted.
                for (int i = 0; i < ids.size(); i++) {
                    MemberItem item = new MemberItem();
                    item.isAddButton = false;
                    IMClientApplication.getOnlineUserManager();
                    // The two flags passed to getContactById differ from the ones collectUsers
                    // uses.
                    item.user = OnlineUserManager.getContactById(ids.get(i), true, true);
                    items.add(item);
                    if (items.size() >= maxCount) {
                        break;
                    }
                }
                // More ids than tiles means some ids were cut, so the last member tile becomes
                // "more" and the total stays at maxCount. Example: 13 ids with maxCount 12 give 11
                // members plus "more".
                if (ids.size() > items.size()) {
                    if (items.size() > 0) {
                        items.remove(items.size() - 1);
                    }
                    MemberItem item = new MemberItem();
                    item.isMoreButton = true;
                    items.add(item);
                }
            }
            // This is ceiling division: 9 tiles in 4 columns give 3 rows. One row is kept even
            // with no tiles.
            int rows = items.size() % gridLayoutInfo.columnCount == 0 ? items.size() / gridLayoutInfo.columnCount : items.size() / gridLayoutInfo.columnCount + 1;
            if (rows == 0) {
                rows += 1;
            }
            // The grid takes the full display width and a height of rows times the item height
            // dimension, plus 4 dp per row.
            gridView.setLayoutParams(new LinearLayout.LayoutParams(
                    displayWidth,
                    (getResources().getDimensionPixelOffset(R.dimen.team_member_list_height)*rows+
                    DisplayUtils.dip2px(getContext().getApplicationContext(), 4.0f)*rows)));
            gridView.setNumColumns(gridLayoutInfo.columnCount);
            gridView.setGravity(Gravity.CENTER);
            gridView.setHorizontalSpacing(horizontalSpacing);
            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        /**
         * Adds the group's known users that are not already listed. The size check runs once
         * before the loop, so one group can push the list past maxCount, and the trim in
         * refreshItems cuts the excess. Each user that is missing or has an empty name triggers a
         * member fetch for the team and is skipped this time.
         */
        private void collectUsers(UserGroup group, int maxCount) {
            if (memberIds.size() <= maxCount) {
                for (int i = 0; i < group.getUsers().size(); i++) {
                    IMClientApplication.getOnlineUserManager();
                    User user = OnlineUserManager.getContactById(group.getUsers().get(i), false, true);
                    if (user == null || user.getName().length() == 0) {
                        IMClientApplication.getTeamManager().fetchMembers(team, true);
                    } else {
                        if (!memberIds.contains(user.id)) {
                            memberIds.add(user.id);
                        }
                    }
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            refreshItems();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Records the tile's left edge on press and returns false, so the click still fires.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger2.logInfo("onTouch", event.toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    holder.touchX = v.getLeft();
                }
                return false;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // A click counts only if the tile's left edge moved less than 2 dp since the
                // press.
                if (Math.abs(v.getLeft() - holder.touchX) < DisplayUtils.dip2px(getContext().getApplicationContext(), 2.0f)) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.position);
                    }
                }
            }
        };

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled views already carry their holder and listeners, so only new views are
            // inflated and wired.
            if (view == null) {
                view = inflater.inflate(R.layout.list_chat_member, null);

                ViewHolder holder = new ViewHolder();
                holder.avatar = (CircleImageView) view.findViewById(R.id.image_view_head);
                holder.nameView = (TextView) view.findViewById(R.id.text_view_name);
                holder.avatar.setShowCircle(true);

                view.setTag(holder);
                view.setOnTouchListener(touchListener);
                view.setOnClickListener(clickListener);
            }

            MemberItem item = (MemberItem) getItem(i);
            ViewHolder holder = (ViewHolder) view.getTag();
            // The position is refreshed on every bind because recycled views move between
            // positions. The click listener reads it from here.
            holder.position = i;

            if (item.isAddButton) {
                holder.avatar.setShowCircleBySelf(true);
                holder.avatar.setCurrentUrl("add_new_member");
                //默认头像
                holder.avatar.setImageResource(R.drawable.add_new_member);
                //设置名字
                holder.nameView.setText(getContext().getString(R.string.add_chat_member));
            } else if (item.isMoreButton) {
                holder.avatar.setShowCircleBySelf(true);
                holder.avatar.setCurrentUrl("more_members");
                //默认头像
                holder.avatar.setImageResource(R.drawable.more_members);
                //设置名字
                holder.nameView.setText(getContext().getString(R.string.more_members));
            } else {
                holder.avatar.setShowCircleBySelf(false);
                holder.avatar.setUserImage(item.user);
                // A team remark for this member takes the place of the display name.
                if(team!=null && team.getRemarks() != null && team.getRemarks().containsKey(item.user.id)){
                    holder.nameView.setText(team.getRemarks().get(item.user.id));
                }else{
                    holder.nameView.setText(item.user.getDisplayName());
                }
            }
            return view;
        }
    }

    /**
     * Maps a tapped position back to its tile and passes the tile's kind and user on.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(int position) {
            MemberItem item = (MemberItem) memberAdapter.getItem(position);
            if (memberClickListener != null) {
                memberClickListener.onMemberClick(item.isAddButton, item.isMoreButton, item.user);
            }
        }
    };

    private MemberAdapter memberAdapter;

    /**
     * touchX holds the tile's left edge at press time. position is the index it is bound to.
     */
    private final class ViewHolder {
        CircleImageView avatar;
        TextView nameView;
        int touchX;
        int position;
    }

    public ListTeamMemberView(Context context) {
        this(context, null);
    }

    public ListTeamMemberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public ListTeamMemberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_team_member_view, this, true);

        gridView = (GridView) findViewById(R.id.grid_view_team_member);
    }

    public TeamInfo getTeam() {
        return team;
    }

    /**
     * Passing null ids makes the next refresh build them from the team.
     */
    public void setTeam(TeamInfo team, List<Long> memberIds) {
        this.team = team;
        this.memberIds = memberIds;
        if (memberAdapter == null) {
            memberAdapter = new MemberAdapter();
            gridView.setAdapter(memberAdapter);
            // The click handler is attached after the adapter is set. Clicks can only come later,
            // so none are lost.
            memberAdapter.itemClickListener = itemClickListener;
        } else {
            memberAdapter.notifyDataSetChanged();
        }
    }
}
