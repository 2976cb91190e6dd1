/*
 * Keeps one shared copy of the signed-in user's contact book: friends, custom friend groups,
 * blacklist, favorites, the company org tree and the teams the user has joined. Each fetch method
 * posts a request through ApiHelper with the last version it knows, and when the server reports
 * the same version with an empty list it rebuilds from the raw JSON cached in SharedPreferences.
 * Fetches build new groups aside and swap them into the public fields, then tell the single
 * Listener. The org tree is turned into display trees on a background thread, debounced through
 * retryHandler and refreshTrigger, and published on the handler thread via uiHandler under lock.
 * saveState and loadState move the groups to and from serialized files with a backup copy; context
 * must be set before any method that reads it.
 */
package com.beltatra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.db.UserRepository;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.message.CompanyStructure;
import com.beltatra.message.ContactGroup;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.MemberIdentity;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

/**
 * 通讯录管理
 */
public final class ContactManager {

    //特殊群组ID
    public static long ID_FAVORITES = -1;
    /**
     * Special group ids are negative, while fetchFriends files a friend into a custom group only
     * when its groupId is above 0; applyGroupIds puts -1 and -2 on favorites and friends after
     * every load and friend fetch.
     */
    public static long ID_FRIENDS = -2;
    /**
     * User id of the file-transfer device entry: isContact always accepts it, getFavoritesGroup
     * seeds favorites with it and fetchStatus resets its status along with the friends.
     */
    public static long ID_DEVICE = -100;
    public static long ID_EXTRA = -101;

    /**
     * loadState drops all saved state when the stored STATE_VERSION is below this, and saveState
     * writes it back, so raising it discards every file written before.
     */
    public static long SAVE_VERSION = 1;

    /**
     * Used as a SharedPreferences key, not as a file name, despite the suffix.
     */
    private static final String STATE_VERSION = "Contacts_Version.bin";
    private static final String STATE_FRIEND_VERSION = "Friends_FriendVersion";
    private static final String STATE_GROUP_VERSION = "Friends_GroupVersion";
    private static final String STATE_BLACKLIST_VERSION = "Friends_BlacklistVersion";
    private static final String STATE_REMARK_VERSION = "Remarks_Version";
    private static final String STATE_BRANCH_VERSION = "Company_BranchVersion";
    private static final String STATE_BRANCH_INFO_VERSION = "Company_BranchInfoVersion";
    private static final String STATE_TEAM_VERSION = "Team_Version";
    private static final String STATE_STATUS_VERSION = "Status_Version";
    private static final String STATE_STRUCTURE_VERSION = "structure_version";
    private static final String STATE_TEAM_STATUS_VERSION = "Team_Status_Version";

    /**
     * Sizes written by saveState so loadState can spot a cache that does not match its version
     * markers and clear those markers.
     */
    private static final String STATE_DEFAULT_GROUP_COUNT = "Group_Count";
    private static final String STATE_CUSTOM_GROUP_COUNT = "CustomGroup_Count";
    private static final String STATE_STRUCTURE_COUNT = "Structure_Count";

    /**
     * Base names only; the files on disk get the prefix from userScopedFileName, and the backup
     * copy adds STATE_FILE_BACKUP after that.
     */
    private static final String STATE_FRIEND_FILENAME = "friends.bin";
    private static final String STATE_STRUCTURE_FILENAME = "structure.bin";
    private static final String STATE_TEAM_FILENAME = "teams.bin";
    private static final String STATE_FILE_BACKUP = ".backup";

    /**
     * Created when the class loads, so uiHandler and retryHandler are built on the thread that
     * loads the class and process their messages on its looper.
     */
    private static ContactManager instance = new ContactManager();
    public static ContactManager getInstance() {
        return instance;
    }

    /**
     * Must be assigned before getPreference, setPreference, getFavoritesGroup, sortGroups,
     * userScopedFileName or the refresh thread run; none of them checks it for null.
     */
    public Context context;

    /**
     * Sent as Ver to GetStructure; set to -1 whenever the cached tree is empty or its count
     * differs from the saved count, so the next reply is not treated as unchanged.
     */
    public long structureVersion;
    /**
     * Raw org tree as parsed from GetStructure; allStructures and myTeams are display trees
     * derived from it on the prefetch thread.
     */
    public CompanyStructure structure = new CompanyStructure();
    public List<Long> myTeamIds = new ArrayList<Long>();

    /**
     * Replaced only on the uiHandler thread (message 1) with the tree built into
     * pendingAllStructures.
     */
    public UserGroup allStructures = new UserGroup();

    public UserGroup myTeams = new UserGroup();

    /**
     * Cleared at the start of each fetchFriends and then reseeded with the device entry by
     * getFavoritesGroup.
     */
    private UserGroup favorites = new UserGroup();

    /**
     * Holds users added by addToDefaultGroup who are in no other list; fetchFriends replaces it
     * with an empty group, dropping those users.
     */
    public UserGroup rootGroup = new UserGroup();
    public UserGroup friends = new UserGroup();
    UserGroup blacklist = new UserGroup();
    public ArrayList<UserGroup> customGroups = new ArrayList<UserGroup>();

    /**
     * Org teams whose structure entry has OpenChat set; filled into tempOpenTeams during a
     * structure parse and swapped in at its end.
     */
    public ContactGroup openTeams = new ContactGroup();
    public ContactGroup joinedTeams = new ContactGroup();
    public ContactGroup ungroupedTeams = new ContactGroup();
    public ArrayList<ContactGroup> teamGroups = new ArrayList<ContactGroup>();

    /**
     * Teams whose members need a sync, gathered by parseStructureNode and handed to
     * TeamManager.fetchBatchMembers in batches of up to 30.
     */
    private ArrayList<TeamInfo> pendingTeams = new ArrayList<TeamInfo>();

    public long remarksVersion;

    //临时组织架构，用于加载时
    private CompanyStructure tempStructure;
    /**
     * Only non-null while fetchStructure runs its full parse; parseStructureNode writes to it with
     * no null check.
     */
    private ContactGroup tempOpenTeams;

    //=============================================获取通讯录变化事件===========================================
    public interface Listener {
        void onFriendsChanged();
        void onTeamsChanged();
        void onStatusChanged();
        void onStructureChanged();
        void onUserUpdated(User user);
        /**
         * retryHandler schedules a tree rebuild only while this returns true, so refresh requests
         * posted before the listener is ready are dropped.
         */
        boolean isReady();
    }

    public Listener listener;

