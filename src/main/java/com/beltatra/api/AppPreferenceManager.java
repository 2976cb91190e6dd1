/*
 * One shared instance holds the in-memory list, and context must be set before the store or any
 * setting is used, since both are opened through it. Writers such as touch, removeSession and
 * saveSetting hold the ReentrantLock while they change things and guard the list itself with
 * synchronized on recentMessages; readers copy the list under that monitor and work on the copy.
 * The sort order depends on the stored chat settings, so each comparison reads preferences.
 * restoreState and saveRecentMessages move the list from and to the store, while loadSystemMessage
 * looks up a system message independently of the list.
 */
package com.beltatra.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.LoadByTypeTask;
import com.beltatra.db.MessageDao;
import com.beltatra.db.RecentMessageDatabase;
import com.beltatra.message.AppInfo;
import com.beltatra.message.ChatSetting;
import com.beltatra.message.Conversation;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The recent-conversation list and the per-chat settings (pinned, do not alert).
 *
 * Changes are made between lock() and unlock(); a change sets changed, and the outermost unlock()
 * then tells the listener (which saves the state and broadcasts recentMessagesChanged). The list
 * is kept in display order: pinned chats first, then the latest activity first. It is stored one
 * conversation per row in the account's RecentMessageDatabase; the chat settings are stored in
 * the account's "chatSettings" preferences.
 */
public final class AppPreferenceManager {

    public interface RecentMessagesListener {
        void onRecentMessagesChanged();
    }

    public interface AdLoadListener {
        void onAdLoaded(Message2 message);
    }

    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private static AppPreferenceManager instance = new AppPreferenceManager();

    public static AppPreferenceManager getInstance() {
        return instance;
    }

    /**
     * Dereferenced by getDatabase and getSettings, so it has to be set before either is reached.
     */
    public Context context;
    public RecentMessagesListener listener;
    /**
     * Each access in this class synchronizes on the list itself.
     */
    public final ArrayList<Conversation> recentMessages = new ArrayList<Conversation>();
    /**
     * Set by a change and cleared by the outermost unlock(), which turns any number of changes
     * into one sort and one listener call.
     */
    public boolean changed;

    /**
     * Reentrant, so a method that calls lock() can run inside another lock()/unlock() pair; only
     * the outermost unlock notifies.
     */
    private final ReentrantLock updateLock = new ReentrantLock();
    private RecentMessageDatabase database;

    private AppPreferenceManager() {
    }

    public final void lock() {
        updateLock.lock();
    }

    public final void unlock() {
        // A hold count of 1 marks the outermost unlock: lock, lock, change, unlock sees 2 and does
        // nothing, then the second unlock sees 1, sorts and notifies.
        boolean notify = updateLock.getHoldCount() == 1 && changed;
        if (notify) {
            changed = false;
            sortRecentMessages();
        }
        // The listener is called after the lock is released, so it runs outside it.
        updateLock.unlock();
        if (notify && listener != null) {
            listener.onRecentMessagesChanged();
        }
    }

    // ---------------------------------------------------------------- recent conversations

