/*
 * Builds a one-level list from the department tree in ContactManager. Each refresh walks the
 * stored path of department ids down from the root, rebuilds the adapter's items (sub-departments
 * as UserGroup first, then member ids as Long), and updates the path row and empty view. Refreshes
 * happen at view creation, on structure, company and status broadcasts through scheduleRefresh,
 * and on service connection. In select mode, taps and the select-all methods act on the member ids
 * listed at the current level through userPicker. userPicker and the public flags are set by the
 * creating code.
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
import android.widget.TextView;

import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.api.ContactManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.EventNames;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.service.CoreService;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * Organisation structure, walked one level at a time: the sub-departments of the current
 * department (a tap opens one), then its members (a tap opens the profile, or picks the user in
 * select mode). The path row at the top goes back up one level. The root is the user's own
 * company (ARGUMENT_ONLY_SHOW_MY_COMPANY, the default) or every structure, optionally starting at
 * the department ARGUMENT_TOP_GROUP. As the contacts tab (addressBookRows) it shows, above the
 * organisation, the address book's rows to the friends, teams and subscriptions lists.
 */
public class StructureFragment extends BaseFragment implements SelectAllTarget {
    /**
     * Read in onCreateView. When it is false, the root becomes allStructures instead of the user's
     * own teams.
     */
    public static final String ARGUMENT_ONLY_SHOW_MY_COMPANY = "ARGUMENT_ONLY_SHOW_MY_COMPANY";
    /**
     * A department id, where 0 means no top department. An id that cannot be found leaves the root
     * unchanged.
     */
    public static final String ARGUMENT_TOP_GROUP = "ARGUMENT_TOP_GROUP";

    /**
     * In select mode, a member tap toggles selection instead of opening the profile. It does
     * nothing while userPicker is null.
     */
    public boolean selectMode = false;
    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    public boolean addressBookRows = false;
    public UserPickerActivity.UserPicker userPicker;

