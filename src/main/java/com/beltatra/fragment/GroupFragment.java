/*
 * Fills a ListView with TeamInfo rows: refresh collects teams from ContactManager groups through
 * addTeams and hands the new list to GroupAdapter. Refreshes also follow team, company and
 * structure broadcasts and the service connecting. In select mode groupPicker holds the selection:
 * taps and the SelectAllTarget methods change it, and getView reads it back to mark rows. refresh
 * does nothing until onCreateView has created the adapter, so earlier calls are ignored.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.DiscussionsActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.api.ContactManager;
import com.beltatra.api.TeamManager;
import com.beltatra.message.ContactGroup;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamInfo;
import com.beltatra.service.CoreService;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemSingleLineTextView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * List of the user's teams (showTeams), of the discussion groups (the default), or of every
 * joined and open team (SHOW_ALL_GROUPS). A tap opens the team chat; in select mode it picks or
 * unpicks the team through groupPicker. SHOW_HEADER adds an entry row for the discussions
 * screen.
 */
public class GroupFragment extends BaseFragment implements SelectAllTarget {
    public static final String SHOW_HEADER = "SHOW_HEADER";
    public static final String SHOW_ALL_GROUPS = "SHOW_ALL_GROUPS";

    public boolean selectMode = false;
    public boolean showTeams = false;
    public boolean allowPickTeam = false;
    public UserPickerActivity.TeamSelectListener groupPicker;

    private boolean showHeader = false;
    private boolean showAllGroups = false;
    private ListView listView;
    private BlankStatusActionView statusView;
    private GroupAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        listView = (ListView) view.findViewById(R.id.list_view_groups);
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setActionButtonVisible(false);
        statusView.setStatusText(getString(R.string.not_exists_any_group));
        statusView.setVisibility(View.GONE);
        if (getArguments() != null) {
            showHeader = getArguments().getBoolean(SHOW_HEADER, false);
            showAllGroups = getArguments().getBoolean(SHOW_ALL_GROUPS, false);
            // showAllGroups turns showTeams on because refresh reads openTeams only inside the
            // showTeams branch; without this the flag would have no effect.
            if (showAllGroups)
                showTeams = true;
        }
        // The header goes in before setAdapter below, which older Android releases require for
        // addHeaderView.
        if (showHeader) {
            ListItemSingleLineTextView discussionsItem = new ListItemSingleLineTextView(getActivity());
            discussionsItem.getIconImage().setImageResource(R.drawable.ic_discussion_group);
            discussionsItem.getTextView().setText(getString(R.string.discussion_group));
            discussionsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscussionsActivity.start(getActivity());
                }
            });
            listView.addHeaderView(discussionsItem);
        }
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // This first refresh is the earliest that does any work, since adapter was null until the
        // line above.
        refresh();
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions include the header row. With the header shown, position 0 gives index -1
            // and is ignored, and position 1 maps to team 0.
            int index = position - listView.getHeaderViewsCount();
            if (index < 0 || index >= adapter.getCount())
                return;
            TeamInfo team = adapter.getItem(index);
            if (selectMode) {
                // Taps in select mode do nothing unless team picking is allowed.
                // notifyDataSetChanged makes getView redraw the chosen marks.
                if (groupPicker != null && allowPickTeam) {
                    if (groupPicker.isSelected(team))
                        groupPicker.onUnselect(team);
                    else
                        groupPicker.onSelect(team);
                    adapter.notifyDataSetChanged();
                }
            } else {
                ChatActivity.startChat(getActivity(), team);
            }
        }
    };

    /**
     * Reloads the teams from the contact manager and redraws the list.
     */
    public final void refresh() {
        if (adapter == null)
            return;
        List<TeamInfo> teams = new ArrayList<TeamInfo>();
        ContactManager contacts = ContactManager.getInstance();
        if (showTeams) {
            addTeams(teams, contacts.getJoinedTeams());
            if (showAllGroups)
                addTeams(teams, contacts.openTeams);
        } else {
            addTeams(teams, contacts.getUngroupedTeams());
        }
        // The adapter's list is replaced, not edited, so the adapter and the select-all methods
        // always work on the latest result.
        adapter.teams = teams;
        adapter.notifyDataSetChanged();
        // The empty status appears only when no team is listed and there is no header. With a
        // header, the discussions row stays as the only content.
        statusView.setVisibility(teams.size() == 0 && !showHeader ? View.VISIBLE : View.GONE);
    }

    private static void addTeams(List<TeamInfo> teams, ContactGroup group) {
        if (group == null)
            return;
        // Ids whose lookup returns null, disabled teams and teams already in the list are skipped.
        // This keeps a team that is both joined and open from showing twice.
        for (Long teamId : group.getTeams()) {
            TeamInfo team = TeamManager.getTeam(teamId, false);
            if (team != null && team.getType() != TeamInfo.TeamType.DISABLE && !teams.contains(team))
                teams.add(team);
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getTeamReadyAction());
        filter.addAction(EventNames.getCompanyReadyAction());
        filter.addAction(EventNames.getStructureReadyAction());
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts only schedule a refresh. refreshData checks getActivity first, so a refresh
        // due after the fragment is detached is skipped.
        scheduleRefresh();
    }

    @Override
    protected void refreshData() {
        if (getActivity() != null)
            refresh();
    }

    @Override
    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        super.onServiceConnected(serviceBinder);
        refresh();
    }

    /**
     * Selects every listed team, stopping at the first one the picker refuses.
     */
    @Override
    public final void selectAll() {
        if (groupPicker != null && adapter != null && allowPickTeam) {
            for (TeamInfo team : adapter.teams) {
                // A false return from onSelect means the picker refused. For example, if the third
                // of five teams is refused, the fourth and fifth are not tried.
                if (!groupPicker.isSelected(team) && !groupPicker.onSelect(team))
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void deselectAll() {
        if (groupPicker != null && adapter != null) {
            for (TeamInfo team : adapter.teams) {
                groupPicker.onUnselect(team);
                // The loop stops once the toolbar's shared selection is empty, so the remaining
                // teams are not visited.
                if (UserPickerToolbar.getObjects().size() == 0)
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAllSelected() {
        // An empty list counts as not all selected, so the select-all box stays unchecked when
        // nothing is listed.
        if (groupPicker == null || adapter == null || adapter.teams.size() == 0)
            return false;
        for (TeamInfo team : adapter.teams) {
            if (!groupPicker.isSelected(team))
                return false;
        }
        return true;
    }

    @Override
    public final boolean canSelectAll() {
        return allowPickTeam && adapter != null && adapter.teams.size() > 0;
    }

    private final class GroupAdapter extends BaseAdapter {
        List<TeamInfo> teams = new ArrayList<TeamInfo>();

        @Override
        public int getCount() {
            return teams.size();
        }

        @Override
        public TeamInfo getItem(int position) {
            return teams.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are team ids rather than positions.
            return teams.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a ListItemView. Any other view is replaced
            // with a new row.
            ListItemView itemView = convertView instanceof ListItemView ? (ListItemView) convertView
                    : new ListItemView(getActivity());
            TeamInfo team = teams.get(position);
            itemView.setTeam(team);
            // Choice marks are set only in select mode with a picker; otherwise rows show just the
            // team.
            if (selectMode && groupPicker != null)
                itemView.setChoose(groupPicker.isSelected(team));
            return itemView;
        }
    }
}