    private Conversation findConversation(ChatType chatType, long id) {
        // Linear scan; a chat is matched on category and id together, so a user and a team with
        // the same number stay apart.
        for (Conversation conversation : recentMessages) {
            if (conversation.getCategory() == chatType && conversation.getCategoryID() == id) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Brings the chat to the front of the list with the given time, adding it if it is absent.
     */
    private void touch(ChatType chatType, long id, Date date) {
        lock();
        try {
            synchronized (recentMessages) {
                Conversation conversation = findConversation(chatType, id);
                if (conversation == null) {
                    conversation = new Conversation();
                    conversation.setCategory(chatType);
                    conversation.setCategoryID(id);
                    // Added at the end; the sort in the outermost unlock() moves it to its place.
                    recentMessages.add(conversation);
                }
                // A message without a date counts as now.
                conversation.setDate(date != null ? date : new Date());
            }
            changed = true;
        } finally {
            unlock();
        }
    }

    /**
     * A message was sent or received: its chat moves to the front.
     */
    public final void updateMessage(Message2 message) {
        // A null message returns before the lock is taken.
        if (message == null) {
            return;
        }
        touch(message.chatType, message.targetId, message.date);
    }

    public final void addRecentTeam(TeamInfo team) {
        // The team is always dated now.
        touch(ChatType.TEAM_MESSAGE, team.getId(), new Date());
    }

    public final void removeSession(ChatType chatType, long id) {
        lock();
        try {
            synchronized (recentMessages) {
                Conversation conversation = findConversation(chatType, id);
                if (conversation != null) {
                    recentMessages.remove(conversation);
                    changed = true;
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Messages of the chat were stored or marked read. A chat with new unread messages that is
     * not yet listed is added.
     */
    public final void refreshUnread(ChatType chatType, long id) {
        // The lookup and add happen under the list monitor only; lock() is taken afterwards just
        // to mark the change, so even a chat already listed is re-sorted and the listener is told.
        synchronized (recentMessages) {
            if (findConversation(chatType, id) == null) {
                // A chat with no unread messages is not added, and the method returns without
                // marking a change.
                if (MessageDao.getInstance().getUnreadCount(chatType, id) <= 0) {
                    return;
                }
                Message2 latest = MessageDao.getInstance().getLatestMessage(chatType, id);
                Conversation conversation = new Conversation();
                conversation.setCategory(chatType);
                conversation.setCategoryID(id);
                // Dated by its latest message so it sorts among the others by real time; without
                // one it counts as now.
                conversation.setDate(latest != null && latest.date != null ? latest.date : new Date());
                recentMessages.add(conversation);
            }
        }
        lock();
        try {
            changed = true;
        } finally {
            unlock();
        }
    }

    public final boolean hasUnread(ChatType chatType, long id) {
        return MessageDao.getInstance().getUnreadCount(chatType, id) > 0;
    }

    /**
     * Unread messages over all listed chats; chats set to "do not alert" count only when
     * includeMuted is true.
     */
    public final int getUnreadCount(boolean includeMuted) {
        // Copied first so the preference and database reads below run without holding the list
        // monitor.
        ArrayList<Conversation> list;
        synchronized (recentMessages) {
            list = new ArrayList<Conversation>(recentMessages);
        }
        int count = 0;
        for (Conversation conversation : list) {
            // Example: chats with 3 and 2 unread where the second is muted give 3 when
            // includeMuted is false and 5 when it is true.
            if (!includeMuted && getChatSetting(conversation).isDoNotAlert()) {
                continue;
            }
            count += MessageDao.getInstance().getUnreadCount(conversation.getCategory(), conversation.getCategoryID());
        }
        return count;
    }

    /**
     * Pinned chats come before unpinned ones, then newer before older, with a missing date
     * counting as 0 and so last in its group. Equal keys compare as 0, and Collections.sort is
     * stable, so such chats keep their order.
     */
    private void sortRecentMessages() {
        synchronized (recentMessages) {
            Collections.sort(recentMessages, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation a, Conversation b) {
                    // Every comparison reads both chats' flags from preferences.
                    boolean topA = getChatSetting(a).isAlwaysOnTop();
                    boolean topB = getChatSetting(b).isAlwaysOnTop();
                    if (topA != topB) {
                        return topA ? -1 : 1;
                    }
                    long dateA = a.getDate() == null ? 0 : a.getDate().getTime();
                    long dateB = b.getDate() == null ? 0 : b.getDate().getTime();
                    // Compared directly rather than by subtracting, which avoids narrowing a long
                    // difference to an int.
                    return dateA == dateB ? 0 : (dateA > dateB ? -1 : 1);
                }
            });
        }
    }

    /**
     * The store of the signed-in account, reopened when the server or the account changes.
     */
    private RecentMessageDatabase getDatabase() {
        // The store is keyed by the login server URL and the user id, so a change in either closes
        // the old store and opens the other account's.
        String owner = ManifestMeta.getLoginServerUrl(context);
        long ownerId = LoginInformation.getInstance().userId;
        if (database == null || !database.owner.equals(owner) || database.ownerId != ownerId) {
            if (database != null) {
                database.close();
            }
            database = new RecentMessageDatabase(context, owner, ownerId);
        }
        return database;
    }

    /**
     * Sorts the list and rewrites the account's store with it.
     */
    public final void saveRecentMessages() {
        // Sorted before copying so rows are written in display order; restoreState orders rows by
        // MESSAGE_FIELD_ID and sorts again anyway.
        sortRecentMessages();
        ArrayList<Conversation> list;
        synchronized (recentMessages) {
            list = new ArrayList<Conversation>(recentMessages);
        }
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        // The delete and the inserts share one transaction, so a failure before
        // setTransactionSuccessful rolls back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(RecentMessageDatabase.MESSAGE_TABLE, null, null);
            for (Conversation conversation : list) {
                JSONObject json = new JSONObject();
                json.put("Category", conversation.getCategory().value());
                json.put("ID", conversation.getCategoryID());
                json.put("Date", conversation.getDate() == null ? 0L : conversation.getDate().getTime());
                json.put("Todo", conversation.isTodo());
                ContentValues values = new ContentValues();
                values.put(RecentMessageDatabase.MESSAGE_FIELD_MESSAGE, json.toJSONString());
                db.insert(RecentMessageDatabase.MESSAGE_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false instead of throwing when saving fails; both arguments are unused, as the store
     * comes from getDatabase.
     */
    public final boolean saveState(SharedPreferences preferences, Context context) {
        try {
            saveRecentMessages();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean restoreState(SharedPreferences preferences, Context context) {
        ArrayList<Conversation> list = new ArrayList<Conversation>();
        Cursor c = null;
        try {
            c = getDatabase().getReadableDatabase().query(RecentMessageDatabase.MESSAGE_TABLE,
                    new String[] {RecentMessageDatabase.MESSAGE_FIELD_MESSAGE}, null, null, null, null,
                    RecentMessageDatabase.MESSAGE_FIELD_ID);
            // A row that parses to null is skipped; any other failure ends with false and leaves
            // the in-memory list as it was.
            while (c.moveToNext()) {
                JSONObject json = JSON.parseObject(c.getString(0));
                if (json == null) {
                    continue;
                }
                Conversation conversation = new Conversation();
                conversation.setCategory(ChatType.valueOf(json.getIntValue("Category")));
                conversation.setCategoryID(json.getLongValue("ID"));
                // A saved 0 comes back as the epoch date rather than null, and so still sorts
                // last.
                conversation.setDate(new Date(json.getLongValue("Date")));
                conversation.setTodo(json.getBooleanValue("Todo"));
                list.add(conversation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The list is swapped in one step under the monitor, only after all rows were read.
        synchronized (recentMessages) {
            recentMessages.clear();
            recentMessages.addAll(list);
        }
        // Sorted without lock() or changed, so a restore does not call the listener.
        sortRecentMessages();
        return true;
    }

    // ---------------------------------------------------------------- chat settings

    public static String userKey(User user) {
        return "user_" + user.id;
    }

    public static String teamKey(TeamInfo team) {
        return "team_" + team.getId();
    }

    public static String appKey(AppInfo app) {
        return "app_" + app.getId();
    }

    /**
     * Must give the same strings as userKey, teamKey and appKey, so a setting saved through a User
     * is found through its Conversation; any category other than team or app gets the user prefix.
     */
    private static String conversationKey(Conversation conversation) {
        switch (conversation.getCategory()) {
            case TEAM_MESSAGE:
                return "team_" + conversation.getCategoryID();
            case APP_MESSAGE:
                return "app_" + conversation.getCategoryID();
            default:
                return "user_" + conversation.getCategoryID();
        }
    }

    private SharedPreferences getSettings() {
        // One preferences file per user id, so each account keeps its own pins and mutes.
        return context.getSharedPreferences("chatSettings_" + LoginInformation.getInstance().userId,
                Context.MODE_PRIVATE);
    }

    private ChatSetting loadSetting(String key) {
        SharedPreferences prefs = getSettings();
        // Each chat has two booleans named key plus _top and key plus _dna, both false when never
        // saved; e.g. pinning team 7 stores team_7_top as true.
        return new ChatSetting(prefs.getBoolean(key + "_top", false), prefs.getBoolean(key + "_dna", false));
    }

    public final ChatSetting getChatSetting(Conversation conversation) {
        return loadSetting(conversationKey(conversation));
    }

    public final ChatSetting getChatSetting(User user) {
        return loadSetting(userKey(user));
    }

    public final ChatSetting getChatSetting(TeamInfo team) {
        return loadSetting(teamKey(team));
    }

    public final ChatSetting getChatSetting(AppInfo app) {
        return loadSetting(appKey(app));
    }

    /**
     * Stores both flags of a chat; the list is re-sorted, since pinning moves a chat.
     */
    public final void saveSetting(String key, boolean alwaysOnTop, boolean doNotAlert) {
        // commit writes synchronously and finishes before the lock is taken, so the sort run by
        // unlock() already reads the new flag.
        getSettings().edit().putBoolean(key + "_top", alwaysOnTop).putBoolean(key + "_dna", doNotAlert).commit();
        lock();
        try {
            changed = true;
        } finally {
            unlock();
        }
    }

    // ---------------------------------------------------------------- system messages

    /**
     * Finds the newest system message that carries a push image and has not been shown (shown ads
     * are saved canceled), and hands it, or null, to the listener on the main thread.
     */
    public final void loadSystemMessage(final AdLoadListener loadListener) {
        MessageDao dao = MessageDao.getInstance();
        // The query runs on dao.executor, and the first match in the order LoadByTypeTask returns
        // is taken.
        dao.executor.execute(new LoadByTypeTask(dao, Message2.MessageType.SYSTEM, dao.getDbHelper(),
                new MessageDao.MessageListCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message2> messages) {
                        Message2 found = null;
                        for (Message2 message : messages) {
                            String imageUrl = message.getSystemContent().pushImageUrl;
                            // Canceled messages are skipped, and a null or empty image URL does
                            // not count.
                            if (!message.canceled && imageUrl != null && imageUrl.length() > 0) {
                                found = message;
                                break;
                            }
                        }
                        // A null listener is allowed; the lookup still runs and its result is
                        // dropped.
                        if (loadListener != null) {
                            loadListener.onAdLoaded(found);
                        }
                    }
                }));
    }
}