    private boolean onlyShowMyCompany = true;
    private long topGroupId = 0;
    /**
     * Ids of the departments opened from the root, the last one shown.
     */
    private ArrayList<Long> path = new ArrayList<Long>();
    private ListView listView;
    private TextView pathText;
    private BlankStatusActionView statusView;
    private StructureAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_structure, container, false);
        // The arguments are read again on every view creation, so they override the defaults above
        // each time.
        if (getArguments() != null) {
            onlyShowMyCompany = getArguments().getBoolean(ARGUMENT_ONLY_SHOW_MY_COMPANY, true);
            topGroupId = getArguments().getLong(ARGUMENT_TOP_GROUP, 0);
        }
        listView = (ListView) view.findViewById(R.id.list_view_structure);
        pathText = (TextView) view.findViewById(R.id.text_structure_path);
        // Each tap pops one level. For example, path [5, 9] becomes [5], and the list then shows
        // department 5.
        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (path.size() > 0) {
                    path.remove(path.size() - 1);
                    refresh();
                }
            }
        });
        if (addressBookRows) {
            view.findViewById(R.id.layout_address_book_rows).setVisibility(View.VISIBLE);
            AddressBookFragment.setupItem((ListSimpleItem) view.findViewById(R.id.item_friends), R.drawable.ic_new_contact_yellow,
                    R.string.address_book_action_friends, AddressBookContainerActivity.ContainerType.FRIENDS);
            AddressBookFragment.setupItem((ListSimpleItem) view.findViewById(R.id.item_teams), R.drawable.ic_discussion_group,
                    R.string.address_book_action_teams, AddressBookContainerActivity.ContainerType.TEAMS);
            AddressBookFragment.setupItem((ListSimpleItem) view.findViewById(R.id.item_subscriptions), R.drawable.ic_subscriptions,
                    R.string.address_book_action_subscriptions, AddressBookContainerActivity.ContainerType.SUBSCRIPTIONS);
        }
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        // The empty view has no action button. It shows whenever the current level lists nothing.
        statusView.setActionButtonVisible(false);
        statusView.setStatusText(getString(R.string.not_exists_any_contacts));
        adapter = new StructureAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items holds only UserGroup or Long values. Any other type falls through both
                // branches and is ignored.
                Object item = adapter.getItem(position);
                if (item instanceof UserGroup) {
                    // Descends by pushing the tapped department's id. The next refresh resolves it
                    // from the root.
                    path.add(((UserGroup) item).getId());
                    refresh();
                } else if (item instanceof Long) {
                    Long userId = (Long) item;
                    if (selectMode) {
                        if (userPicker != null) {
                            // Toggles the member. notifyDataSetChanged then redraws the check
                            // marks, since getView reads the selection from the picker.
                            if (userPicker.isSelected(userId))
                                userPicker.deselect(userId);
                            else
                                userPicker.select(userId);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ObjectInfoActivity.openUserInfoById(getActivity(), userId, false);
                    }
                }
            }
        });
        // The first refresh may find no tree yet. The broadcasts registered in addActions refresh
        // again once data is ready.
        refresh();
        return view;
    }

    private UserGroup getRoot() {
        ContactManager contacts = ContactManager.getInstance();
        // The root is chosen by the flag. If topGroupId is nonzero, differs from the root, and is
        // found under it, that department becomes the root. For example, topGroupId 12 with no
        // department 12 keeps the whole tree.
        UserGroup root = onlyShowMyCompany ? contacts.myTeams : contacts.allStructures;
        if (root != null && topGroupId != 0 && root.getId() != topGroupId) {
            UserGroup top = root.getGroup(topGroupId);
            if (top != null)
                root = top;
        }
        return root;
    }

    /**
     * The department now shown; path entries that no longer exist are dropped.
     */
    private UserGroup getCurrentGroup() {
        UserGroup group = getRoot();
        // Each stored id is looked up under the previous department. A null root skips the loop
        // and returns null.
        for (int i = 0; group != null && i < path.size(); i++) {
            UserGroup child = group.getGroup(path.get(i));
            if (child == null) {
                // Cuts the path at the first missing id. For example, path [3, 7, 8] with 7 gone
                // under 3 becomes [3], and department 3 is shown.
                while (path.size() > i)
                    path.remove(path.size() - 1);
                break;
            }
            group = child;
        }
        return group;
    }

    public final void refresh() {
        // Returns early until onCreateView has built the adapter, since pathText and statusView
        // are also unset before then.
        if (adapter == null)
            return;
        UserGroup group = getCurrentGroup();
        adapter.group = group;
        adapter.items.clear();
        if (group != null) {
            // Sub-departments are added before members, which both the click handler and
            // getItemViewType depend on.
            adapter.items.addAll(group.getGroups());
            adapter.items.addAll(group.getUsers());
        }
        adapter.notifyDataSetChanged();
        // The go-up row appears only below the root. Its text joins the go-up label and the
        // current department's name.
        if (group != null && path.size() > 0) {
            pathText.setText(getString(R.string.structure_go_up) + "  " + group.getName());
            pathText.setVisibility(View.VISIBLE);
        } else {
            pathText.setVisibility(View.GONE);
        }
        // Also shows the empty view when no tree exists, because items stays cleared when group is
        // null.
        statusView.setVisibility(adapter.items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getStructureReadyAction());
        filter.addAction(EventNames.getCompanyReadyAction());
        filter.addAction(EventNames.getStatusReadyAction());
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts go through scheduleRefresh rather than calling refresh directly.
        scheduleRefresh();
    }

    @Override
    protected void refreshData() {
        // Skips the refresh while detached, because refresh calls getString, which needs an
        // attached fragment.
        if (getActivity() != null)
            refresh();
    }

    @Override
    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        super.onServiceConnected(serviceBinder);
        // The tree may be usable only once the service is bound, so the list is rebuilt here.
        refresh();
    }

    /**
     * Collects the Long entries, which are only the direct members of the current department and
     * not members of its sub-departments. Returns an empty list while the adapter is null.
     */
    private List<Long> listedUsers() {
        List<Long> users = new ArrayList<Long>();
        if (adapter != null) {
            for (Object o : adapter.items) {
                if (o instanceof Long)
                    users.add((Long) o);
            }
        }
        return users;
    }

    /**
     * Selects every member listed at this level, stopping at the first one the picker refuses.
     */
    @Override
    public final void selectAll() {
        if (userPicker == null)
            return;
        for (Long id : listedUsers()) {
            // Members that are already selected are skipped, so the picker only sees select calls
            // for new ones.
            if (!userPicker.isSelected(id) && !userPicker.select(id))
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void deselectAll() {
        if (userPicker == null)
            return;
        for (Long id : listedUsers()) {
            // Stops early once the toolbar's object list is empty, since nothing selected remains
            // after that.
            userPicker.deselect(id);
            if (UserPickerToolbar.getObjects().size() == 0)
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isAllSelected() {
        if (userPicker == null)
            return false;
        List<Long> users = listedUsers();
        for (Long id : users) {
            if (!userPicker.isSelected(id))
                return false;
        }
        return users.size() > 0;
    }

    @Override
    public final boolean canSelectAll() {
        // Enabled only when the current level lists at least one member. Sub-departments do not
        // count.
        return listedUsers().size() > 0;
    }

    private final class StructureAdapter extends BaseAdapter {
        /**
         * The department being shown, passed to each member row in setUser.
         */
        UserGroup group;
        List<Object> items = new ArrayList<Object>();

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

        @Override
        public int getViewTypeCount() {
            // There are two row types, so a department row is never handed back as convertView for
            // a member row. Type 0 is UserGroup and type 1 is a member id.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof UserGroup ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);
            if (item instanceof UserGroup) {
                UserGroup child = (UserGroup) item;
                ListSimpleItem row = convertView instanceof ListSimpleItem ? (ListSimpleItem) convertView
                        : new ListSimpleItem(getActivity());
                row.setIconResId(R.drawable.ic_structure_group);
                row.setText(child.getName());
                // The right-hand text shows the department's getCount value.
                row.setTextRight(String.valueOf(child.getCount()));
                return row;
            }
            ListItemView row = convertView instanceof ListItemView ? (ListItemView) convertView
                    : new ListItemView(getActivity());
            User user = OnlineUserManager.getContactById((Long) item, true, true);
            // The row is filled only when the lookup returns a user.
            if (user != null)
                row.setUser(user, group);
            // The check mark is set only in select mode with a picker.
            if (selectMode && userPicker != null)
                row.setChoose(userPicker.isSelected((Long) item));
            return row;
        }
    }
}
