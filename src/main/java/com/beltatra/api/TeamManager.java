/*
 * Keeps a process-wide registry of class groups ("teams") in step with the server. It parses team
 * JSON into TeamInfo objects and writes changed fields to the SQLite "team" table. It stores team
 * cards as JSON in SharedPreferences. It sends team API requests through ApiHelper, whose
 * callbacks update the in-memory models and then broadcast intents so screens refresh. Member data
 * flows from fetchMembers or fetchBatchMembers to the server, then back through applyMembers,
 * which rebuilds the member lists and uses fillOrgNode to rebuild the organization tree. The
 * shared state is TeamRepository's memory cache and weak references, ContactManager's team lists
 * and the public context, which must be assigned before any method that broadcasts or looks up
 * strings.
 */
package com.beltatra.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.TeamDatabase;
import com.beltatra.db.TeamRepository;
import com.beltatra.db.UserRepository;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.EventNames;
import com.beltatra.message.MemberIdentity;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamCard;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.utils.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

public final class TeamManager {
    /**
     * Every broadcast and string-resource lookup in this class goes through this field, so it has
     * to be assigned before removeTeam, the request callbacks or applyMembers run.
     */
    public Context context;
    public static final String RESULT_ID = "resultID";
    public static final String RESULT_TAG = "resultTag";

    public AtomicInteger syncCount = new AtomicInteger(0);
    /**
     * Counts team refresh events; notifyTeamsChanged and each team successfully applied from a
     * batch response add one.
     */
    public AtomicInteger refreshCount = new AtomicInteger(0);

    private User currentUser = new User();
    /**
     * 本地设置变量
     */
    public SharedPreferences preferences;

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static TeamManager instance = new TeamManager();

    /**
     * 供回调类保存班群名片
     */
    static void saveTeamCard(TeamManager manager, long teamID, TeamCard card) {
        // Stores the card under teamCardKey(teamID), as produced by cardToJson, so parseCard can
        // read it back. commit() writes synchronously, so the card is on disk before the callback
        // continues.
        SharedPreferences.Editor editor = manager.preferences.edit();
        editor.putString(teamCardKey(teamID), cardToJson(card));
        editor.commit();
    }

    /**
     * 供回调类解析班群成员
     */
    static boolean applyTeamMembers(TeamManager manager, JSONObject data, TeamInfo team) {
        // Lets TeamMembersCallback reach the private applyMembers. It returns applyMembers'
        // result: true means parsing failed.
        return manager.applyMembers(data, team);
    }

    private TeamManager() {
    }

    public static TeamManager getInstance() {
        return instance;
    }

    public static final boolean isMember(TeamInfo team) {
        // A team counts as a member only if its id is in the ungrouped teams list; the other
        // ContactManager lists are not consulted.
        return ContactManager.getInstance().getUngroupedTeams().getTeams().contains(team.getId());
    }

    public static final TeamInfo getTeam(long teamID, boolean autoCreate) {
        return TeamRepository.getInstance().getTeam(teamID, autoCreate);
    }

    public static final void saveTeam(TeamInfo team) {
        // Writes a team row only when there is something to write. A team with a null or empty
        // name, or one whose DB lock is set (applyMembers sets it while parsing members), is
        // skipped entirely.
        boolean bNew = false;
        TeamRepository teamRepository = TeamRepository.getInstance();
        if (team != null) {
            if (team.getName() != null) {
                if (team.getName().length() != 0) {
                    if (!team.isLockSaveDB()) {
                        // The MD5 is read before toJSONString runs and compared after it. The info
                        // column is therefore written only when that call leaves a different MD5
                        // on the team; otherwise only a name change causes a write.
                        String lastInfoMD5 = team.getLastInfoMD5();
                        String strInfo = team.toJSONString();
                        if (team.isNameChanged() || !lastInfoMD5.equals(team.getLastInfoMD5())) {
                            TeamDatabase teamDatabase = teamRepository.getTeamDatabase();
                            teamDatabase.lockWrite();
                            try {
                                // The existence check and the write both happen inside the write
                                // lock, so another writer cannot insert the same teamID between
                                // them.
                                bNew = !teamRepository.hasTeam(team.getId());
                                ContentValues cv = new ContentValues();
                                if (bNew) {
                                    //如果是新的班群，设置班群ID
                                    cv.put("teamID", team.getId());
                                }
                                if (!lastInfoMD5.equals(team.getLastInfoMD5())) {
                                    //有班群信息更新
                                    cv.put("teamInfo", strInfo);
                                }
                                if (team.isNameChanged()) {
                                    //班群名称更新
                                    cv.put("teamName", team.getName());
                                    cv.put("teamPinyin", team.getNamePinYin());
                                    cv.put("teamOrder", team.getOrder());
                                }
                                SQLiteDatabase db = teamDatabase.getWritableDatabase();
                                // For a new team, the row carries teamID plus whichever of info
                                // and name changed. If the insert throws, the same values are
                                // applied as an update, so a row that appeared in the meantime is
                                // still brought up to date.
                                if (bNew) {
                                    try {
                                        db.insert("team", null, cv);
                                    } catch (Exception ex1) {
                                        db.update("team", cv, "teamID = ?",
                                                new String[]{String.valueOf(team.getId())});
                                    }
                                } else {
                                    db.update("team", cv, "teamID = ?",
                                            new String[]{String.valueOf(team.getId())});
                                }
                                // The flag is cleared only after the write has been issued. If it
                                // were not cleared, every later save would rewrite the name,
                                // pinyin and order columns.
                                team.setNameChanged(false);
                            } finally {
                                // The unlock is in finally so that a failed insert or update
                                // cannot leave the team database locked for other writers.
                                teamDatabase.unlockWrite();
                            }
                        }
                    }
                }
            }
        }
    }

