/*
 * Lists the subscriptions held by AppRegistry and opens the chat for a tapped one. refresh copies
 * the registry's list into the adapter and shows the empty view when the list is empty. It runs at
 * view creation, on apps-ready and app-badges broadcasts through scheduleRefresh, and on service
 * connection, which also asks the registry to refresh its subscriptions.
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
import com.beltatra.api.AppRegistry;
import com.beltatra.message.AppInfo;
import com.beltatra.message.EventNames;
import com.beltatra.service.CoreService;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * The subscriptions the user follows; a tap opens the subscription's chat.
 */
public class SubscriptionsFragment extends BaseFragment {
    private ListView listView;
    private BlankStatusActionView statusView;
    private SubscriptionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        listView = (ListView) view.findViewById(R.id.list_view_subscriptions);
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setActionButtonVisible(false);
        statusView.setStatusText(getString(R.string.not_exists_any_subscription));
        // The adapter must exist before refresh runs, because refresh returns early while it is
        // null.
        adapter = new SubscriptionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes adapter.apps directly. This matches the rows only because
                // the list is replaced in refresh and then the adapter is notified.
                ChatActivity.startChat(getActivity(), adapter.apps.get(position));
            }
        });
        refresh();
        return view;
    }

    private void refresh() {
        if (adapter == null)
            return;
        // The registry list is copied, so later changes to it reach the screen only on the next
        // refresh.
        adapter.apps = new ArrayList<AppInfo>(AppRegistry.getInstance().subscriptions);
        adapter.notifyDataSetChanged();
        // The empty view shows with the "no subscription" text when the copy is empty.
        statusView.setVisibility(adapter.apps.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getAppsReadyAction());
        // Badge updates also trigger a redraw, because each row is bound from its AppInfo again.
        filter.addAction(EventNames.getAppsBadgesReadyAction());
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected void refreshData() {
        // Skips the refresh while detached, so the lists are not touched without an activity.
        if (getActivity() != null)
            refresh();
    }

    @Override
    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        super.onServiceConnected(serviceBinder);
        // The registry is asked to refresh, with false as its argument. The list shown straight
        // away is whatever the registry holds now, and the broadcasts above trigger later
        // refreshes.
        AppRegistry.getInstance().refreshSubscriptions(false);
        refresh();
    }

    private final class SubscriptionAdapter extends BaseAdapter {
        List<AppInfo> apps = new ArrayList<AppInfo>();

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by the app's id rather than by position.
            return apps.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ListItemView is reused, and any other convertView is replaced with a new
            // row.
            ListItemView itemView = convertView instanceof ListItemView ? (ListItemView) convertView
                    : new ListItemView(getActivity());
            itemView.setApp(apps.get(position));
            return itemView;
        }
    }
}