    /**
     * Counts a user as a contact if it is the device entry, in friends, or in any custom group;
     * blacklist, favorites and rootGroup members are not counted.
     */
    public final boolean isContact(User user) {
        if (user == null) return false;
        if (user.id == ID_DEVICE) return true;
        if (friends.getUsers().contains(user.id)) {
            return true;
        }
        for (UserGroup group : customGroups) {
            if (group.getUsers().contains(user.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * fetchJoinTeams writes the server's group ID into this group, so the getter sets it back to 0
     * on every call.
     */
    public final ContactGroup getJoinedTeams(){
        joinedTeams.setId(0);
        return joinedTeams;
    }

    /**
     * Same as getJoinedTeams, but the ungrouped teams always answer with id -1.
     */
    public final ContactGroup getUngroupedTeams() {
        ungroupedTeams.setId(-1);
        return ungroupedTeams;
    }

    /**
     * Seeds favorites with the device entry only when it is empty, names it from resources and
     * saves it, so after a friend fetch favorites holds just that entry.
     */
    public final UserGroup getFavoritesGroup() {
        if (favorites.getUsers().size() == 0) {
            //加入文件传输助手
            User dc = OnlineUserManager.getInstance().getContactById(ID_DEVICE, true, true);
            dc.setName(context.getString(R.string.my_computer_device));
            OnlineUserManager.getInstance().saveUserAsync(dc);
            favorites.addUser(dc);
        }
        return favorites;
    }

    /**
     * A later status fetch then runs without a matching version; fetchStatus also sets -1 when
     * forced or when nothing is cached.
     */
    public final void resetStatusVersion() {
        statusVersion = -1;
        teamStatusVersion = -1;
    }

    private ContactManager() {

    }

    /**
     * Restores the groups from three serialized files and the version markers from state; returns
     * false and resets the markers when the save version is old or any file fails all three
     * attempts.
     */
    public boolean loadState(SharedPreferences state, Context context) {
        loadedVersion = state.getLong(STATE_VERSION, 0);
        // A missing key reads as 0, so a first run always lands here and starts with empty groups.
        if (loadedVersion < SAVE_VERSION) {
            //新版本，清空
            resetState();
            return false;
        }
        try {
            //读取
            for (int i = 0; i <= 2; i++) {
                FileInputStream fileInputStream = null;
                try {
                    //从backup中进行二次恢复
                    String backup = i == 2 ? LoginInformation.getInstance().userId + "_" + STATE_FRIEND_FILENAME : userScopedFileName(STATE_FRIEND_FILENAME) + (i > 0 ? STATE_FILE_BACKUP : "");
                    fileInputStream = context.openFileInput(backup);
                    ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
                    // Read order must match the write order in saveState: friends, customGroups,
                    // blacklist, rootGroup, favorites.
                    friends = (UserGroup) inputStream.readObject();
                    customGroups = (ArrayList<UserGroup>) inputStream.readObject();
                    blacklist = (UserGroup) inputStream.readObject();
                    rootGroup = (UserGroup) inputStream.readObject();
                    // favorites is read in its own try so a file without it still loads; favorites
                    // then keeps its current value.
                    try {
                        favorites = (UserGroup) inputStream.readObject();
                    } catch (Exception ex) {

                    }
                    fileInputStream.close();
                    // Stops at the first copy that reads fully, so a backup is used only after the
                    // main file fails.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fileInputStream != null) {
                        try { fileInputStream.close(); } catch (Exception closeEx) { }
                    }
                    if (i > 1) throw e;
                }
            }
            for (int i = 0; i <= 2; i++) {
                FileInputStream fileInputStream = null;
                try {
                    //从backup中进行二次恢复
                    String backup = i == 2 ? LoginInformation.getInstance().userId + "_" + STATE_STRUCTURE_FILENAME : userScopedFileName(STATE_STRUCTURE_FILENAME) + (i > 0 ? STATE_FILE_BACKUP : "");
                    fileInputStream = context.openFileInput(backup);
                    ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
                    //从文件中读取组织架构信息
                    structure = (CompanyStructure) inputStream.readObject();
                    myTeamIds = (List<Long>) inputStream.readObject();
                    fileInputStream.close();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fileInputStream != null) {
                        try { fileInputStream.close(); } catch (Exception closeEx) { }
                    }
                    if (i > 1) throw e;
                }
            }
            for (int i = 0; i <= 2; i++) {
                FileInputStream fileInputStream = null;
                try {
                    String backup = i == 2 ? (LoginInformation.getInstance().userId + "_" + STATE_TEAM_FILENAME) : userScopedFileName(STATE_TEAM_FILENAME) + (i > 0 ? STATE_FILE_BACKUP : "");
                    fileInputStream = context.openFileInput(backup);
                    ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
                    // Read order must match saveState: joinedTeams, ungroupedTeams, teamGroups,
                    // openTeams.
                    joinedTeams = (ContactGroup) inputStream.readObject();
                    ungroupedTeams = (ContactGroup) inputStream.readObject();
                    teamGroups = (ArrayList<ContactGroup>) inputStream.readObject();
                    try {
                        // A file without the fourth object still loads, with an empty openTeams.
                        openTeams = (ContactGroup) inputStream.readObject();
                    } catch (Exception e) {
                        //兼容处理
                        openTeams = new ContactGroup();
                    }
                    fileInputStream.close();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (fileInputStream != null) {
                        try { fileInputStream.close(); } catch (Exception closeEx) { }
                    }
                    if (i > 1) throw ex;
                }
            }
            //读取其它
            groupsVersion = state.getString(STATE_GROUP_VERSION, "");
            friendsVersion = state.getString(STATE_FRIEND_VERSION, "");
            blacklistVersion = state.getString(STATE_BLACKLIST_VERSION, "");
            companyBranchVersion = state.getLong(STATE_BRANCH_VERSION, -1);
            companyBranchInfoVersion = state.getLong(STATE_BRANCH_INFO_VERSION, -1);
            teamsVersion = state.getLong(STATE_TEAM_VERSION, -1);
            statusVersion = state.getLong(STATE_STATUS_VERSION, -1);
            remarksVersion = state.getLong(STATE_REMARK_VERSION, -1);
            structureVersion = state.getLong(STATE_STRUCTURE_VERSION, -1);
            teamStatusVersion = state.getLong(STATE_TEAM_STATUS_VERSION, -1);

            //保存后，如果若未同步成功，有可能是Version未改变的问题，如果人数不一致，重置Version
            if (structure.getCount() == 0) {
                structureVersion = -1;
            }
            // A mismatch between the saved and loaded sizes clears only groupsVersion; for example
            // 118 friends loaded against a saved 120 sends an empty FGV on the next friend fetch,
            // while friendsVersion is kept.
            if (friends.getCount() != state.getLong(STATE_DEFAULT_GROUP_COUNT, -1)) {
                groupsVersion = "";
            }
            if (customGroups.size() != state.getLong(STATE_CUSTOM_GROUP_COUNT, -1)) {
                groupsVersion = "";
            }
            // When the count key is missing, its default -1 differs from any non-negative count
            // and the structure version is reset.
            if (structure.getCount() != state.getLong(STATE_STRUCTURE_COUNT, -1)) {
                structureVersion = -1;
            }

            // Deserialized groups keep whatever id they were saved with, so the fixed special ids
            // are stamped again here.
            applyGroupIds();

            //加载成功
            return true;
        } catch (Exception ex) {
            // Groups already assigned by an earlier loop keep their loaded contents; only the
            // version markers are reset below.
            ex.printStackTrace();
            Logger2.logToFile(context, "Contacts loadState", ex.toString());
            //读取失败，重置信息
            resetState();
        }
        return false;
    }

    /**
     * Sorts each group with the stored context; called on the temporary groups before fetchFriends
     * swaps them in.
     */
    public final void sortGroups(UserGroup group, UserGroup blacklist, ArrayList<UserGroup> customGroups)
    {
        group.sort(context);
        blacklist.sort(context);
        for (UserGroup g : customGroups) {
            g.sort(context);
        }
    }

    /**
     * The key is scoped by class and user, e.g. com.beltatra.api.ContactManager_42_Groups for user
     * 42, so cached lists of different accounts never mix.
     */
    private String getPreference(String key, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(getClass().getName() + "_" + LoginInformation.getInstance().userId + "_" + key, def);
    }

    /**
     * commit writes synchronously, so the cached JSON is on disk before the callback goes on to
     * rebuild groups.
     */
    private void setPreference(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getClass().getName() + "_" + LoginInformation.getInstance().userId + "_" + key, value);
        editor.commit();
    }

    private long loadedVersion;
    /**
     * Clears every version marker so each next fetch asks for the full list; the groups themselves
     * and the cached JSON are left untouched.
     */
    private void resetState() {
        loadedVersion = SAVE_VERSION;
        groupsVersion = "";
        friendsVersion = "";
        blacklistVersion = "";
        companyBranchVersion = -1;
        structureVersion = -1;
        companyBranchInfoVersion = -1;
        teamsVersion = -1;
        statusVersion = -1;

        remarksVersion = -1;
        groupsVersion = "";
        groupsVersion = "";

        companyBranchVersion = -1;
        teamStatusVersion = -1;
    }

    /**
     * Forced calls send no Ver and set remarksVersion to -1. On a changed version the callback
     * caches the raw list, detaches contacts, clears team remarks and applies each entry: T 0 sets
     * a user remark, T 1 a team remark, other T values are ignored.
     */
    public final void fetchRemarks(final boolean isForce) {
        HashMap<String, Object> params = new HashMap<String, Object>(3);
        if (!isForce) {
            //仅非强制刷新时使用版本
            params.put("Ver", remarksVersion);
        } else {
            remarksVersion = -1;
        }
        ApiHelper.getInstance().addRequest("/api/User/GetRemarks", params, true, isForce, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                // A failed request or a null body falls through to return true without touching
                // any remark.
                if (isSuccess && jsonObject != null) {
                    Logger2.logInfo("GetRemarks", jsonObject.toString());

                    try {
                        long tmpRemarksVersion = jsonObject.getLong("Ver");
                        // When the server reports the version already held, nothing is cleared or
                        // applied and the callback returns false.
                        if (remarksVersion != tmpRemarksVersion) {
                            JSONArray souceRemarks = jsonObject.getJSONArray("Remarks");
                            remarksVersion = tmpRemarksVersion;
                            setPreference("Remarks", souceRemarks.toString());
                            OnlineUserManager.getInstance().detachAllContacts();
                            TeamManager.getInstance().clearRemarks();
                            for (int i=0; i<souceRemarks.size(); i++) {
                                JSONObject col = souceRemarks.getJSONObject(i);
                                int type = col.getIntValue("T");
                                if (type == 0) {
                                    //写入好友或群成员
                                    long userId = col.getLong("TG");
                                    User u = OnlineUserManager.getInstance().getContactById(userId, true, true);
                                    u.setRemark(col.getString("R"));
                                } else if (type == 1) {
                                    //写入群信息
                                    long teamId = col.getLong("TG");
                                    // Called with false, so remarks for teams not known locally
                                    // are skipped.
                                    TeamInfo team = TeamManager.getInstance().getTeam(teamId, false);
                                    if (team != null) {
                                        team.setRemark(col.getString("R"));
                                    }
                                }
                            }
                        } else {
                            return false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public String groupsVersion = "";
    public String friendsVersion = "";
    public String blacklistVersion = "";
    /**
     * Sends all three versions only when not forced and all three JSON caches exist, otherwise
     * clears them. Groups, friends and blacklist are rebuilt into new objects and swapped in
     * together, so a JSON error keeps the old lists; favorites is cleared and reseeded before the
     * request.
     */
    public final void fetchFriends(final boolean isForce) {
        HashMap<String, Object> params = new HashMap<String, Object>(3);
        favorites.clear();
        if (isForce == false && getPreference("Groups", "") != "" && getPreference("Users", "") != "" && getPreference("Blacklist", "") != "") {
            //仅非强制刷新时使用版本
            params.put("FGV", groupsVersion);
            params.put("FriendsVer", friendsVersion);
            params.put("BlacklistVer", blacklistVersion);
        } else {
            groupsVersion = "";
            friendsVersion = "";
            blacklistVersion = "";
        }

        //初始化二级分组
        this.getFavoritesGroup();

        ApiHelper.getInstance().addRequest("/api/Friendships/GetFriends", params, true, isForce, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                if (isSuccess && jsonObject != null) {
                    Logger2.logInfo("GetFriends", jsonObject.toString());
                    try {
                        UserGroup tmpRootGroup = new UserGroup();
                        UserGroup tmpDefaultGroup = new UserGroup();
                        UserGroup tmpBlackListGroup = new UserGroup();
                        ArrayList<UserGroup> tmpCustomGroups = new ArrayList<UserGroup>();

                        // Expanded flags carry over from the current groups, so a refresh does not
                        // collapse open sections.
                        tmpRootGroup.setExpanded(rootGroup.isExpanded());
                        tmpDefaultGroup.setExpanded(friends.isExpanded());
                        tmpBlackListGroup.setExpanded(blacklist.isExpanded());

                        String fgv = jsonObject.getString("FGV");
                        JSONArray groupArray = null;
                        // Cache rule shared by all three lists: with FGV "a" both locally and in
                        // the reply and no non-empty Groups array, the cached JSON is used; a
                        // non-empty Groups array wins even at the same version and is cached with
                        // the new FGV.
                        if (fgv.equals(groupsVersion) && !(jsonObject.containsKey("Groups") && jsonObject.getJSONArray("Groups").size() > 0)) {
                            //版本一致且版本目录为0，直接读取本地缓存
                            groupArray = JSON.parseArray(getPreference("Groups", "[]"));
                        } else {
                            groupArray = jsonObject.getJSONArray("Groups");
                            groupsVersion = fgv;
                            setPreference("Groups", groupArray.toString());
                        }
                        for (int index = 0; index < groupArray.size(); index++) {
                            JSONObject json = groupArray.getJSONObject(index);
                            UserGroup group = new UserGroup();
                            group.setId(json.getLong("ID"));
                            group.setName(json.getString("Name"));
                            //保留展开状态
                            for (int j = 0; j < customGroups.size(); j++) {
                                if (customGroups.get(j).getId() == group.getId()) {
                                    group.setExpanded(customGroups.get(j).isExpanded());
                                    break;
                                }
                            }
                            tmpCustomGroups.add(group);
                        }

                        String fv = jsonObject.getString("FriendsVer");
                        JSONArray friendArray = null;
                        if (fv.equals(friendsVersion) && !(jsonObject.containsKey("Users") && jsonObject.getJSONArray("Users").size() > 0)) {
                            //版本一致且版本目录为0，直接读取本地缓存
                            friendArray = JSON.parseArray(getPreference("Users", "[]"));
                        } else {
                            friendArray = jsonObject.getJSONArray("Users");
                            friendsVersion = fv;
                            setPreference("Users", friendArray.toString());
                        }
                        JSONObject json;
                        for (int index = 0; index < friendArray.size(); index++) {
                            json = friendArray.getJSONObject(index);
                            User friend = OnlineUserManager.getInstance().parseContact(json);

                            UserGroup targetGroup = null;
                            // A friend goes into a custom group only when its groupId is above 0
                            // and that group is in this reply; groupId 7 with no group 7 lands in
                            // the default friends group.
                            if (friend.groupId > 0) {
                                //获取Team分组
                                for (UserGroup group : tmpCustomGroups) {
                                    if (group.getId() == friend.groupId) {
                                        targetGroup = group;
                                        break;
                                    }
                                }

                            }
                            if (targetGroup == null) {
                                targetGroup = tmpDefaultGroup;
                            }
                            targetGroup.addUser(friend);
                        }

                        String bv = jsonObject.getString("BlacklistVer");
                        JSONArray blackListArray = null;
                        if (bv.equals(blacklistVersion) && !(jsonObject.containsKey("Blacklist") && jsonObject.getJSONArray("Blacklist").size() > 0)) {
                            //版本一致且版本目录为0，直接读取本地缓存
                            blackListArray = JSON.parseArray(getPreference("Blacklist", "[]"));
                        } else {
                            blackListArray = jsonObject.getJSONArray("Blacklist");
                            blacklistVersion = bv;
                            setPreference("Blacklist", blackListArray.toString());
                        }
                        for (int index = 0; index < blackListArray.size(); index++) {
                            json = blackListArray.getJSONObject(index);
                            User blackUser = OnlineUserManager.getInstance().parseContact(json);
                            tmpBlackListGroup.addUser(blackUser);
                        }

                        //排列用户
                        sortGroups(tmpDefaultGroup, tmpBlackListGroup, tmpCustomGroups);

                        rootGroup = tmpRootGroup;
                        friends = tmpDefaultGroup;
                        blacklist = tmpBlackListGroup;
                        customGroups = tmpCustomGroups;

                        // friends is a new object here and needs its id again; favorites keeps its
                        // id.
                        applyGroupIds();

                        if (listener != null) {
                            listener.onFriendsChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Ids -1 and -2 let UI and code tell favorites and friends apart from server groups, which
     * fetchFriends uses only when their id is above 0.
     */
    private void applyGroupIds() {
        favorites.setId(ID_FAVORITES);
        friends.setId(ID_FRIENDS);
    }

    /**
     * Saved, loaded and reset with the other markers; no request in this class sends them.
     */
    public long companyBranchVersion = -1;
    public long companyBranchInfoVersion = -1;

    /**
     * Runs in two modes. With counterOnly it builds nothing and returns the number of Orgs under
     * this node, e.g. a node with 1 Org and child Groups holding 3 and 2 Orgs returns 6. Otherwise
     * it adds a new node under parentGroup, recurses into Groups, then updates a TeamInfo for each
     * Org; in that mode no Org is counted, so it returns 0.
     */
    private int parseStructureNode(JSONObject parent, CompanyStructure parentGroup, boolean isStructure, int level, boolean isForce, boolean counterOnly) throws JSONException
    {
        int count = 0;
        CompanyStructure group = null;
        if (!counterOnly) {
            group = new CompanyStructure();
            parentGroup.addGroup(group);
            group.setId(parent.getLong("ID"));
            group.setName(parent.getString("Name"));
            group.setLevel(level);

            // Missing Order and HideAllOrgs default to 0 and false.
            Double tmpOrder = parent.containsKey("Order") ? parent.getDouble("Order") : Double.valueOf(0);
            group.setOrder(tmpOrder);

            Boolean tmpHideAllOrgs = parent.containsKey("HideAllOrgs") ? parent.getBoolean("HideAllOrgs") : Boolean.valueOf(false);
            group.setHideAllOrgs(tmpHideAllOrgs);

            group.setStructure(isStructure);

        }
        if (parent.containsKey("Groups")) {
            JSONArray groups = parent.getJSONArray("Groups");
            for (int i=0; i<groups.size(); i++) {
                JSONObject json = groups.getJSONObject(i);
                // Only top-level nodes are marked as structures; every child is passed false and
                // one level deeper.
                count += parseStructureNode(json, group, false, level+1, isForce, counterOnly);
            }
        }
        if (parent.containsKey("Orgs")) {
            JSONArray orgs = parent.getJSONArray("Orgs");
            //如果仅是计算树模式，则直接返回数量即可
            if (counterOnly) return count + orgs.size();

            for (int i = 0; i < orgs.size(); i++) {
                JSONObject json = orgs.getJSONObject(i);
                // Called with true, and the result is used below without a null check.
                TeamInfo team = TeamManager.getInstance().getTeam(json.getLong("ID"), true);

                // Snapshots name, photo, order and type so the team is saved only when one of them
                // changed.
                String oldTeamPhoto = team.getName();
                String oldTeamPhotoUrl = team.getPhoto();
                double oldTeamOrder = team.getOrder();
                TeamInfo.TeamType oldTeamType = team.getType();
                team.setName(json.getString("Name"));
                team.setPhoto(json.containsKey("Photo") ? json.getString("Photo") : "");
                Double tmpOrder = json.containsKey("Order") ? json.getDouble("Order") : Double.valueOf(0);
                team.setOrder(tmpOrder);
                group.addTeam(team);

                if (json.containsKey("OpenChat") && json.getBoolean("OpenChat")) {
                    //允许打开聊天，注意需要创建这个聊天实例
                    team.setType(TeamInfo.TeamType.ORG);
                    tempOpenTeams.addTeam(team);
                    // The team chat is looked up under the negative team id; when it has no
                    // message yet, an outgoing, sent TIP message is created and saved, then passed
                    // to AppPreferenceManager.
                    if (MessageDao.getInstance().getMessageBySplitId(Message2.ChatType.TEAM_MESSAGE, -team.getId()) == null) {
                        //无聊天记录，创建提示信息
                        final Message2 m = MessageManager.getInstance().newMessage(Message2.ChatType.TEAM_MESSAGE, team.getId(), Message2.MessageType.TIP);
                        m.callUserId = -team.getId();
                        m.setContent(context.getString(R.string.org_team_auto_manager_member_tip));
                        m.outgoing = true;
                        m.sent = true;
                        m.failed = false;
                        MessageDao.getInstance().saveMessage(m, false, new MessageDao.ResultCallback() {
                            @Override
                            public void onResult(boolean isDone) {
                                AppPreferenceManager.getInstance().updateMessage(m);
                            }
                        });
                    }
                } else {
                    // Teams without OpenChat are marked DISABLE and are not added to
                    // tempOpenTeams.
                    team.setType(TeamInfo.TeamType.DISABLE);
                }

                //保存设置
                if (oldTeamOrder != team.getOrder() || oldTeamType != team.getType() || !oldTeamPhoto.equals(team.getName()) || !team.getPhoto().equals(oldTeamPhotoUrl)) {
                    TeamManager.getInstance().saveTeam(team);
                }
                TeamManager.getInstance().notifyTeamsChanged();

                // A team is queued when its member list is longer than its user group, or when
                // membersVersion * 31 + orgVersion differs from Ver; members 5 and org 2 give 157,
                // so Ver 157 queues nothing.
                if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                    //成员未完全同步
                    pendingTeams.add(team);
                } else {
                    //成员数量一致，版本号不一致
                    if (team.getMembersVersion() * 31 + team.getOrgVersion() != json.getLong("Ver")) {
                        pendingTeams.add(team);
                    } else {
                        //版本号一致，发出事件通知刷新
                        TeamManager.getInstance().notifyTeamsChanged();
                    }
                }

                // Hands over a clone because the list is cleared right after; the rest of a
                // partial batch is flushed by fetchStructure.
                if (pendingTeams.size() >= 30) {
                    TeamManager.getInstance().fetchBatchMembers((ArrayList<TeamInfo>) pendingTeams.clone(), isForce);
                    pendingTeams.clear();
                }
            }
        }
        return count;
    }

    /**
     * Counts consecutive empty "my teams" builds; fetchStructure and any non-empty build set it
     * back to 0.
     */
    AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Enterprise mode only. A changed version triggers a counting pass that sets
     * TeamManager.syncCount to twice the Org count, e.g. 6 Orgs give 12, then a full parse into
     * tempStructure and tempOpenTeams, which are swapped in even when parsing throws.
     */
    public final void fetchStructure(final boolean isForce) {
        if (ManifestMeta.isEnterpriseMode(context)) {
            //重置counter
            if (structure.getCount() == 0) structureVersion = -1;
            retryCount.set(0);

            HashMap<String, Object> params = new HashMap<String, Object>(1);
            params.put("Ver", structureVersion);

            ApiHelper.getInstance().addRequest("/api/Org/GetStructure", params, true, isForce, new ApiHelper.ResponseCallback() {
                @Override
                public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                    if (isSuccess && jsonObject != null) {
                        Logger2.logInfo("GetStructure", jsonObject.toString());
                    } else {
                        // A failed request leaves the tree and version as they are and still
                        // returns true.
                        return true;
                    }

                    try {
                        long tmpStructureVersion = jsonObject.getLong("Ver");
                        // An unchanged version returns true without parsing or notifying.
                        if (structureVersion == tmpStructureVersion) {
                            //版本号一致
                        } else {
                            JSONArray structures = jsonObject.getJSONArray("Structure");
                            structureVersion = tmpStructureVersion;

                            int count = 0;
                            for (int i = 0; i < structures.size(); i++) {
                                JSONObject structureNode = structures.getJSONObject(i);
                                count += parseStructureNode(structureNode, null, true, 0, isForce, true);
                            }
                            TeamManager.getInstance().syncCount.set(count * 2);
                            TeamManager.getInstance().refreshCount.set(0);

                            tempStructure = new CompanyStructure();
                            tempOpenTeams = new ContactGroup();
                            // Because of finally, a JSON error swaps in the partial tree and
                            // notifies before the catch below returns false.
                            try
                            {
                                for (int i = 0; i < structures.size(); i++) {
                                    JSONObject structureNode = structures.getJSONObject(i);
                                    parseStructureNode(structureNode, tempStructure, true, 0, isForce, false);
                                }
                            }
                            finally {
                                openTeams = tempOpenTeams;
                                structure = tempStructure;
                                tempStructure = null;
                                tempOpenTeams = null;

                                //立即触发一次通讯录变化事件
                                notifyStructureChanged();
                            }
                            //剩余未处理的工作，先尝试执行
                            if (pendingTeams.size() > 0) {
                                TeamManager.getInstance().fetchBatchMembers((ArrayList<TeamInfo>)pendingTeams.clone(), isForce);
                                pendingTeams.clear();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Joins the identity numbers the user holds in each certified joined team, comma-separated;
     * teams giving [1, 3] and [2] return "1,3,2", and no match gives an empty string.
     */
    public String getIdentitiesString() {
        String val = "";
        ArrayList<Long> allMyTeamIds = new ArrayList<Long>();
        allMyTeamIds.addAll(this.getJoinedTeams().getTeams());
        for (Long myTeamId : allMyTeamIds) {
            TeamInfo myTeam = TeamManager.getInstance().getTeam(myTeamId, false);
            if (myTeam != null) {
                if (myTeam.isCertified() == false) {
                    //认证学校未处理
                    continue;
                }
                MemberIdentity myIden = myTeam.getMemberIdentity(LoginInformation.getInstance().userId);
                if (myIden != null) {
                    for (Integer iden : myIden.getIdentities()) {
                        if (val != "") val += ",";
                        val += iden;
                    }
                }
            }
        }
        return val;
    }

    /**
     * Set by TeamStatusTask once the member statuses it fetched are saved; saved and loaded with
     * the other markers.
     */
    public long teamStatusVersion = -1;

    //保存组织架构变化信息
    final void applyStructureGroups(CompanyStructure source, UserGroup dest, long topId, int level) {
        ArrayList<Long> existIds = new ArrayList<Long>();
        //先添加子组织架构
        for (int sourceGroupIndex=0; sourceGroupIndex<source.getGroups().size(); sourceGroupIndex++) {
            CompanyStructure sourceGroup = source.getGroups().get(sourceGroupIndex);
            if (sourceGroup.isHideAllOrgs()) {
                //不需要处理
                continue;
            }
            UserGroup destGroup = null;
            for (int i=0; i<dest.getGroups().size(); i++) {
                if (dest.getGroups().get(i).getId() == sourceGroup.getId()) {
                    destGroup = dest.getGroups().get(i);
                    break;
                }
            }
            if (destGroup == null) {
                destGroup = new UserGroup();
                dest.addGroup(destGroup);
            }

            destGroup.setOrder(sourceGroup.getOrder());
            destGroup.setName(sourceGroup.getName());
            // Ids are copied from the source so the id match finds this entry on the next merge
            // into the same tree.
            destGroup.setId(sourceGroup.getId());
            destGroup.setLevel(level);
            existIds.add(destGroup.getId());

            // With topId -1 each top-level child passes its own index down, so the third child and
            // all its descendants get topId 2; any other topId is passed through unchanged.
            applyStructureGroups(sourceGroup, destGroup, topId == -1 ? sourceGroupIndex : topId, level + 1);
        }
        //再添加子组
        for (int index=0; index<source.getTeams().size(); index++) {
            long teamId = source.getTeams().get(index);
            TeamInfo team = TeamManager.getInstance().getTeam(teamId, true);
            // Sets the version to -1 and starts a forced fetchStructure from inside this rebuild.
            if (team.getName().length() == 0) {
                //出现无效团队，可能是被隐藏了
                structureVersion = -1;
                fetchStructure(true);
                return;
            }

            UserGroup destTeam = null;
            for (int i=0; i<dest.getGroups().size(); i++) {
                // Team entries use the negative team id so they cannot match a structure group
                // with the same numeric id in the same child list.
                if (dest.getGroups().get(i).getId() == -team.getId()) {
                    destTeam = dest.getGroups().get(i);
                    break;
                }
            }
            if (destTeam == null) {
                destTeam = new UserGroup();
                dest.addGroup(destTeam);
            }
            destTeam.setOrder(team.getOrder());
            destTeam.setName(team.getName());
            destTeam.setId(-team.getId());
            destTeam.setTopId(topId == -1 ? index : topId);
            destTeam.setLevel(level);
            destTeam.setTeamId(team.getId());
            existIds.add(destTeam.getId());

            // Member lists are rebuilt from the team on every pass, so removed members disappear.
            destTeam.getUsers().clear();
            for (int i=0; i<team.getUserGroup().getUsers().size(); i++) {
                destTeam.addUser(team.getUserGroup().getUsers().get(i));
            }
            applyTeamGroups(team.getId(), team.getUserGroup(), destTeam, topId == -1 ? index : topId, level + 1);
        }

        //移除没有的组织架构信息
        for (int destIndex = dest.getGroups().size()-1; destIndex >= 0; destIndex--) {
            if (!existIds.contains(dest.getGroups().get(destIndex).getId())) {
                dest.getGroups().remove(destIndex);
            }
        }
        // Collections.sort is stable, so groups with equal order keep their current relative
        // order.
        Collections.sort(dest.getGroups(), new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                UserGroup left = (UserGroup)lhs;
                UserGroup right = (UserGroup)rhs;
                return (left.getOrder() < right.getOrder()) ? -1 : (left.getOrder() > right.getOrder()) ? 1 : 0;
            }
        });
    }

    /**
     * Mirrors a team's nested subgroups into dest with the same match, reuse and removal rules as
     * applyStructureGroups, stamping teamId and topId on every level; unlike the structure merge
     * it does not sort.
     */
    private void applyTeamGroups(long teamId, UserGroup source, UserGroup dest, long topId, int level) {
        ArrayList<Long> existIds = new ArrayList<Long>();
        for (int sourceGroupIndex=0; sourceGroupIndex<source.getGroups().size(); sourceGroupIndex++) {
            UserGroup destGroup = null;
            for (int i=0; i<dest.getGroups().size(); i++) {
                if (dest.getGroups().get(i).getId() == source.getGroups().get(sourceGroupIndex).getId()) {
                    destGroup = dest.getGroups().get(i);
                    break;
                }
            }
            if (destGroup == null) {
                destGroup = new UserGroup();
                dest.addGroup(destGroup);
            }

            destGroup.setName(source.getGroups().get(sourceGroupIndex).getName());
            destGroup.setId(source.getGroups().get(sourceGroupIndex).getId());
            destGroup.setLevel(level);
            destGroup.setTeamId(teamId);
            destGroup.setTopId(topId);
            existIds.add(destGroup.getId());

            applyTeamGroups(teamId, source.getGroups().get(sourceGroupIndex), destGroup, topId, level+1);

            // Users are copied after the recursion, replacing any users the reused group held.
            destGroup.getUsers().clear();
            for (int i=0; i<source.getGroups().get(sourceGroupIndex).getUsers().size(); i++) {
                destGroup.addUser(source.getGroups().get(sourceGroupIndex).getUsers().get(i));
            }
        }

        //移除没有的组织架构信息
        for (int destIndex = dest.getGroups().size()-1; destIndex >= 0; destIndex--) {
            if (!existIds.contains(dest.getGroups().get(destIndex).getId())) {
                dest.getGroups().remove(destIndex);
            }
        }
    }

    /**
     * Turns a single team into the root of the "my teams" tree: it takes the team's negated id and
     * members, and its subgroups start at level 1.
     */
    private void applyTeamGroup(TeamInfo destTeam, UserGroup dest) {
        dest.setName(destTeam.getName());
        dest.setId(-destTeam.getId());
        dest.setTeamId(destTeam.getId());

        dest.getUsers().clear();
        for (int i=0; i<destTeam.getUserGroup().getUsers().size(); i++) {
            dest.addUser(destTeam.getUserGroup().getUsers().get(i));
        }
        applyTeamGroups(destTeam.getId(), destTeam.getUserGroup(), dest, -1, 1);
    }

    /**
     * One child per team at level 1, keyed by negated team id, with each team's subgroups from
     * level 2; children for teams no longer listed are removed.
     */
    private void applyTeamSubgroups(List<TeamInfo> teams, UserGroup dest) {
        ArrayList<Long> existIds = new ArrayList<Long>();
        for (int teamIndex = 0; teamIndex< teams.size(); teamIndex++) {
            TeamInfo destTeam = teams.get(teamIndex);
            UserGroup destGroup = null;
            for (int i=0; i<dest.getGroups().size(); i++) {
                if (dest.getGroups().get(i).getId() == -destTeam.getId()) {
                    destGroup = dest.getGroups().get(i);
                    break;
                }
            }
            if (destGroup == null) {
                destGroup = new UserGroup();
                dest.addGroup(destGroup);
            }

            destGroup.setName(destTeam.getName());
            destGroup.setId(-destTeam.getId());
            destGroup.setLevel(1);
            destGroup.setTeamId(destTeam.getId());
            existIds.add(destGroup.getId());

            destGroup.getUsers().clear();
            for (int i = 0; i< destTeam.getUserGroup().getUsers().size(); i++) {
                destGroup.addUser(destTeam.getUserGroup().getUsers().get(i));
            }

            applyTeamGroups(destTeam.getId(), destTeam.getUserGroup(), destGroup, -1, 2);
        }

        //移除没有的组织架构信息
        for (int destIndex = dest.getGroups().size()-1; destIndex >= 0; destIndex--) {
            if (!existIds.contains(dest.getGroups().get(destIndex).getId())) {
                dest.getGroups().remove(destIndex);
            }
        }
    }

    public long teamsVersion = -1;
    /**
     * Written on the prefetch thread and read by uiHandler, always under lock.
     */
    UserGroup pendingAllStructures = null;
    UserGroup pendingMyTeams = null;
    final Object lock = new Object();
    /**
     * Message 1 publishes the built org tree and message 2 the built "my teams" tree, each
     * followed by onStructureChanged.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                synchronized (lock) {
                    allStructures = pendingAllStructures;
                    pendingAllStructures = null;
                }
                if (listener != null) {
                    listener.onStructureChanged();
                }
            }
            if (msg.what == 2) {
                synchronized (lock) {
                    myTeams = pendingMyTeams;
                    pendingMyTeams = null;
                }
                if (listener != null) {
                    listener.onStructureChanged();
                }
            }
        }
    };

    public final List<Long> getUserTeams(long userId) {
        return structure.getUserTeams(userId);
    }

    /**
     * Runs on the prefetch thread. It keeps the user's teams that are known, list the user as a
     * member, and appear in structure, and shapes pendingMyTeams by how many remain. No team gives
     * a named empty root and asks retryHandler to try again, one team becomes the root itself, and
     * more become children of a named root.
     */
    private void copyStructureToMyTeams() {
        long start = System.nanoTime();

        synchronized (lock) {
            List<TeamInfo> teams = new ArrayList<TeamInfo>();
            myTeamIds = structure.getUserTeams(LoginInformation.getInstance().userId);

            for (Long id : myTeamIds) {
                TeamInfo teamInfo = TeamManager.getInstance().getTeam(id, false);
                // Membership passes if either the team's member id list or its user group holds
                // the signed-in user.
                if (teamInfo != null
                        && (teamInfo.getMemberList().contains(LoginInformation.getInstance().userId) || teamInfo.getUserGroup().hasUser(LoginInformation.getInstance().getUser()))
                        && structure.hasTeam(teamInfo)) {
                    teams.add(teamInfo);
                }
            }

            Logger2.logDebug(getClass().getName(),
                    "getMyTeams use time = " + (System.nanoTime() - start) / 1000000 + "ms"
                            + "  teams.size = " + teams.size()
                            + " myTeams.size = " + myTeamIds.size());

            start = System.nanoTime();

            pendingMyTeams = new UserGroup();

            // Each empty result bumps retryCount before posting message 2; after ten rescheduled
            // tries the eleventh empty result finds a count of 11, resets it and stops.
            if (teams.size() == 0) {
                // my
                pendingMyTeams.setId(Long.MIN_VALUE);
                pendingMyTeams.setName(context.getString(R.string.address_book_action_my_structures));

                retryCount.incrementAndGet();
                retryHandler.sendEmptyMessage(2);
            } else if (teams.size() == 1) {
                // team
                retryCount.set(0);
                applyTeamGroup(teams.get(0), pendingMyTeams);

                Logger2.logDebug(getClass().getName(), "getMyTeams count = " + pendingMyTeams.getCount());
            } else {
                // 多组织结构
                retryCount.set(0);

                pendingMyTeams.setId(Long.MIN_VALUE);
                pendingMyTeams.setName(context.getString(R.string.address_book_action_my_structures));
                applyTeamSubgroups(teams, pendingMyTeams);
            }
        }

        Logger2.logDebug(getClass().getName(), "copyStructureToMyCompany use time = " + (System.nanoTime() - start) / 1000000 + "ms");

        // Posted after the lock is released so uiHandler can take it.
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Enterprise mode only. The first timeout starts a low-priority thread that builds myTeams and
     * then allStructures. A timeout while that thread runs posts message 1 again, so another
     * rebuild follows the running one.
     */
    private DelayedTrigger refreshTrigger = new DelayedTrigger() {
        @Override
        protected void onTimeout() {
            if (ManifestMeta.isEnterpriseMode(context)) {

                if (prefetchThread == null) {
                    prefetchThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            copyStructureToMyTeams();
                            {
                                long start = System.nanoTime();
                                synchronized (lock) {
                                    // The tree is built into a new group, so the reuse-by-id in
                                    // applyStructureGroups finds nothing on this path and every
                                    // node is created.
                                    pendingAllStructures = new UserGroup();
                                    // With one top-level structure its children sit directly under
                                    // a root named after it with topId 0; a hidden one leaves the
                                    // root empty and unnamed.
                                    if (structure.getGroups().size() == 1) {
                                        if (!structure.getGroups().get(0).isHideAllOrgs()) {
                                            pendingAllStructures.setName(structure.getGroups().get(0).getName());
                                            applyStructureGroups(structure.getGroups().get(0), pendingAllStructures, 0, 1);
                                        }
                                    } else {
                                        pendingAllStructures.setId(Long.MIN_VALUE);
                                        pendingAllStructures.setName(context.getString(R.string.address_book_action_all_structures));
                                        applyStructureGroups(structure, pendingAllStructures, -1, 1);
                                    }
                                }
                                uiHandler.sendEmptyMessage(1);
                                Logger2.logDebug(ContactManager.this.getClass().getName(), "copyStructureToCompany use time = " + (System.nanoTime() - start) / 1000000 + "ms");
                            }
                            // Cleared after the work so the next timeout can start a new thread.
                            prefetchThread = null;
                        }
                    });

                    prefetchThread.setPriority(Thread.MIN_PRIORITY);
                    prefetchThread.start();
                } else {
                    retryHandler.sendEmptyMessage(1);
                }
            }
        }
    };
    Thread prefetchThread = null;

    /**
     * Debounced: each call restarts the 3000 timeout on refreshTrigger, so a burst of changes
     * leads to one rebuild.
     */
    public final void notifyStructureChanged() {
        retryHandler.sendEmptyMessage(1);
    }

    /**
     * Message 1 is the plain refresh request; message 2 is a retry after an empty "my teams" build
     * and is dropped once retryCount passes 10.
     */
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listener != null && listener.isReady()) {
                    refreshTrigger.reset();
                    refreshTrigger.scheduleTimeout(3000);
                }
            }
            if (msg.what == 2) {
                if (retryCount.get() > 10) {
                    retryCount.set(0);
                } else if (listener != null && listener.isReady()) {
                    refreshTrigger.reset();
                    refreshTrigger.scheduleTimeout(3000);
                }
            }
        }
    };


    /**
     * Sends Ver only when not forced and the JSON cache exists, otherwise sets teamsVersion to -1.
     * The reply's entries become new ungrouped and joined team groups; teams missing from the new
     * lists are removed from TeamManager, then the new groups are swapped in and the listener
     * told.
     */
    public void fetchJoinTeams(final boolean isForce) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        if (isForce == false && getPreference("JoinTeams", "") != "") {
            //仅非强制刷新时使用版本
            params.put("Ver", teamsVersion);
        } else {
            teamsVersion = -1;
        }

        ApiHelper.getInstance().addRequest("/api/Team/GetJoinTeams", params, false, isForce, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                if (isSuccess && jsonObject != null) {
                    Logger2.logInfo("GetJoinTeams", jsonObject.toString());
                } else {
                    return true;
                }

                try {
                    ContactGroup allTeams = new ContactGroup();
                    ContactGroup tmpUngroupedTeams = new ContactGroup();

                    long ver = jsonObject.getLong("Ver");
                    JSONArray teamArray = null;

                    // Same cache rule as fetchFriends: same Ver with no non-empty JoinTeams array
                    // rebuilds from the cached JSON.
                    if (teamsVersion == ver && !(jsonObject.containsKey("JoinTeams") && jsonObject.getJSONArray("JoinTeams").size() > 0)) {
                        //版本一致且版本目录为0，直接读取本地缓存
                        teamArray = JSON.parseArray(getPreference("JoinTeams", "[]"));
                    } else {
                        if (jsonObject.containsKey("JoinTeams")) {
                            teamArray = jsonObject.getJSONArray("JoinTeams");
                            teamsVersion = ver;
                            setPreference("JoinTeams", teamArray.toString());
                        }
                    }

                    //没有结果时，不进行更新
                    if (teamArray == null) return true;
                    if (teamArray != null) {

                        //一个组织列表
                        for (int tg = 0; tg < teamArray.size(); tg++) {
                            JSONObject teamGroup = teamArray.getJSONObject(tg);
                            long id = teamGroup.getLong("ID");
                            ContactGroup group;
                            // An entry with ID -1 fills the ungrouped list; every other entry goes
                            // into the one joined group, whose id and name end as those of the
                            // last such entry.
                            if (id == -1) {
                                group = tmpUngroupedTeams;
                            } else {
                                group = allTeams;
                            }
                            group.setId(id);
                            if (teamGroup.containsKey("Name")) {
                                group.setName(teamGroup.getString("Name"));
                            }

                            if (teamGroup.containsKey("JoinTeams")) {
                                JSONArray teamArray2 = teamGroup.getJSONArray("JoinTeams");

                                for (int t = 0; t < teamArray2.size(); t++) {
                                    JSONObject jsonTeam = teamArray2.getJSONObject(t);
                                    TeamInfo team = TeamManager.getInstance().parseTeam(jsonTeam);
                                    team.setGroupID(group.getId());
                                    group.addTeam(team);

                                    // Members refetch whenever the team's membersVersion differs
                                    // from the reply's Ver; for others the same two rules as
                                    // parseStructureNode apply, with true passed only when the
                                    // member list is incomplete.
                                    if (TeamManager.getInstance().isMember(team)) {
                                        if (team.getMembersVersion() != ver) {
                                            //开启同步成员
                                            TeamManager.getInstance().fetchMembers(team, false);
                                        }
                                    } else if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                                        //成员未完全同步
                                        TeamManager.getInstance().fetchMembers(team, true);
                                    } else {
                                        //成员数量一致，版本号不一致
                                        if (team.getMembersVersion() * 31 + team.getOrgVersion() != ver) {
                                            TeamManager.getInstance().fetchMembers(team, false);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //移除不用的群
                    {
                        // Cloned so removeTeam cannot change the list being walked; ids in the old
                        // joined list but not the new one, e.g. old [5, 8] and new [5], remove
                        // team 8.
                        ArrayList<Long> oldTeams = (ArrayList<Long>) joinedTeams.getTeams().clone();
                        ArrayList<Long> newTeams = allTeams.getTeams();
                        for (int i=0; i<oldTeams.size(); i++) {
                            long oldTeamId = oldTeams.get(i);
                            if (newTeams.contains(oldTeamId) == false) {
                                //原群已经不存在了，删除这些群邀请信息
                                TeamManager.getInstance().removeTeam(TeamManager.getInstance().getTeam(oldTeamId, true));
                            }
                        }
                    }
                    //移除不用的内聘群
                    {
                        ArrayList<Long> oldTeams = (ArrayList<Long>) ungroupedTeams.getTeams().clone();
                        ArrayList<Long> newTeams = tmpUngroupedTeams.getTeams();
                        for (int i=0; i<oldTeams.size(); i++) {
                            long oldTeamId = oldTeams.get(i);
                            if (newTeams.contains(oldTeamId) == false) {
                                //原群已经不存在了，删除这些群邀请信息
                                TeamManager.getInstance().removeTeam(TeamManager.getInstance().getTeam(oldTeamId, true));
                            }
                        }
                    }
                    // Swapped only after the removals, so the listener sees lists that match
                    // TeamManager.
                    joinedTeams = allTeams;
                    ungroupedTeams = tmpUngroupedTeams;
                    if (listener != null) {
                        listener.onTeamsChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        });
    }

    public long statusVersion = -1;
    /*#pragma mark - Status*/
    public void fetchStatus(final boolean isForce) {
        // Sends Ver only when not forced and the status cache exists. On a reply it clears the
        // status of the device entry, friends and custom-group members, then applies every status
        // entry, saves the changed users, re-sorts the groups and notifies.
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        if (isForce == false && getPreference("Status", "") != "") {
            //仅非强制刷新时使用版本
            params.put("Ver", statusVersion);
        } else {
            statusVersion = -1;
        }

        ApiHelper.getInstance().addRequest("/api/Statuses/GetAllStatus", params, true, isForce, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                if (isSuccess && jsonObject != null) {
                    try {
                        Logger2.logInfo("GetAllStatus", jsonObject.toString());
                        long ver = jsonObject.getLong("Ver");
                        JSONArray statusArray = null;
                        // Same cache rule as fetchFriends: same Ver with no non-empty Status array
                        // reapplies the cached JSON.
                        if (statusVersion == ver && !(jsonObject.containsKey("Status") && jsonObject.getJSONArray("Status").size() > 0)) {
                            //版本一致且版本目录为0，直接读取本地缓存
                            statusArray = JSON.parseArray(getPreference("Status", "[]"));
                        } else {
                            statusArray = jsonObject.getJSONArray("Status");
                            statusVersion = ver;
                            setPreference("Status", statusArray.toString());
                        }

                        List<User> updatedUsers = new ArrayList<User>(200);

                        //更新在线状态信息，先把所有用户的在线状态隐藏
                        OnlineUserManager.getInstance().addPendingRequest();
                        try {
                            User user = OnlineUserManager.getInstance().getContactById(ID_DEVICE, true, true);
                            // Blacklist and rootGroup members are not reset here, so they keep
                            // their last status unless the reply updates them.
                            if (user != null) user.resetStatus();

                            for (long uid : friends.getUsers()) {
                                user = OnlineUserManager.getInstance().getContactById(uid, true, true);
                                if (user != null) user.resetStatus();
                            }
                            for (UserGroup g : customGroups) {
                                for (long uid : g.getUsers()) {
                                    user = OnlineUserManager.getInstance().getContactById(uid, true, true);
                                    if (user != null) user.resetStatus();
                                }
                            }

                            Logger2.logInfo("set UserState",  statusArray.toString());
                            //应用状态信息
                            for (int i=0; i<statusArray.size(); i++) {
                                JSONObject status = statusArray.getJSONObject(i);
                                user = OnlineUserManager.getInstance().applyStateUpdate(status);
                                if (user != null) updatedUsers.add(user);
                            }
                        } finally {
                            OnlineUserManager.getInstance().removePendingRequest();
                        }
                        // Groups are re-sorted once the updated users are saved; both branches
                        // notify.
                        UserRepository.getInstance().saveUsers(updatedUsers, new UserRepository.Callback() {
                            @Override
                            public void onDone() {
                                friends.sort(context);
                                blacklist.sort(context);
                                for (UserGroup g : customGroups) {
                                    g.sort(context);
                                }
                                if (isForce) {
                                    //强制执行
                                    if (listener != null) {
                                        listener.onStatusChanged();
                                    }
                                } else if (listener != null) {
                                    listener.onStatusChanged();
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        if (listener != null) {
                            listener.onStatusChanged();
                        }
                    }
                } else {
                    // A failed request still notifies, so the UI can redraw with the current
                    // statuses.
                    if (listener != null) {
                        listener.onStatusChanged();
                    }
                }
                return true;
            }
        });
    }

    public interface UserCallback {
        void onResult(boolean success, User user);
    }

    /**
     * Looks up a user by numeric id; each entry in Infos is parsed, added to rootGroup unless
     * already listed elsewhere, and reported through onUserUpdated.
     */
    public void fetchBaseShowInfo(final long uid, final UserCallback userCallback) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("UID", uid);
        ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", params, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                User user = null;
                if (isSuccess && jsonObject != null) {
                    Logger2.logInfo("GetBaseShowInfo", jsonObject.toString());
                } else {
                    if (userCallback != null) {
                        userCallback.onResult(false, null);
                    }
                    return true;
                }

                try {
                    JSONArray userArray = jsonObject.getJSONArray("Infos");
                    for (int i=0; i<userArray.size(); i++) {
                        JSONObject userJson = userArray.getJSONObject(i);
                        user = OnlineUserManager.getInstance().parseContact(userJson);

                        //加到默认组中
                        addToDefaultGroup(user);

                        if (listener != null) {
                            listener.onUserUpdated(user);
                        }
                    }

                    // The callback gets the last parsed user, and an empty Infos array reports
                    // success with a null user.
                    if (userCallback != null) {
                        userCallback.onResult(true, user);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (userCallback != null) {
                        userCallback.onResult(false, null);
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Phone-number or openId variant: the value goes under the same UID key, and the rest is
     * identical.
     */
    public void fetchBaseShowInfo(final String phone, final UserCallback userCallback) {
        // As in the numeric variant, the callback gets the last parsed user, or null with success
        // when Infos is empty.
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("UID", phone);
        ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", params, false, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                User user = null;
                if (isSuccess && jsonObject != null) {
                    Logger2.logInfo("GetBaseShowInfo", jsonObject.toString());
                } else {
                    if (userCallback != null) {
                        userCallback.onResult(false, null);
                    }
                    return true;
                }

                try {
                    JSONArray userArray = jsonObject.getJSONArray("Infos");
                    for (int i=0; i<userArray.size(); i++) {
                        JSONObject userJson = userArray.getJSONObject(i);
                        user = OnlineUserManager.getInstance().parseContact(userJson);

                        //加到默认组中
                        addToDefaultGroup(user);

                        if (listener != null) {
                            listener.onUserUpdated(user);
                        }
                    }

                    if (userCallback != null) {
                        userCallback.onResult(true, user);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (userCallback != null) {
                        userCallback.onResult(false, null);
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Opens the friend request page of the contacts app (197) for the user, the page the add-friend
     * QR code leads to. The request itself goes through that page.
     */
    public final void addFriend(Activity activity, User user, ApiHelper.ResponseCallback callback) {
        XWalkLauncher.open(activity, AppRegistry.getInstance().findApp(197),
                "app://197/verify.html?openid=" + user.getOpenId(), null, "", false);
    }

    /**
     * Adds a user to rootGroup only when allStructures, blacklist, friends and every custom group
     * lack it; favorites and rootGroup itself are not checked first.
     */
    public final void addToDefaultGroup(User u) {
        if (allStructures.hasUser(u)) return;
        if (blacklist.hasUser(u)) return;
        if (friends.hasUser(u)) return;

        boolean exists = false;
        for (UserGroup g : customGroups) {
            if (g.hasUser(u)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            rootGroup.addUser(u);
        }
    }

    /*#pragma mark - state*/
    private String userScopedFileName(String name) {
        // Prefix is the MD5 of both server addresses plus the user id, e.g.
        // "<md5>_42_friends.bin", so each server and account pair keeps its own files.
        return Md5.hash(ManifestMeta.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl)
                + "_" + LoginInformation.getInstance().userId + "_" + name;
    }

    /**
     * Renames the current file to the backup name after deleting any older backup, so loadState's
     * second attempt finds the previous save if the new write fails.
     */
    private void backupFile(String fileName) {
        final File f = new File(context.getFilesDir() + "/" + userScopedFileName(fileName));
        if (f.exists()) {
            //备份文件
            File bf = new File(f.getAbsoluteFile() + STATE_FILE_BACKUP);
            if (bf.exists()) {
                //删除旧的备份
                bf.delete();
            }
            //重命名为备份
            f.renameTo(bf);
        }
    }

    /**
     * Stages version markers and group sizes, then writes the three files, each after backing up
     * the last one, in the order loadState reads them. Preferences are committed only after all
     * three files succeed, so a failed save returns false with the old markers kept. backupFile
     * and userScopedFileName use the context field, not the parameter.
     */
    public boolean saveState(SharedPreferences state, Context context) {
        long t = SystemClock.elapsedRealtime();
        Logger2.logInfo("Contacts", "saveState start");

        SharedPreferences.Editor editor = state.edit();
        editor.putLong(STATE_VERSION, SAVE_VERSION);
        editor.putString(STATE_GROUP_VERSION, groupsVersion);
        editor.putString(STATE_FRIEND_VERSION, friendsVersion);
        editor.putString(STATE_BLACKLIST_VERSION, blacklistVersion);
        editor.putLong(STATE_BRANCH_VERSION, companyBranchVersion);
        editor.putLong(STATE_BRANCH_INFO_VERSION, companyBranchInfoVersion);
        editor.putLong(STATE_TEAM_VERSION, teamsVersion);
        editor.putLong(STATE_STATUS_VERSION, statusVersion);
        editor.putLong(STATE_REMARK_VERSION, remarksVersion);
        editor.putLong(STATE_STRUCTURE_VERSION, structureVersion);
        editor.putLong(STATE_TEAM_STATUS_VERSION, teamStatusVersion);
        //保存分组数量，用于计算是否异常
        editor.putLong(STATE_DEFAULT_GROUP_COUNT, friends.getCount());
        editor.putLong(STATE_CUSTOM_GROUP_COUNT, customGroups.size());
        // loadState compares these sizes with the groups it reads back and clears versions on a
        // mismatch.
        editor.putLong(STATE_STRUCTURE_COUNT, structure.getCount());

        FileOutputStream fos = null;
        try {
            //保存
            backupFile(STATE_FRIEND_FILENAME);
            fos = context.openFileOutput(userScopedFileName(STATE_FRIEND_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(friends);
            objectOutputStream.writeObject(customGroups);
            objectOutputStream.writeObject(blacklist);
            objectOutputStream.writeObject(rootGroup);
            objectOutputStream.writeObject(favorites);
            fos.flush();
            fos.close();

            backupFile(STATE_STRUCTURE_FILENAME);
            fos = context.openFileOutput(userScopedFileName(STATE_STRUCTURE_FILENAME), Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(structure);
            objectOutputStream.writeObject(myTeamIds);
            fos.flush();
            fos.close();

            backupFile(STATE_TEAM_FILENAME);
            fos = context.openFileOutput(userScopedFileName(STATE_TEAM_FILENAME), Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(joinedTeams);
            objectOutputStream.writeObject(ungroupedTeams);
            objectOutputStream.writeObject(teamGroups);
            objectOutputStream.writeObject(openTeams);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (fos != null) {
                try { fos.close(); } catch (Exception closeEx) { }
            }
            return false;
        }
        // Committed last, so the markers never describe files that failed to write.
        editor.commit();
        Logger2.logInfo("Contacts", "saveState use time " + (SystemClock.elapsedRealtime() - t));
        return true;
    }
}