    public static final void clearCache() {
        TeamRepository teamRepository = TeamRepository.getInstance();
        // Both the LRU cache and the weak-reference map are cleared under the same monitor that
        // removeTeam uses, so no lookup sees one cleared and the other still filled.
        synchronized (teamRepository.memoryCache) {
            teamRepository.memoryCache.evictAll();
            teamRepository.weakRefs.clear();
        }
    }

    public static final void clearRemarks() {
        // Blanks the remark on every team object still reachable through a weak reference. Teams
        // already collected are skipped and simply reload later without a cached remark.
        for (WeakReference<TeamInfo> teamWeakReference : TeamRepository.getInstance().weakRefs
                .values()) {
            if (teamWeakReference != null) {
                if (teamWeakReference.get() != null) {
                    teamWeakReference.get().setRemark("");
                }
            }
        }
    }

    /**
     * 解析班群信息
     */
    public static final TeamInfo parseTeam(JSONObject obj) {
        TeamInfo result = null;
        try {
            //读取组织详细
            result = TeamManager.getTeam(obj.getLong("ID"), true);
            // "Creater" equal to 1 marks the logged-in user as owner; any other value leaves the
            // existing owner unchanged.
            if (obj.getLong("Creater") == 1) {
                //我创建的班群
                result.setOwner(LoginInformation.getInstance().getUser().id);
            }
            // Each optional key falls back to a neutral default when missing: 0, "", false, TEAM
            // type, or a null location. Fields from an earlier parse are therefore overwritten,
            // not kept.
            result.setNumber(obj.containsKey("Number") ? obj.getLong("Number") : 0);
            result.setName(obj.getString("Name"));
            result.setSchoolId(obj.containsKey("SchoolID") ? obj.getLong("SchoolID") : 0);
            result.setSchoolName(obj.containsKey("SchoolName") ? obj.getString("SchoolName") : "");
            result.setCertified(obj.containsKey("Certified") ? obj.getBoolean("Certified") : false);
            result.setType(obj.containsKey("OrgType")
                    ? TeamInfo.TeamType.valueOf(obj.getIntValue("OrgType")) : TeamInfo.TeamType.TEAM);
            result.setIdentity(obj.containsKey("Identity") ? obj.getString("Identity") : "");
            result.setLocation(obj.containsKey("Address")
                    ? BaiduLocation.fromJSONObject(obj.getString("Address")) : null);
            result.setPhoto(obj.containsKey("Photo") ? obj.getString("Photo") : "");
            result.setMaxMembers(obj.containsKey("MaxMember") ? obj.getIntValue("MaxMember") : 0);
            result.setPosition(obj.containsKey("Order") ? obj.getDouble("Order") : 0);
            // The save runs after every field is set, so one MD5 and name comparison in saveTeam
            // covers all changes made here.
            TeamManager.saveTeam(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void removeTeam(TeamInfo team) {
        TeamRepository teamRepository = TeamRepository.getInstance();
        if (team != null) {
            synchronized (teamRepository.memoryCache) {
                // The team is dropped from the cache and the weak map under one lock. The database
                // delete is then queued on the repository executor, so the row can still exist
                // briefly after this method returns.
                teamRepository.memoryCache.remove(team.getId());
                teamRepository.weakRefs.remove(team.getId());
            }
            if (team != null) {
                final TeamDatabase teamDatabase = teamRepository.getTeamDatabase();
                teamRepository.executor.execute(new TeamRepository.DeleteTeamTask(teamRepository, teamDatabase, team));
            }
        }
        // The team is removed from the ungrouped list, the joined list and every custom group, so
        // it does not reappear under any heading.
        ContactManager.getInstance().getUngroupedTeams().delTeam(team);
        ContactManager.getInstance().getJoinedTeams().delTeam(team);
        for (int i = 0; i < ContactManager.getInstance().teamGroups.size(); i++) {
            ContactManager.getInstance().teamGroups.get(i).delTeam(team);
        }
        // Setting teamsVersion to -1 makes the next team-list fetch differ from any version stored
        // locally.
        ContactManager.getInstance().teamsVersion = -1;
        AppPreferenceManager.getInstance().lock();
        // removeSession runs between lock and unlock. unlock in finally keeps the
        // bracket balanced if it throws.
        try {
            // Removes the chat session for this team, so its conversation leaves the recent list
            // along with the team.
            AppPreferenceManager.getInstance().removeSession(Message2.ChatType.TEAM_MESSAGE, team.getId());
        } finally {
            AppPreferenceManager.getInstance().unlock();
        }
        //发送班群准备好了的消息
        Intent intentReady = new Intent(EventNames.getTeamReadyAction());
        // A "team ready" broadcast tells listeners to redraw team lists that no longer include the
        // removed team.
        context.sendBroadcast(intentReady);
    }

    private static final String TEAM_CARD_FIELD_INFO = "cardInfo";
    private static final String TEAM_CARD_FIELD_VERSION = "version";
    private static final String TEAM_CARD_FIELD_GET_DATE = "cardInfoGetDate";
    private static final String TEAM_CARD_INFO = "teamCardInfo";

    public static final String teamCardKey(long teamID) {
        // Builds the SharedPreferences key for a card; for example, team 42 gives "team_card_42".
        return "team_card_" + String.valueOf(teamID);
    }

    private static final String cardToJson(TeamCard card) {
        JSONObject jsonCardInfo = new JSONObject();
        try {
            // Writes the version, the info object and, when present, the fetch time under the same
            // key constants that parseCard reads, so the two methods round-trip.
            jsonCardInfo.put(TEAM_CARD_FIELD_VERSION, card.infoVersion);
            jsonCardInfo.put(TEAM_CARD_FIELD_INFO, card.info);
            if (card.updateTime != null) {
                jsonCardInfo.put(TEAM_CARD_FIELD_GET_DATE, card.updateTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonCardInfo.toString();
    }

    public static final TeamCard parseCard(String strCardJson) {
        // Starts from a blank card, so any key missing from the stored JSON leaves that field at
        // its TeamCard default.
        TeamCard result = new TeamCard();
        try {
            // A null result from parsing (for example, nothing stored) returns the blank card
            // without marking it failed.
            JSONObject jsonCardInfo = JSON.parseObject(strCardJson);
            if (jsonCardInfo != null) {
                if (jsonCardInfo.containsKey(TEAM_CARD_FIELD_VERSION)) {
                    result.setVersion(jsonCardInfo.getLong(TEAM_CARD_FIELD_VERSION));
                }
                if (jsonCardInfo.containsKey(TEAM_CARD_FIELD_INFO)) {
                    result.setInfo(jsonCardInfo.getJSONObject(TEAM_CARD_FIELD_INFO));
                }
                if (jsonCardInfo.containsKey(TEAM_CARD_FIELD_GET_DATE)) {
                    result.updateTime = jsonCardInfo.getDate(TEAM_CARD_FIELD_GET_DATE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any parse error returns a card with version -1, which will not match a version
            // returned by the server. TeamCardCallback then replaces and saves the card on the
            // next successful fetch.
            result.setVersion(-1);
        }
        return result;
    }

    public final void createDiscussion(final String name, List<User> users, final ApiHelper
            .ResponseCallback callback) {
        // Joins user ids with commas and no trailing separator; for example, users 5 and 9 give
        // "5,9", and an empty list sends "".
        StringBuilder strUserList = new StringBuilder();
        int nIdx = 1;
        for (User user : users) {
            if (nIdx > 1) {
                strUserList.append(",");
            }
            strUserList.append(String.valueOf(user.id));
            nIdx++;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Name", name);
        params.put("Users", strUserList.toString());
        ApiHelper.getInstance().addRequest("/api/Team/CreateDiscussion", params, true, false,
                new ApiHelper.ResponseCallback() {
                    @Override
                    public boolean onResult(boolean success, int code, JSONObject data) {
                        if (success) {
                            try {
                                // A "Result" of 1 means the discussion was created, -1 means the
                                // user has too many discussions, and any other value is a generic
                                // failure. The last two turn success into false and put a
                                // localized message under RESULT_TAG.
                                if (data.getIntValue("Result") == 1) {
                                    long categaryID = data.getLong("ID");
                                    //读取组织详细
                                    TeamInfo teamInfo = TeamManager.getTeam(categaryID, true);
                                    // The new discussion is registered locally from the returned
                                    // ID with group -1 and the current user as owner. It is then
                                    // saved, added to the ungrouped list and added to the recent
                                    // teams, so it shows up without a refetch.
                                    teamInfo.setGroupID(-1);
                                    teamInfo.setId(categaryID);
                                    context.getApplicationContext();
                                    teamInfo.setOwner(IMClientApplication.getLoginInformation().getUser().id);
                                    teamInfo.setName(name);
                                    TeamManager.saveTeam(teamInfo);
                                    context.getApplicationContext();
                                    IMClientApplication.getContactManager().getUngroupedTeams().addTeam(teamInfo);
                                    context.getApplicationContext();
                                    IMClientApplication.getAppPreferenceManager().lock();
                                    try {
                                        context.getApplicationContext();
                                        IMClientApplication.getAppPreferenceManager().addRecentTeam(teamInfo);
                                    } finally {
                                        context.getApplicationContext();
                                        IMClientApplication.getAppPreferenceManager().unlock();
                                    }
                                    // The new ID is placed in the response under RESULT_ID so the
                                    // caller's callback can open the discussion.
                                    data.put(RESULT_ID, categaryID);
                                } else if (data.getIntValue("Result") == -1) {
                                    data.put(RESULT_TAG, context.getString(R.string.too_many_discussion));
                                    success = false;
                                } else {
                                    data.put(RESULT_TAG, context.getString(R.string.create_discussion_fail));
                                    success = false;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                success = false;
                            }
                        }
                        if (callback != null) {
                            callback.onResult(success, code, data);
                        }
                        // Always returns true, also on failure; the failure reaches the caller
                        // only through the success flag passed on.
                        return true;
                    }
                });
    }

    public final void inviteMembers(final TeamInfo team, List<User> users,
                                    final ApiHelper.ResponseCallback callback) {
        StringBuilder strUserList = new StringBuilder();
        // This uses the same comma joining as createDiscussion, but with the counter starting at 0
        // and the comma added once the counter is past 0.
        int nIdx = 0;
        for (User user : users) {
            if (nIdx > 0) {
                strUserList.append(",");
            }
            strUserList.append(String.valueOf(user.id));
            nIdx++;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Users", strUserList.toString());
        ApiHelper.getInstance().addRequest("/api/Team/InviteJoin", params, true, false,
                new ApiHelper.ResponseCallback() {
                    @Override
                    public boolean onResult(boolean success, int code, JSONObject data) {
                        if (success) {
                            context.getApplicationContext();
                            // The invite response is not parsed. The joined teams list is fetched
                            // again (not forced) to pick up any change.
                            IMClientApplication.getContactManager().fetchJoinTeams(false);
                        }
                        if (callback != null) {
                            callback.onResult(success, code, data);
                        }
                        return true;
                    }
                });
    }

    public final void updateTeamName(final TeamInfo team, final String name,
                                     final ApiHelper.ResponseCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Name", name);
        ApiHelper.getInstance().addRequest("/api/Team/UpdateTeamName", params, true, false,
                new ApiHelper.ResponseCallback() {
                    @Override
                    public boolean onResult(boolean success, int code, JSONObject data) {
                        // The name is changed locally only after the server accepts it. The team
                        // is then saved and a "team ready" broadcast refreshes views that show it.
                        if (success) {
                            team.setName(name);
                            TeamManager.saveTeam(team);
                            //发送班群准备好了的消息
                            Intent intentReady = new Intent(EventNames.getTeamReadyAction());
                            context.sendBroadcast(intentReady);
                        }
                        if (callback != null) {
                            callback.onResult(success, code, data);
                        }
                        return true;
                    }
                });
    }

    private void fillOrgNode(TeamInfo team, JSONObject json, UserGroup parent, int level)
            throws JSONException {
        // Fills one node of the organization tree from JSON and recurses into its branches. The
        // root has level 0 and each branch is one level deeper. The node is cleared first, so no
        // users or subgroups from earlier remain.
        parent.clear();
        parent.setId(json.containsKey("ID") ? json.getLong("ID") : 0);
        parent.setName(json.containsKey("Name") ? json.getString("Name") : "");
        parent.setOrder(json.containsKey("Order") ? json.getDouble("Order") : 0);
        parent.setLevel(level);
        // If the team's current tree already has a group with this ID, its expanded or collapsed
        // state carries over to the rebuilt node, so a refresh keeps the tree as the user left it.
        UserGroup group = team.getGroup(parent.getId());
        if (group != null) {
            parent.setExpanded(group.isExpanded());
        }
        // "U" is the user id. "D", when present, records a duty for that user in this group; when
        // absent, the user's duty in this group is removed. "O" is the sort order, defaulting to
        // 0.
        JSONArray posts = json.getJSONArray("Posts");
        if (posts != null) {
            ArrayList<MemberSortKey> memberUserIDs = new ArrayList<TeamManager.MemberSortKey>(posts
                    .size());
            for (int nIdx = 0; nIdx < posts.size(); nIdx++) {
                JSONObject post = posts.getJSONObject(nIdx);
                long nUserID = post.getLong("U");
                //如果有班干部
                String strDuty = post.containsKey("D") ? post.getString("D") : null;
                //排序
                double orderNumber = post.containsKey("O") ? post.getDouble("O") : 0;
                MemberSortKey sortKey = new MemberSortKey();
                sortKey.userID = nUserID;
                sortKey.order = orderNumber;
                memberUserIDs.add(sortKey);
                // Duties are stored per (group, user), so the same user can hold different duties
                // in different branches.
                if (strDuty != null) {
                    team.getUserTeamDuties().addDuty(parent.getId(), nUserID, strDuty);
                } else {
                    team.getUserTeamDuties().removeDuty(parent.getId(), nUserID);
                }
            }
            // Users are added in ascending "O" order. For example, posts {U:7,O:2} and {U:3,O:1}
            // are added as 3 then 7. Collections.sort is stable, so users with equal orders keep
            // their JSON order.
            Collections.sort(memberUserIDs, new Comparator<MemberSortKey>() {
                @Override
                public int compare(MemberSortKey lhs, MemberSortKey rhs) {
                    int result = 0;
                    if (lhs.order < rhs.order) {
                        result = -1;
                    } else if (lhs.order > rhs.order) {
                        result = 1;
                    }
                    return result;
                }
            });
            for (MemberSortKey nSortUserID : memberUserIDs) {
                parent.addUser(nSortUserID.userID);
            }
        }
        // The JSON key is spelled "Branchs". Each child is attached to the parent before it is
        // filled, and after recursion the subgroups are sorted by ascending order, the same way as
        // users.
        JSONArray branches = json.getJSONArray("Branchs");
        if (branches != null) {
            for (int nIdx = 0; nIdx < branches.size(); nIdx++) {
                UserGroup child = new UserGroup();
                parent.addGroup(child);
                fillOrgNode(team, branches.getJSONObject(nIdx), child, level + 1);
            }
            Collections.sort(parent.getGroups(), new Comparator<UserGroup>() {
                @Override
                public int compare(UserGroup lhs, UserGroup rhs) {
                    int result = 0;
                    if (lhs.getOrder() < rhs.getOrder()) {
                        result = -1;
                    } else if (lhs.getOrder() > rhs.getOrder()) {
                        result = 1;
                    }
                    return result;
                }

            });
        }
    }

    public final void notifyTeamsChanged() {
        // Adds one to refreshCount and sends a downloading broadcast with an empty bundle, which
        // tells listeners that team data is changing.
        this.refreshCount.addAndGet(1);
        Intent intentReady = new Intent(EventNames.getDownloadingTeamsAction());
        Bundle bundleReady = new Bundle();
        intentReady.putExtras(bundleReady);
        context.sendBroadcast(intentReady);
    }

    public final void fetchBatchMembers(final ArrayList<TeamInfo> teams, final boolean forceRefresh) {
        JSONArray jsonBatchTeams = new JSONArray();
        for (TeamInfo team : teams) {
            // If a team lists more members than its organization tree holds, or a refresh is
            // forced, both versions are sent as -1. applyMembers then rebuilds any part whose
            // returned version differs from the stored one.
            if (forceRefresh || team.getMemberList().size() > team.getUserGroup().getCount()) {
                //班群成员列表和组织架构不匹配，更新
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            JSONObject jsonTeam = new JSONObject();
            jsonTeam.put("TeamID", team.getId());
            jsonTeam.put("MembersVer", team.getMembersVersion());
            jsonTeam.put("OrgVer", team.getOrgVersion());
            jsonBatchTeams.add(jsonTeam);
        }
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // All teams go in one request as a JSON array string of {TeamID, MembersVer, OrgVer}
        // objects.
        params.put("Teams", jsonBatchTeams.toJSONString());
        // The downloading broadcast is sent before the request is queued, so listeners can show
        // progress while it is in flight.
        Intent intentReady = new Intent(EventNames.getDownloadingTeamsAction());
        Bundle bundleReady = new Bundle();
        intentReady.putExtras(bundleReady);
        context.sendBroadcast(intentReady);
        ApiHelper.getInstance().addRequest("/api/Team/GetBatchTeamMembers", params, true, true,
                new ApiHelper.ResponseCallback() {
                    @Override
                    public boolean onResult(boolean success, int code, JSONObject data) {
                        if (success && data != null) {
                            JSONArray jsonTeamList = data.getJSONArray("Teams");
                            for (int nIdx = 0; nIdx < jsonTeamList.size(); nIdx++) {
                                JSONObject jsonTeamMembers = jsonTeamList.getJSONObject(nIdx);
                                if (jsonTeamMembers.containsKey("TeamID")) {
                                    long nTeamID = jsonTeamMembers.getLong("TeamID");
                                    //根据班级ID取得班级对象
                                    for (TeamInfo teamInfo : teams) {
                                        if (teamInfo.getId() == nTeamID) {
                                            // A parse failure for any one team returns false right
                                            // away. Teams later in the response are then not
                                            // applied, and no further broadcasts are sent for this
                                            // response.
                                            if (applyMembers(jsonTeamMembers, teamInfo)) {
                                                return false;
                                            }
                                            //更新数量提醒
                                            refreshCount.incrementAndGet();
                                            Intent intentReady = new Intent(EventNames.getDownloadingTeamsAction());
                                            Bundle bundleReady = new Bundle();
                                            intentReady.putExtras(bundleReady);
                                            context.sendBroadcast(intentReady);
                                            //更新联系人列表
                                            ContactManager.getInstance().notifyStructureChanged();
                                        }
                                    }
                                }
                            }
                        } else {
                            // On failure, or when data is null, every team in the batch gets its
                            // own member-fail broadcast carrying its ID.
                            for (TeamInfo team : teams) {
                                Intent intentReadyFail = new Intent(EventNames.getTeamMemberFailAction());
                                Bundle bundleReadyFail = new Bundle();
                                bundleReadyFail.putLong(EventNames.getTeamIdAction(), team.getId());
                                intentReadyFail.putExtras(bundleReadyFail);
                                context.sendBroadcast(intentReadyFail);
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Pairs a user id with the "O" order from its post, so that fillOrgNode can sort users before
     * adding them to a group.
     */
    private final class MemberSortKey {
        long userID;
        double order;
    }

    public final void fetchMembers(final TeamInfo team, boolean forceRefresh) {
        // Requests are limited to one per team every 3000 ms. For example, a call 2000 ms after
        // the last fetch does nothing, including a forced one. Math.abs treats a clock that moved
        // backwards the same as elapsed time.
        if (team.getLastGetMembersTime() == null
                || Math.abs(new Date().getTime() - team.getLastGetMembersTime().getTime()) >= 3000) {
            // Forcing sends both versions as -1. Once the server replies, applyMembers rebuilds
            // any part whose returned version differs from the stored one.
            if (forceRefresh) {
                //强制刷新
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            HashMap<String, Object> params = new HashMap<String, Object>(3);
            params.put("TeamID", team.getId());
            params.put("MembersVer", team.getMembersVersion());
            params.put("OrgVer", team.getOrgVersion());
            Logger2.logInfo("Teams", "GetTeamMembers:" + params.toString());
            // The response is handled by TeamMembersCallback, which applies it through
            // applyMembers or broadcasts a member-fail event.
            ApiHelper.getInstance().addRequest("/api/Team/GetTeamMembers", params, true, true,
                    new TeamMembersCallback(this, team));

        }
    }

    private boolean applyMembers(JSONObject data, TeamInfo team) {
        // The team's DB save is locked for the whole parse and unlocked in finally. While the lock
        // is held, saveTeam writes nothing for this team, so no half-built state is stored.
        team.lockSaveDB();
        // The time is stamped before parsing, so the 3000 ms limit in fetchMembers applies even if
        // this response fails to parse.
        team.setLastGetMembersTime(new Date());
        try {
            //读取身份列表
            HashMap<Long, String> identitys = new HashMap<Long, String>();
            // Identity names are keyed by ID and passed whole to setTeamMembers; this map is
            // rebuilt on every response, whether or not the versions changed.
            if (data.containsKey("Identitys")) {
                JSONArray jsonIdentitys = data.getJSONArray("Identitys");
                for (int nIdx = 0; nIdx < jsonIdentitys.size(); nIdx++) {
                    JSONObject jsonIdentity = jsonIdentitys.getJSONObject(nIdx);
                    identitys.put(jsonIdentity.getLong("ID"), jsonIdentity.getString("Name"));
                }
            }
            int reflesh = 0;
            // Members are rebuilt only when the returned members version differs from the stored
            // one. An equal version skips this block entirely.
            if (team.getMembersVersion() != data.getLong("MembersVer")) {
                //成员信息有更新
                team.getFamilyRelations().clear();
                if (data.containsKey("FamilyRelations")) {
                    JSONArray familyRelations = data.getJSONArray("FamilyRelations");
                    for (int nRel = 0; nRel < familyRelations.size(); nRel++) {
                        JSONObject familyRel = familyRelations.getJSONObject(nRel);
                        team.getFamilyRelations().addRelation(familyRel.getLong("Children"),
                                familyRel.getLong("Parent"), familyRel.getString("ParentDuty"));
                    }
                }
                final ArrayList<Long> memberIDs = new ArrayList<Long>();
                final ArrayList<Long> managerIDs = new ArrayList<Long>();
                final ArrayList<Long> gagIDs = new ArrayList<Long>();
                final HashMap<Long, String> remarks = new HashMap<Long, String>();
                final HashMap<Long, MemberIdentity> userIdentitys = new HashMap<Long, MemberIdentity>();
                final HashMap<Long, Double> orders = new HashMap<Long, Double>();
                final HashMap<Long, String> pinyins = new HashMap<Long, String>();
                final HashMap<Long, String> nickNames = new HashMap<Long, String>();
                if (data.containsKey("Members")) {
                    JSONArray jsonTeamMembers = data.getJSONArray("Members");
                    List<UserRepository.UserRecord> userRecords =
                            new ArrayList<UserRepository.UserRecord>(jsonTeamMembers.size());
                    // The pending-request counter is raised around the per-member contact updates
                    // and lowered in finally, so it stays balanced even if parsing throws.
                    OnlineUserManager.getInstance().addPendingRequest();
                    try {
                        for (int nIdx = 0; nIdx < jsonTeamMembers.size(); nIdx++) {
                            JSONObject jsonTeamMember = jsonTeamMembers.getJSONObject(nIdx);
                            long nUserId = jsonTeamMember.getLong("U");
                            memberIDs.add(nUserId);
                            if (jsonTeamMember.containsKey("IDE")) {
                                //存在身份列表，解析
                                userIdentitys.put(nUserId,
                                        new MemberIdentity(jsonTeamMember.getJSONArray("IDE")));
                            }
                            if (jsonTeamMember.containsKey("A")) {
                                //管理
                                int role = jsonTeamMember.getIntValue("A");
                                if (role == 2) {
                                    //创建人
                                    team.setOwner(nUserId);
                                }
                                // Any nonzero "A" makes the user a manager; 2 also makes them the
                                // owner, so the owner is always in the manager list.
                                if (role != 0) {
                                    //null/0 0普通成员
                                    managerIDs.add(nUserId);
                                }
                            }
                            if (jsonTeamMember.containsKey("G")) {
                                //禁言
                                int gag = jsonTeamMember.getIntValue("G");
                                // Only a "G" value of exactly 1 marks the member as gagged; any
                                // other value is ignored.
                                if (gag == 1) {
                                    //禁言
                                    gagIDs.add(nUserId);
                                }
                            }
                            if (jsonTeamMember.containsKey("N")) {
                                //昵称（备注）
                                String strNickName = jsonTeamMember.getString("N");
                                // A non-empty "N" becomes both the remark and the display
                                // nickname. An empty "N" counts as absent, so the nickname falls
                                // back to the "D" name.
                                if (strNickName.length() > 0) {
                                    remarks.put(nUserId, jsonTeamMember.getString("N"));
                                    nickNames.put(nUserId, jsonTeamMember.getString("N"));
                                }
                            }
                            final UserRepository.UserRecord userDB = UserRepository.getInstance().new UserRecord();
                            userDB.userId = nUserId;
                            userDB.userNumber = jsonTeamMember.containsKey("NO") ? jsonTeamMember
                                    .getLong("NO") : 0;
                            userDB.userName = jsonTeamMember.containsKey("D") ? jsonTeamMember
                                    .getString("D") : "";
                            userDB.userPhone = jsonTeamMember.containsKey("PY") ? jsonTeamMember
                                    .getString("PY") : "";
                            userDB.userPhoto = jsonTeamMember.containsKey("P") ? jsonTeamMember
                                    .getString("P") : "";
                            userDB.userSex = jsonTeamMember.containsKey("S") ? User.Sex.valueOf
                                    (jsonTeamMember.getIntValue("S")) : User.Sex.UNKNOWN;
                            userDB.userSign = jsonTeamMember.containsKey("M") ? jsonTeamMember
                                    .getString("M") : "";
                            userDB.userCompanySign = jsonTeamMember.containsKey("TE") ?
                                    jsonTeamMember.getString
                                            ("TE") : "";
                            userDB.userStates = jsonTeamMember.containsKey("CO") ? jsonTeamMember
                                    .getString("CO") : "";
                            userDB.userPosition = jsonTeamMember.containsKey("PS") ?
                                    jsonTeamMember
                                            .getDouble("PS") : 0;
                            userDB.userPinyin = jsonTeamMember.containsKey("IN") ? jsonTeamMember
                                    .getString("IN") : "";
                            userRecords.add(userDB);
                            orders.put(nUserId, userDB.userPosition);
                            pinyins.put(nUserId, userDB.userPhone);
                            // For example, a member with "N":"Amy" and "D":"Li Wei" is listed as
                            // Amy, and a member without "N" is listed as Li Wei.
                            if (!nickNames.containsKey(nUserId)) {
                                nickNames.put(nUserId, userDB.userName);
                            }
                            User user = OnlineUserManager.getInstance().getContactById(nUserId,
                                    false, false);
                            if (user != null) {
                                // Members come without phone numbers: the known ones are kept.
                                userDB.phone = user.getTel();
                                userDB.mobile = user.getMobile();
                                userDB.account = user.getUsername();
                                //更新用户信息
                                user.setName(userDB.userName);
                                user.setNumber(userDB.userNumber);
                                user.setPinyin(userDB.userPhone);
                                user.setPhoto(userDB.userPhoto);
                                user.setSex(userDB.userSex);
                                user.setSign(userDB.userSign);
                                user.setCompanySign(userDB.userCompanySign);
                                user.setStates(userDB.userStates);
                                user.setPosition(userDB.userPosition);
                                user.setPinyin(userDB.userPinyin);
                            }
                        }
                    } finally {
                        // User records are saved in finally, so members parsed before an exception
                        // are still written. The save's completion callback broadcasts
                        // member-ready for this team.
                        OnlineUserManager.getInstance().removePendingRequest();
                        UserRepository.getInstance().saveUserRecords(userRecords, new UserRepository.Callback() {
                            @Override
                            public void onDone() {
                                //发送班群成员准备好了的消息
                                Intent intentReady = new Intent(EventNames.getTeamMemberReadyAction());
                                Bundle bundleReady = new Bundle();
                                bundleReady.putLong(EventNames.getTeamIdAction(), team.getId());
                                intentReady.putExtras(bundleReady);
                                context.sendBroadcast(intentReady);
                            }
                        });
                    }
                }
                // Members are sorted by descending position, with a missing position counting as
                // 0; for example, positions 1.0 and 3.0 put the 3.0 member first.
                Collections.sort(memberIDs, new Comparator<Long>() {
                    @Override
                    public int compare(Long lhs, Long rhs) {
                        final double lorder = orders.containsKey(lhs) ? orders.get(lhs) : 0;
                        final double rorder = orders.containsKey(rhs) ? orders.get(rhs) : 0;
                        return rorder > lorder ? 1 : lorder > rorder ? -1 : 0;
                    }
                });
                // Lists, remarks and identities are swapped in together, and letter sections are
                // computed from the sorted ids afterwards, so the sections follow the new order.
                team.setTeamMembers(memberIDs, managerIDs, gagIDs, remarks, identitys, userIdentitys);
                // The stored members version is updated only after the new lists are in place, so
                // an exception earlier leaves the old version and the next fetch retries.
                team.setLetterSections(TeamInfo.getLetterSections(context, memberIDs, team
                        .getRemarksPinYin(), nickNames, pinyins, orders));
                team.setMembersVersion(data.getLong("MembersVer"));
                reflesh = 1;
            }
            boolean organizationReady = false;
            // The organization tree is rebuilt only when "OrgVer" is present and differs from the
            // stored version; a response without it leaves the current tree in place.
            if (data.containsKey("OrgVer")
                    && team.getOrgVersion() != data.getLong("OrgVer").longValue()) {
                organizationReady = true;
                //组织架构信息有更新
                UserGroup rootOrganization = new UserGroup();
                JSONObject jsonOrg = data.getJSONObject("Org");
                // Duties are cleared before the tree is refilled, because fillOrgNode adds back
                // only the duties that appear in the new "Posts".
                team.getUserTeamDuties().clear();
                fillOrgNode(team, jsonOrg, rootOrganization, 0);
                team.setUserGroup(rootOrganization);
                team.setOrgVersion(data.getLong("OrgVer"));
            }
            // One member-ready broadcast covers a change to members, the organization, or both.
            // Together with the one sent from saveUserRecords, listeners can receive this event
            // twice for one response.
            if (reflesh == 1 || organizationReady) {
                //发送班群成员准备好了的消息
                Intent intentReady = new Intent(EventNames.getTeamMemberReadyAction());
                Bundle bundleReady = new Bundle();
                bundleReady.putLong(EventNames.getTeamIdAction(), team.getId());
                intentReady.putExtras(bundleReady);
                context.sendBroadcast(intentReady);
            }
        } catch (JSONException e) {
            // Returning true tells callers that parsing failed; TeamMembersCallback and
            // fetchBatchMembers then return false from their callbacks.
            e.printStackTrace();
            return true;
        } finally {
            team.unLockSaveDB();
        }
        // Returning false means the response was applied, or that nothing needed changing because
        // both versions matched.
        return false;
    }

    /**
     * Handles the response to a single-team member request. Success goes to applyMembers, and a
     * request failure or a null body broadcasts member-fail for the team. A parse failure returns
     * false and sends no broadcast.
     */
    static final class TeamMembersCallback implements ApiHelper.ResponseCallback {

        final TeamInfo team;
        final boolean force;
        final TeamManager manager;

        TeamMembersCallback(TeamManager manager, TeamInfo team) {
            this.manager = manager;
            this.team = team;
            // force is always false here.
            this.force = false;
        }

        @Override
        public boolean onResult(boolean success, int code, JSONObject data) {
            if (success && data != null) {
                if (TeamManager.applyTeamMembers(manager, data, team)) {
                    return false;
                }
            } else {
                Intent intentReady = new Intent(EventNames.getTeamMemberFailAction());
                Bundle bundleReady = new Bundle();
                bundleReady.putLong(EventNames.getTeamIdAction(), team.getId());
                intentReady.putExtras(bundleReady);
                manager.context.sendBroadcast(intentReady);
            }
            return true;
        }
    }

    /**
     * Applies a fetched team card. The card is replaced and saved only when "InfoVer" differs from
     * its current version. A team-card broadcast with the team ID and a success flag is always
     * sent, even when parsing throws.
     */
    public static final class TeamCardCallback implements ApiHelper.ResponseCallback {

        final long teamID;
        final TeamCard card;
        final TeamManager manager;

        public TeamCardCallback(TeamManager manager, TeamCard card, long teamID) {
            this.manager = manager;
            this.card = card;
            this.teamID = teamID;
        }

        @Override
        public boolean onResult(boolean success, int code, JSONObject data) {
            // loaded becomes true once a non-null success response arrives, even if the version
            // matched and nothing was saved, so listeners still see success.
            boolean loaded = false;
            try {
                if (success && data != null) {
                    loaded = true;
                    Logger2.logDebug("GetMobileCardTeamInfo", data.toString());
                    try {
                        if (data.getLong("InfoVer").longValue() != card.infoVersion) {
                            card.setVersion(data.getLong("InfoVer").longValue());
                            card.setInfo(data);
                            card.updateTime = new Date();
                            TeamManager.saveTeamCard(manager, teamID, card);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // Returning false inside the try still runs the finally block, so the
                        // broadcast goes out with success true even though the card was not
                        // updated.
                        return false;
                    }
                }
            } finally {
                Intent intentReady = new Intent(EventNames.getTeamCardInfoAction());
                Bundle bundleReady = new Bundle();
                bundleReady.putLong(EventNames.getTeamIdAction(), teamID);
                bundleReady.putBoolean(EventNames.getSuccessAction(), loaded);
                intentReady.putExtras(bundleReady);
                manager.context.sendBroadcast(intentReady);
            }
            return true;
        }
    }

    /**
     * Sets the team's in-memory location only when the server accepts the update, then forwards
     * the result to the caller's callback, if there is one.
     */
    public static final class TeamLocationCallback implements ApiHelper.ResponseCallback {

        final TeamManager manager;
        final TeamInfo team;
        final BaiduLocation location;
        final com.beltatra.api.ApiHelper.ResponseCallback callback;

        public TeamLocationCallback(TeamManager manager, TeamInfo team, BaiduLocation location, com.beltatra.api.ApiHelper.ResponseCallback callback) {
            this.manager = manager;
            this.team = team;
            this.location = location;
            this.callback = callback;
        }

        @Override
        public boolean onResult(boolean success, int code, JSONObject data) {
            if (success) {
                team.setLocation(location);
            }
            if (callback != null) {
                callback.onResult(success, code, data);
            }
            return true;
        }
    }
}
