/*
 * onCreate reads the team id and the two mode flags, then refreshView rebuilds members from the
 * team that TeamManager returns for that id, and MemberAdapter draws those rows. A member fetch is
 * requested at start, and the team and member ready broadcasts added in configureFilter schedule a
 * delayed call to refreshView so the list follows updates. Outside pick mode the ListView is
 * hidden and an IndexesUsersFragment for the team fills the container instead. The team is looked
 * up by id on each use rather than held in a field.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.api.ContactManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.view.CircleImageView;

import java.util.ArrayList;

import vos.hs.R;

/**
 * All members of a team. A tap opens the member's profile, or, when started to pick one (the chat
 * input's @ mention), returns the member's id as "userAtId".
 */
public class TeamMemberActivity extends BaseFragmentActivity {
    private static final String EXTRA_TEAM_ID = "teamMemberTeamId";
    private static final String EXTRA_PICK_ALL = "teamMemberPickAll";
    private static final String EXTRA_PICK_MODE = "teamMemberPickMode";
    /**
     * The result key under which the picked member's id is returned.
     */
    public static final String RESULT_USER_ID = "userAtId";

    private PublicTitleFragment titleFragment;
    private long teamId;
    private boolean pickAll;
    private boolean pickMode;
    /**
     * Cleared and refilled by refreshView. The adapter reads it directly, so each refill is
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<User> members = new ArrayList<User>();
    private MemberAdapter adapter;
    private IndexesUsersFragment membersFragment;

    public static void open(Context context, TeamInfo team, boolean pickAll, boolean pickMode, int requestCode) {
        start(context, team, pickAll, pickMode, requestCode);
    }

    /**
     * A result is requested only when pickMode is set and the context is an Activity. Otherwise
     * the screen starts normally, requestCode is unused and no result comes back.
     */
    public static void start(Context context, TeamInfo team, boolean pickAll, boolean pickMode, int requestCode) {
        Intent intent = buildIntent(context, team, pickAll, pickMode);
        if (pickMode && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Always starts for a result, whatever pickMode is.
     */
    public static void startForResult(Activity activity, TeamInfo team, boolean pickAll, boolean pickMode, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, team, pickAll, pickMode), requestCode);
    }

    private static Intent buildIntent(Context context, TeamInfo team, boolean pickAll, boolean pickMode) {
        Intent intent = new Intent(context, TeamMemberActivity.class);
        // A null team sends id 0. If no team is found for the id, refreshView shows the not-exists
        // title with an empty list.
        intent.putExtra(EXTRA_TEAM_ID, team != null ? team.getId() : 0L);
        intent.putExtra(EXTRA_PICK_ALL, pickAll);
        intent.putExtra(EXTRA_PICK_MODE, pickMode);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_member);
        // A missing extra gives id 0, which is handled the same way as a null team.
        teamId = getIntent().getLongExtra(EXTRA_TEAM_ID, 0);
        pickAll = getIntent().getBooleanExtra(EXTRA_PICK_ALL, false);
        pickMode = getIntent().getBooleanExtra(EXTRA_PICK_MODE, false);

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        // Only back does anything; the other title actions are ignored here.
        titleFragment.clickListener = new PublicTitleFragment.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                finish();
            }

            @Override
            public void onCloseClick() {
            }

            @Override
            public void onActionClick() {
            }

            @Override
            public void onSlidingMenuClick() {
            }

            @Override
            public void onMoreClick() {
            }

            @Override
            public void onSearchClick() {
            }
        };

        ListView listView = (ListView) findViewById(R.id.list_view_members);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With pickAll in pick mode, position 0 is the @ all entry, so its id is returned
                // exactly like a member's.
                User user = members.get(position);
                if (pickMode) {
                    Intent data = new Intent();
                    data.putExtra(RESULT_USER_ID, user.id);
                    // The caller reads the id under RESULT_USER_ID from the RESULT_OK data.
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Outside pick mode the profile is opened together with the current team.
                    ObjectInfoActivity.openUserInfoForTeam(TeamMemberActivity.this, user, getTeam());
                }
            }
        });

        TeamInfo team = getTeam();
        if (team != null) {
            // Only the team cached now is drawn below; the ready broadcasts later trigger the
            // rebuild.
            IMClientApplication.getTeamManager().fetchMembers(team, false);
            // Outside the picker the team's contact list shows them; its long press manages a member.
            if (!pickMode) {
                membersFragment = new IndexesUsersFragment();
                membersFragment.teamMode = true;
                membersFragment.team = team;
                // The hidden list is still filled by refreshView, but only the fragment is
                // visible.
                listView.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, membersFragment).commit();
            }
        }
        // Runs even when the team is missing, so the not-exists title is set.
        refreshView();
    }

    @Override
    public void onServiceConnected() {
        // membersFragment is null in pick mode or when the team was not found, so the service is
        // passed on only when the fragment exists.
        if (membersFragment != null) {
            membersFragment.onServiceConnected(coreService);
        }
    }

    private TeamInfo getTeam() {
        return TeamManager.getTeam(teamId, false);
    }

    /**
     * Rebuilds members from the team's member ids, skipping ids with no known user. It sets the
     * title to the team's member count and redraws.
     */
    final void refreshView() {
        members.clear();
        TeamInfo team = getTeam();
        if (team == null) {
            titleFragment.setTitle(getString(R.string.chat_not_exists));
            adapter.notifyDataSetChanged();
            return;
        }
        // The @ all entry comes first when the picker offers it.
        if (pickMode && pickAll) {
            User all = OnlineUserManager.getContactById(Long.valueOf(ContactManager.ID_EXTRA), true, true);
            if (all != null) {
                members.add(all);
            }
        }
        for (Long id : team.getMemberList()) {
            // The picker leaves out the user picking.
            if (pickMode && id.longValue() == IMClientApplication.getLoginInformation().userId) {
                continue;
            }
            User user = OnlineUserManager.getContactById(id, false, true);
            if (user != null) {
                members.add(user);
            }
        }
        // The count is the size of the full member list, so it can exceed the rows shown. Five ids
        // with one unknown user give the title 5 but four rows.
        titleFragment.setTitle(getString(R.string.team_members_title, team.getMemberList().size()));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDelayedAction() {
        refreshView();
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // The refresh is scheduled rather than run at once, and it happens in onDelayedAction.
        scheduleDefaultDelay();
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        // Member and team ready events are the only broadcasts this screen reacts to.
        filter.addAction(EventNames.getTeamMemberReadyAction());
        filter.addAction(EventNames.getTeamReadyAction());
    }

    private final class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no view to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_chat_member, parent, false);
            }
            User user = members.get(position);
            TeamInfo team = getTeam();
            // A team remark stored for the user's id replaces the display name. For example, a
            // remark present for id 9 is shown instead of that user's own name.
            String name = team != null && team.getRemarks() != null && team.getRemarks().containsKey(user.id)
                    ? team.getRemarks().get(user.id) : user.getDisplayName();
            ((TextView) convertView.findViewById(R.id.text_view_name)).setText(name);
            ((CircleImageView) convertView.findViewById(R.id.image_view_head)).setUserImage(user);
            return convertView;
        }
    }
}
