package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.ChatSetting;
import com.beltatra.message.Conversation;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import vos.hs.R;

public class RecentFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Message code the refresh handler uses to stop the pull-to-refresh spinner.
     */
    private static final int REFRESH_COMPLETE = 256;
    /**
     * Passed to UserPickerActivity and checked again in onActivityResult, where a parameter of the
     * same name shadows it, hence the qualified access there.
     */
    private static int requestCode = 200;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private RecentMessageAdapter adapter;
    private BlankStatusActionView statusView;
    /**
     * Stops the spinner when REFRESH_COMPLETE arrives. onRefresh posts that message after a fixed
     * 2000 ms, so this handler does not wait on refreshUnreads.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what){
            case REFRESH_COMPLETE:
                RecentFragment.this.refreshLayout.setRefreshing(false);
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {
            // List positions include the search header, so they are shifted by the header count to
            // index the adapter: with one header, list position 3 is adapter item 2, and taps on
            // the header itself are ignored.
            if (position >= RecentFragment.this.listView.getHeaderViewsCount()) {
                RecentFragment.this.getActivity().getApplication();
                Conversation conversation = RecentFragment.this.adapter
                        .getMessage(position - RecentFragment.this.listView.getHeaderViewsCount());
                // The moments push app opens MomentsActivity, with CLEAR_TOP, instead of a chat,
                // and its unread count is cleared at once.
                if (conversation.getCategory() == Message2.ChatType.APP_MESSAGE && conversation.getCategoryID() == IMClientApplication.getAppManager().momentsPushAppId) {
                    Intent intent;
                    RecentFragment.this.getActivity().getApplication();
                    intent = new Intent();
                    intent.setClass(RecentFragment.this.getActivity(), MomentsActivity.class);
                    intent.putExtra("momentsName", IMClientApplication.getAppManager().getMomentsApp().getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RecentFragment.this.startActivity(intent);
                    IMClientApplication.getMessageManager().clearUnreadMessages(Message2.ChatType.APP_MESSAGE, IMClientApplication.getAppManager().momentsPushAppId);
                }
                // the app with id 197 opens in the web launcher instead of a chat
                else if (conversation.getCategory() == Message2.ChatType.APP_MESSAGE && conversation.getCategoryID() == 197L) {
                    RecentFragment.this.getActivity().getApplication();
                    XWalkLauncher.open(RecentFragment.this.getActivity(), IMClientApplication.getAppManager().findApp(197L),
                            null, null, null, true, false);
                    IMClientApplication.getMessageManager().clearUnreadMessages(Message2.ChatType.APP_MESSAGE, 197L);
                }else{
                    // Every other conversation opens a chat by its category and category ID.
                    ChatActivity.openChat(RecentFragment.this.getActivity(), conversation.getCategory(),
                            conversation.getCategoryID());
                }
            }
        }

    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<String> items = new ArrayList<String>();
            String[] menuItems;
            // Rows that are not ListItemView get no menu, yet returning true below still marks the
            // long press as handled.
            if (view instanceof ListItemView) {
                final ListItemView itemView = (ListItemView) view;
                final Conversation conversation = itemView.getRecentMessage();
                RecentFragment.this.getActivity().getApplication();
                final ChatSetting setting = IMClientApplication.getPreferenceManager().getChatSetting(conversation);

                if (setting != null && setting.isAlwaysOnTop()) {
                    items.add(RecentFragment.this.getActivity().getString(R.string.unset_recent_message_top));
                } else {
                    items.add(RecentFragment.this.getActivity().getString(R.string.set_recent_message_top));
                }
                if (conversation.isTodo()) {
                    items.add(RecentFragment.this.getActivity().getString(R.string.unset_recent_message_todo));
                } else {
                    items.add(RecentFragment.this.getActivity().getString(R.string.set_recent_message_todo));
                }
                items.add(RecentFragment.this.getActivity().getString(R.string.delete_recent_message));
                menuItems = items.toArray(new String[0]);
                new AlertDialog.Builder(RecentFragment.this.getActivity()).setTitle(
                        itemView.getFirstText().getText().toString()).setItems(menuItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == 0 && RecentFragment.this.adapter != null) {
                                    AppPreferenceManager preferenceManager = IMClientApplication.getPreferenceManager();
                                    Conversation conversation1 = conversation;
                                    // Pin toggles: with no stored setting it becomes true, a
                                    // pinned chat becomes false, and an unpinned one becomes true.
                                    // isDoNotAlert keeps its stored value, or false when there is
                                    // no setting.
                                    boolean isAlwaysOnTop = setting != null ? setting.isAlwaysOnTop() ? false : true : true;
                                    boolean isDoNotAlert = setting != null ? setting.isDoNotAlert() : false;
                                    preferenceManager.context.getApplicationContext();
                                    // The settings key is built from the user, team or app object
                                    // behind the conversation; other categories save nothing but
                                    // still reload the list.
                                    switch (conversation1.getCategory()) {
                                        case USER_MESSAGE: {
                                            IMClientApplication.getOnlineUserManager();
                                            User user = OnlineUserManager.getContactById(conversation1.getCategoryID(),
                                                    false, true);
                                            preferenceManager.saveSetting(AppPreferenceManager.userKey(user),
                                                    isAlwaysOnTop, isDoNotAlert);
                                            break;
                                        }
                                        case TEAM_MESSAGE: {
                                            IMClientApplication.getTeamManager();
                                            preferenceManager.saveSetting(AppPreferenceManager.teamKey(
                                                    TeamManager.getTeam(conversation1.getCategoryID(), false)),
                                                    isAlwaysOnTop, isDoNotAlert);
                                            break;
                                        }
                                        case APP_MESSAGE: {
                                            preferenceManager.saveSetting(AppPreferenceManager.appKey(
                                                    IMClientApplication.getAppManager().findApp(conversation1.getCategoryID())),
                                                    isAlwaysOnTop, isDoNotAlert);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // notifyDataSetChanged is overridden to reload from the
                                    // manager first, so the new pin state shows.
                                    RecentFragment.this.adapter.notifyDataSetChanged();
                                }
                                if (which == 1) {
                                    boolean isTodo = conversation.isTodo();
                                    conversation.setTodo(isTodo ? false : true);
                                    if (RecentFragment.this.adapter != null) {
                                        RecentFragment.this.adapter.notifyDataSetChanged();
                                    }
                                }
                                // Delete needs both an adapter and a manager; the session is
                                // removed from the manager, then the adapter reloads its filtered
                                // copy.
                                if (which == 2 && RecentFragment.this.adapter != null &&
                                        RecentFragment.this.adapter.manager != null) {

                                    RecentFragment.this.adapter.manager.removeSession(conversation.getCategory(),
                                            conversation.getCategoryID());
                                    RecentFragment.this.adapter.notifyDataSetChanged();
                                }
                            }
                        }).create().show();
            }
            return true;
        }

    };


    public RecentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container,
                false);
        this.listView = (ListView) view.findViewById(R.id.listView_recent_messages);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
        // The header is added before refreshList can call setAdapter; on older Android versions
        // ListView rejects a header added after an adapter is set.
        this.listView.addHeaderView(new ListSearchView(this.getActivity()));
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        this.statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        this.statusView.setVisibility(View.GONE);
        Logger2.logDebug("RecentFragment", "onCreateView binder = " + this.service);
        // A recreated view needs a fresh adapter, because refreshList calls setAdapter only when
        // adapter is null; keeping the old one would leave the new ListView without an adapter.
        this.adapter = null;
        this.refreshList();
        return view;
    }

    @Override
    protected final void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getLoginResultAction());
        filter.addAction(EventNames.getUserBaseInfoReadyAction());
        filter.addAction(EventNames.getRecentMessagesChangedAction());
        filter.addAction(EventNames.getCompanyReadyAction());
        filter.addAction(EventNames.getFriendReadyAction());
        filter.addAction(EventNames.getTeamReadyAction());
        filter.addAction(EventNames.getStructureReadyAction());
    }

    @Override
    protected final void onReceive(Context context, Intent intent) {
        Logger2.logDebug("RecentFragment", "onBroadcastReceiver intent = " + intent);
        this.scheduleRefresh();
    }

    @Override
    protected final void refreshData() {
        // refreshList and the adapter call getActivity(), so nothing runs while the fragment is
        // detached.
        if (this.getActivity() != null) {
            this.refreshList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onServiceConnected(CoreService.ServiceBinder binder) {
        super.onServiceConnected(binder);
        Logger2.logDebug("RecentFragment", "onServiceConnected binder = " + binder);
        // With a view, the list is rebound now that the service exists; without one, only the
        // empty-state check runs, and it returns early when statusView is null.
        if (this.listView != null) {
            this.refreshList();
        } else {
            this.refreshActionView();
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
        Logger2.logDebug("RecentFragment", "onServiceDisconnected");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the picker started with requestCode, and only its RESULT_OK result. An empty
        // selection does nothing.
        if (resultCode != Activity.RESULT_OK || requestCode != RecentFragment.requestCode) return;
        this.getActivity().getApplication();
        // The picker's selection is read from UserPickerToolbar's static object list, and only its
        // first entry is used: a Long is a user ID, a TeamInfo a team.
        if (UserPickerToolbar.getObjects().size() <= 0) return;
        if (UserPickerToolbar.getObjects().get(0) instanceof  Long){
            this.getContext().getApplicationContext();
            IMClientApplication.getOnlineUserManager();
            User user = OnlineUserManager.getContactById((Long) UserPickerToolbar.getObjects().get(0), true, true);
            AppPreferenceManager preferenceManager = IMClientApplication.getPreferenceManager();
            try{
                // The manager's list is locked while it is searched and reordered. The finally
                // block saves the list and sets the changed flag even if the body throws.
                synchronized(preferenceManager.recentMessages){
                    // move an existing conversation with this user to the end, or add a new one
                    Conversation found = null;
                    Iterator<Conversation> conversationIterator = preferenceManager.recentMessages.iterator();
                    while (conversationIterator.hasNext()){
                        Conversation conversation = conversationIterator.next();
                        if (conversation.getCategory() == Message2.ChatType.USER_MESSAGE && conversation.getCategoryID() == user.id){
                            found = conversation;
                            break;
                        }
                    }
                    // An existing chat with this user gets the current date and moves to the end
                    // of the list; otherwise a new user conversation dated now is appended.
                    if (found != null) {
                        found.setDate(new Date());
                        preferenceManager.recentMessages.remove(found);
                        preferenceManager.recentMessages.add(found);
                    } else {
                        Conversation conversation = new Conversation();
                        conversation.setCategory(Message2.ChatType.USER_MESSAGE);
                        conversation.setCategoryID(user.id);
                        conversation.setDate(new Date());
                        preferenceManager.recentMessages.add(conversation);
                    }
                }
            }finally {
                preferenceManager.saveRecentMessages();
                preferenceManager.changed = true;
            }
            // The chat opens only after the updated list has been saved.
            ChatActivity.openUserChat(this.getActivity(), user);
        }else if (UserPickerToolbar.getObjects().get(0) instanceof TeamInfo){
            // For a team, the chat is opened first and the team is then added to the recent teams.
            ChatActivity.openTeamChat(this.getActivity(), (TeamInfo)UserPickerToolbar.getObjects().get(0));
            IMClientApplication.getPreferenceManager().addRecentTeam((TeamInfo)UserPickerToolbar.getObjects().get(0));
        }
    }


    /**
     * Keeps the empty-state view in step with the list. It is shown only when the adapter is bound
     * to a manager and the list has no rows beyond its headers, and is hidden otherwise. Its text
     * and action are set only when it changes from hidden to visible.
     */
    private void refreshActionView() {
        if (this.statusView == null) {
            return;
        }
        if (this.adapter != null && this.adapter.manager != null
                && this.listView.getCount() == this.listView.getHeaderViewsCount()) {
            if (this.statusView.getVisibility() != View.VISIBLE) {
                this.statusView.setActionButtonVisible(true);
                this.statusView.setActionButtonText(this.getResources().getString(R.string.send_message));
                this.statusView.setAction(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Starts the picker with requestCode; onActivityResult handles the result
                        // it sends back.
                        UserPickerActivity.startPicker(RecentFragment.this, requestCode, "", true, 1, 1);
                    }
                });
                this.statusView.setStatusText(this.getString(R.string.no_message));
                this.statusView.setVisibility(View.VISIBLE);
            }
        } else {
            this.statusView.setVisibility(View.GONE);
        }
    }

    private void refreshList() {
        // Binding needs both the service and an activity; without them only the empty-state check
        // runs. The adapter is switched over when the application now returns a different manager
        // instance.
        if (this.service != null && this.getActivity() != null) {
            this.getActivity().getApplication();
            if (this.adapter == null) {
                this.adapter = new RecentMessageAdapter(IMClientApplication.getPreferenceManager());
                this.listView.setAdapter(this.adapter);
            } else {
                if (this.adapter.manager != IMClientApplication.getPreferenceManager()) {
                    this.adapter.setManager(IMClientApplication.getPreferenceManager());
                }
                this.adapter.notifyDataSetChanged();
            }
        }
        this.refreshActionView();
    }

    @Override
    public void onRefresh() {
        this.getActivity().getApplication();
        // Asks the login information to refresh unread counts; the spinner is cleared two seconds
        // later by refreshHandler.
        IMClientApplication.getLoginInformation().refreshUnreads(true);
        this.refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    /**
     * Lists a filtered copy of the manager's conversations; manager is package-visible because the
     * delete action in the long-press menu calls it directly.
     */
    public final class RecentMessageAdapter
            extends BaseAdapter {
        AppPreferenceManager manager;
        private ArrayList<Conversation> recentMessages;

        public final Object getItem(int position) {
            return this.getMessage(position);
        }

        public RecentMessageAdapter(AppPreferenceManager appPreferenceManager) {
            this.setManager(appPreferenceManager);
        }

        public final void setManager(AppPreferenceManager appPreferenceManager) {
            this.manager = appPreferenceManager;
            this.reloadMessages();
        }

        @Override
        public final void notifyDataSetChanged() {
            this.reloadMessages();
            super.notifyDataSetChanged();
        }

        /**
         * Takes a shallow clone of the manager's list, then walks it backwards so each removal
         * shifts only entries already checked. It drops conversations of app 197, conversations
         * whose target cannot be resolved, disabled teams, and teams whose member list lacks the
         * current user. Example: [A, disabled team T, B] keeps B at index 2, removes T at 1, keeps
         * A at 0, giving [A, B].
         */
        private void reloadMessages() {
            RecentFragment.this.getActivity().getApplication();

            this.recentMessages = (ArrayList<Conversation>) this.manager.recentMessages.clone();
            for (int i = this.recentMessages.size() - 1; i >= 0; --i) {
                Object obj;
                if (this.recentMessages.get(i).getCategory() == Message2.ChatType.APP_MESSAGE &&
                        this.recentMessages.get(i).getCategoryID() == 197) {
                    this.recentMessages.remove(i);
                    continue;
                }
                if ((obj = this.recentMessages.get(i).getTarget(RecentFragment.this.getActivity())) == null) {
                    this.recentMessages.remove(i);
                    continue;
                }
                if (obj instanceof TeamInfo) {
                    TeamInfo ti = (TeamInfo) obj;
                    if (ti.getType() == TeamInfo.TeamType.DISABLE) {
                        this.recentMessages.remove(i);
                        continue;
                    }
                    // The user ID is boxed so that contains compares it with Long.equals.
                    if (!ti.getMemberList().contains(new Long(IMClientApplication.getClient().userId))) {
                        this.recentMessages.remove(i);
                    }
                }
            }
        }

        public final int getCount() {
            int count = this.recentMessages.size();
            // Each count query from the list also re-evaluates the empty-state view.
            RecentFragment.this.refreshActionView();
            return count;
        }

        public final Conversation getMessage(int position) {
            return this.recentMessages.get(position);
        }

        public final long getItemId(int position) {
            // Row ID = category value × 31 + category ID; for example, category value 2 and ID 5
            // give 67.
            return this.getMessage(position).getCategory().value() * 31 + this.getMessage(position).getCategoryID();
        }

        public final View getView(int position, View view, ViewGroup parent) {
            View listItemView = view;
            // Recycled row views are reused. The second argument to setRecentMessage is true only
            // for the last row: position 4 of a 5-row list.
            if (view == null) {
                listItemView = new ListItemView(RecentFragment.this.getActivity().getBaseContext());
            }
            ((ListItemView) listItemView).setRecentMessage(this.getMessage(position), position + 1 == this.getCount());
            return listItemView;
        }
    }

}
