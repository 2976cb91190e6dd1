/*
 * Builds three entry rows and embeds the friends list as a child fragment, which it creates and
 * attaches in onCreateView. It passes service connect and disconnect on to that child. Structure,
 * apps and contact-menu readiness broadcasts all lead to the same refresh. A refresh only shows or
 * hides the structure and subscriptions rows.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.ContactManager;
import com.beltatra.message.EventNames;
import com.beltatra.service.CoreService;
import com.beltatra.view.ListSimpleItem;

import vos.hs.R;

/**
 * Contacts tab: entry rows for teams, subscriptions and the organisation structure (shown once
 * the company has one), above the friends list (an IndexesUsersFragment with the new-contacts
 * row). listener hears each refresh.
 */
public class AddressBookFragment extends BaseFragment {

    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * Called at the end of every refresh that runs once the views exist, including the first
     * refresh made from onCreateView.
     */
    public OnUpdateListener listener;

    /**
     * Null until onCreateView runs, which is why the service callbacks below check it before
     * forwarding.
     */
    private IndexesUsersFragment contactsFragment;
    private ListSimpleItem teamsItem;
    private ListSimpleItem subscriptionsItem;
    private ListSimpleItem structureItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_book, container, false);
        teamsItem = (ListSimpleItem) view.findViewById(R.id.item_teams);
        subscriptionsItem = (ListSimpleItem) view.findViewById(R.id.item_subscriptions);
        structureItem = (ListSimpleItem) view.findViewById(R.id.item_structure);
        setupItem(teamsItem, R.drawable.ic_discussion_group, R.string.address_book_action_teams,
                AddressBookContainerActivity.ContainerType.TEAMS);
        setupItem(subscriptionsItem, R.drawable.ic_subscriptions, R.string.address_book_action_subscriptions,
                AddressBookContainerActivity.ContainerType.SUBSCRIPTIONS);
        // The structure row opens the container in its ALL_USERS mode.
        setupItem(structureItem, R.drawable.ic_structure_group, R.string.address_book_action_all_structures,
                AddressBookContainerActivity.ContainerType.ALL_USERS);

        contactsFragment = new IndexesUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IndexesUsersFragment.SHOW_HEADER, true);
        contactsFragment.setArguments(bundle);
        // The service may already be bound before the view is built, so it is handed over now
        // rather than waiting for the next connection.
        if (service != null)
            contactsFragment.onServiceConnected(service);
        // Unlike commit, commitAllowingStateLoss does not throw if the host's state has already
        // been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.layout_contacts, contactsFragment)
                .commitAllowingStateLoss();
        // Sets the rows from the data already loaded, without waiting for a broadcast.
        refreshData();
        return view;
    }

    /**
     * The click listener captures only the container type and launches with the clicked view's own
     * context.
     */
    static void setupItem(ListSimpleItem item, int iconResId, int textResId,
                          final AddressBookContainerActivity.ContainerType type) {
        item.setIconResId(iconResId);
        item.setText(item.getContext().getString(textResId));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressBookContainerActivity.launchWithType(v.getContext(), type);
            }
        });
    }

    @Override
    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        super.onServiceConnected(serviceBinder);
        if (contactsFragment != null)
            contactsFragment.onServiceConnected(serviceBinder);
        scheduleRefresh();
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (contactsFragment != null)
            contactsFragment.onServiceDisconnected();
    }

    @Override
    protected void addActions(IntentFilter filter) {
        // Any of these three actions leads to the same scheduleRefresh call in onReceive.
        filter.addAction(EventNames.getStructureReadyAction());
        filter.addAction(EventNames.getAppsReadyAction());
        filter.addAction(EventNames.getContactsMenusReadyAction());
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected void refreshData() {
        // structureItem is null until onCreateView has run. All rows are assigned together, so
        // this one check covers the subscriptions row too.
        if (structureItem == null)
            return;
        // With zero structures the row becomes GONE and takes no space in the layout. The teams
        // row is never hidden here.
        structureItem.setVisibility(ContactManager.getInstance().allStructures.getCount() > 0 ? View.VISIBLE : View.GONE);
        subscriptionsItem.setVisibility(AppRegistry.getInstance().subscriptions.size() > 0 ? View.VISIBLE : View.GONE);
        if (listener != null)
            listener.onUpdate();
    }
}
