/*
 * Maps each API path, stored in lower case, to a handler that takes the caller's Session and
 * string parameters, reads or changes the shared StandInState, and returns a JSON object, or null
 * where the request is refused. Changes that other users must see are followed by push transfers
 * through server.push, each naming a child protocol. A list sent with a version is left out when
 * the client already holds that version. handle() looks the path up exactly as given, so callers
 * must lower-case it first. page() serves /qr and /verify as plain replies, and /verify only acts
 * on tokens that TryLogin stored earlier.
 */
package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.standin.StandInServer.Reply;
import com.beltatra.standin.StandInState.Session;
import com.beltatra.standin.StandInState.Team;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * The paths of the encrypted API, one handler each, grouped by family. A handler runs with the
 * state locked and answers the JSON object that the app's parser reads (stubs/API-SHAPES.md).
 * Paths are matched in lower case: the app writes /api/user and /api/User alike.
 */
final class ApiHandlers {
    interface Handler {
        JSONObject handle(Session session, Map<String, String> p);
    }

    /** NotifyClient's TRANSFER child protocols. */
    private static final int PUSH_USER_MESSAGES = 1;
    private static final int PUSH_TEAM_MESSAGES = 2;
    private static final int PUSH_APP_MESSAGES = 3;
    static final int PUSH_CONTACTS_CHANGED = 4;
    /** Message2.MessageType.CALL. */
    private static final int CALL_MESSAGE = 104;

    private final StandInServer server;
    private final StandInState state;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();

    ApiHandlers(StandInServer server) {
        this.server = server;
        this.state = server.state;
        // sign-in
        on("/api/user/GetLoginInfo", this::loginInfo);
        on("/api/user/ChangePassword", this::changePassword);
        on("/api/app/GetMomentsToken", this::momentsToken);
        on("/api/user/UploadPhoto", this::uploadPhoto);
        // contacts
        on("/api/Friendships/GetFriends", this::friends);
        on("/api/Friendships/RemoveFriend", this::removeFriend);
        on("/api/User/GetRemarks", this::remarks);
        on("/api/user/UpdateRemark", this::updateRemark);
        on("/api/Statuses/GetAllStatus", this::statuses);
        on("/api/User/GetBaseShowInfo", this::baseShowInfo);
        on("/api/Org/GetStructure", this::structure);
        // teams
        on("/api/Team/GetJoinTeams", this::joinTeams);
        on("/api/Team/GetTeamMembers", this::teamMembers);
        on("/api/Team/GetBatchTeamMembers", this::batchTeamMembers);
        on("/api/Team/CreateDiscussion", this::createDiscussion);
        on("/api/Team/InviteJoin", this::inviteJoin);
        on("/api/Team/UpdateTeamName", this::updateTeamName);
        on("/api/Team/QuitTeam", this::quitTeam);
        on("/api/Team/SetAdmin", (s, p) -> member(s, p, true, (t, m) -> t.admins.add(m)));
        on("/api/Team/CancelAdmin", (s, p) -> member(s, p, true, (t, m) -> t.admins.remove(m)));
        on("/api/Team/ChangeMemberGag", (s, p) -> member(s, p, false, "1".equals(p.get("Gag")) ? (t, m) -> t.gags.add(m) : (t, m) -> t.gags.remove(m)));
        on("/api/Team/KickMemeber", (s, p) -> member(s, p, false, this::kick));
        on("/api/Team/DisbandTeam", this::disbandTeam);
        on("/api/team/UploadPhoto", this::uploadTeamPhoto);
        // messages
        on("/api/Message/GetMessageVersions", this::messageVersions);
        on("/api/Message/GetUnreadMessages", this::unreadMessages);
        on("/api/Message/GetCompareMessages", this::compareMessages);
        on("/api/Message/GetTeamMessages", this::teamMessages);
        on("/api/Message/GetAppMessages", this::appMessages);
        on("/api/Message/SendMessage", this::sendMessage);
        on("/api/Message/SendTeamMessage", this::sendTeamMessage);
        on("/api/Message/SendAppMessage", this::sendAppMessage);
        on("/api/Message/ClearUnreadMessages", this::clearUnread);
        on("/api/Message/ClearTeamMessages", this::clearTeam);
        on("/api/Message/ClearUnreadAppMessages", this::clearApp);
        on("/api/Message/SetMessageStatus", this::setMessageStatus);
        on("/api/Message/SendAppEvent", this::sendAppEvent);
        // calls
        on("/api/webrtc/createroom", this::createRoom);
        on("/api/webrtc/call", this::call);
        on("/api/webrtc/hangup", this::hangup);
        // apps
        on("/api/User/GetApps", (s, p) -> appList(state.apps, p));
        on("/api/User/GetSubscriptions", (s, p) -> appList(state.subscriptions, p));
        on("/api/User/GetAppBadges", this::appBadges);
        on("/api/App/GetBadges", this::badges);
        on("/api/App/TryLogin", this::tryLogin);
    }

    private void on(String path, Handler handler) {
        handlers.put(path.toLowerCase(), handler);
    }

    /** The answer, or null for a path this server does not know. */
    JSONObject handle(String path, Session session, Map<String, String> params) {
        Handler handler = handlers.get(path);
        return handler == null ? null : handler.handle(session, params);
    }

    private static long num(Map<String, String> p, String key, long def) {
        String v = p.get(key);
        if (v == null || v.length() == 0) {
            return def;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JSONObject obj() {
        return new JSONObject(true);
    }

    // ---------------------------------------------------------------- sign-in

    private JSONObject loginInfo(Session s, Map<String, String> p) {
        JSONObject info = obj();
        info.put("User", state.userJson(s.uid, s.uid));
        info.put("CompanyID", state.company.getLongValue("ID"));
        info.put("TeamCount", state.teamsOf(s.uid).size());
        JSONObject config = state.loginInfo.getJSONObject("Config").clone();
        config.put("FilePreviewUrl", StandInServer.URL + "/preview?src={src}&name={filename}");
        config.put("FileUrl", StandInServer.URL + "/OSS/Download?key={key}");
        config.put("CloudDriveUrl", StandInServer.URL + "/OSS/Download?key=users/{UID}/{Photo}");
        config.put("AppDriveUrl", StandInServer.URL + "/apps");
        config.put("QrUrl", StandInServer.URL + "/qr");
        info.put("Config", config);
        JSONObject notify = obj();
        notify.put("IP", StandInServer.HOST);
        notify.put("Port", StandInServer.PUSH_PORT);
        info.put("NotifyServer", notify);
        for (String key : new String[] {"PhotoShow", "Tabs", "MeMenus", "ContactsMenus", "SearchEngines", "Maxims"}) {
            info.put(key, state.loginInfo.get(key));
        }
        return info;
    }

    private JSONObject changePassword(Session s, Map<String, String> p) {
        JSONObject user = state.users.get(s.uid);
        JSONObject result = obj();
        if (!user.getString("PasswordMd5").equalsIgnoreCase(p.get("Pass")) || p.get("NewPass") == null) {
            result.put("resultTag", "原密码错误");
            return result;
        }
        user.put("PasswordMd5", p.get("NewPass").toLowerCase());
        return result;
    }

    /** The moments server's token for this session (the moments paths are in MomentsHandlers). */
    private JSONObject momentsToken(Session s, Map<String, String> p) {
        JSONObject data = obj();
        data.put("access_token", StandInState.momentsToken(s));
        data.put("base_api_url", StandInServer.URL);
        long appId = 0;
        for (JSONObject app : state.apps) {
            if (app.getIntValue("AppType") == 4) {
                appId = app.getLongValue("ID");
            }
        }
        // the moments app (AppType MOMENTS), whose name the feed takes
        data.put("app_id", appId);
        JSONObject result = obj();
        result.put("ret", 0);
        result.put("data", data);
        return result;
    }

    /** After the avatar's upload (stored as users/<uid>/<Photo>): the user's photo becomes Photo. */
    private JSONObject uploadPhoto(Session s, Map<String, String> p) {
        String photo = p.get("Photo");
        if (photo == null || photo.length() == 0 || !state.files.containsKey("users/" + s.uid + "/" + photo)) {
            return null;
        }
        state.users.get(s.uid).put("Photo", photo);
        for (long uid : state.contactsOf(s.uid)) {
            server.push.transfer(uid, PUSH_CONTACTS_CHANGED, null);
        }
        return obj();
    }

    // ---------------------------------------------------------------- contacts

    private JSONObject friends(Session s, Map<String, String> p) {
        JSONArray groups = new JSONArray();
        for (JSONObject g : state.friendGroups) {
            if (g.getLongValue("Owner") == s.uid) {
                JSONObject group = obj();
                group.put("ID", g.getLongValue("ID"));
                group.put("Name", g.getString("Name"));
                groups.add(group);
            }
        }
        JSONArray users = new JSONArray();
        for (JSONObject f : state.friends) {
            if (f.getLongValue("Owner") == s.uid) {
                JSONObject user = state.userJson(f.getLongValue("Friend"), s.uid);
                user.put("GroupID", f.containsKey("Group") ? f.getLongValue("Group") : -1);
                users.add(user);
            }
        }
        JSONObject result = obj();
        list(result, p, "FGV", "Groups", groups);
        list(result, p, "FriendsVer", "Users", users);
        list(result, p, "BlacklistVer", "Blacklist", new JSONArray());
        return result;
    }

    /** A list with its version (a string); left out when the client already has that version. */
    private static void list(JSONObject result, Map<String, String> p, String verKey, String listKey, JSONArray list) {
        String ver = Long.toString(StandInState.ver(list));
        result.put(verKey, ver);
        if (!ver.equals(p.get(verKey))) {
            result.put(listKey, list);
        }
    }

    /** A list with its numeric version under "Ver"; left out when the client has that version. */
    private static JSONObject versioned(Map<String, String> p, String listKey, Object list) {
        JSONObject result = obj();
        long ver = StandInState.ver(list);
        result.put("Ver", ver);
        if (num(p, "Ver", -1) != ver) {
            result.put(listKey, list);
        }
        return result;
    }

    private JSONObject removeFriend(Session s, Map<String, String> p) {
        long friend = num(p, "Friend", 0);
        state.friends.removeIf(f -> (f.getLongValue("Owner") == s.uid && f.getLongValue("Friend") == friend)
                || ("1".equals(p.get("Unfriend")) && f.getLongValue("Owner") == friend && f.getLongValue("Friend") == s.uid));
        server.push.transfer(friend, PUSH_CONTACTS_CHANGED, null);
        return obj();
    }

    private JSONObject remarks(Session s, Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (JSONObject r : state.remarks) {
            if (r.getLongValue("Owner") == s.uid) {
                JSONObject remark = obj();
                remark.put("T", r.getIntValue("T"));
                remark.put("TG", r.getLongValue("TG"));
                remark.put("R", r.getString("R"));
                list.add(remark);
            }
        }
        // the client reads Remarks whenever the version differs, so it is always sent
        JSONObject result = obj();
        result.put("Ver", StandInState.ver(list));
        result.put("Remarks", list);
        return result;
    }

    private JSONObject updateRemark(Session s, Map<String, String> p) {
        int type = (int) num(p, "Type", 0);
        long target = num(p, "Target", 0);
        state.remarks.removeIf(r -> r.getLongValue("Owner") == s.uid && r.getIntValue("T") == type && r.getLongValue("TG") == target);
        String text = p.get("Remark");
        if (text != null && text.length() > 0) {
            JSONObject remark = obj();
            remark.put("Owner", s.uid);
            remark.put("T", type);
            remark.put("TG", target);
            remark.put("R", text);
            state.remarks.add(remark);
        }
        return obj();
    }

    /** Online (state 1, Android, mobile) while the user's push link is signed in. */
    private JSONObject statuses(Session s, Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (long uid : state.contactsOf(s.uid)) {
            JSONObject entry = obj();
            entry.put("U", uid);
            JSONArray states = new JSONArray();
            if (server.push.signedIn(uid)) {
                JSONObject st = obj();
                st.put("S", 1);
                st.put("O", 3);
                st.put("C", 1);
                states.add(st);
            }
            entry.put("S", states);
            list.add(entry);
        }
        return versioned(p, "Status", list);
    }

    private JSONObject baseShowInfo(Session s, Map<String, String> p) {
        JSONArray infos = new JSONArray();
        String id = p.get("UID");
        if (id != null) {
            JSONObject user = state.findUser(id);
            long uid = num(p, "UID", 0);
            if (user == null && state.users.containsKey(uid)) {
                user = state.users.get(uid);
            }
            if (user != null) {
                infos.add(state.userJson(user.getLongValue("UID"), s.uid));
            }
        }
        JSONObject result = obj();
        result.put("Infos", infos);
        return result;
    }

    /** The company with its organisation teams; Ver of each org = MembersVer * 31 + OrgVer. */
    private JSONObject structure(Session s, Map<String, String> p) {
        JSONArray orgs = new JSONArray();
        for (Team team : state.teams.values()) {
            if (team.org) {
                JSONObject org = obj();
                org.put("ID", team.id);
                org.put("Name", team.name);
                org.put("Photo", "");
                org.put("Order", 0);
                org.put("OpenChat", team.members.contains(s.uid));
                org.put("Ver", orgVer(team));
                orgs.add(org);
            }
        }
        JSONObject node = obj();
        node.put("ID", state.company.getLongValue("ID"));
        node.put("Name", state.company.getString("Name"));
        node.put("Order", 0);
        node.put("HideAllOrgs", false);
        node.put("Orgs", orgs);
        JSONArray structure = new JSONArray();
        structure.add(node);
        JSONObject result = obj();
        long ver = StandInState.ver(structure);
        result.put("Ver", ver);
        result.put("Structure", structure);
        return result;
    }

    // ---------------------------------------------------------------- teams

    private JSONObject teamJson(Team team, long viewer) {
        JSONObject json = obj();
        json.put("ID", team.id);
        json.put("Creater", team.creator == viewer ? 1 : 0);
        json.put("Number", team.number);
        json.put("Name", team.name);
        json.put("SchoolID", 0);
        json.put("SchoolName", "");
        json.put("Certified", false);
        json.put("OrgType", team.org ? 99 : 0);
        json.put("Identity", "");
        json.put("Photo", team.photo);
        json.put("MaxMember", 500);
        json.put("Order", 0);
        return json;
    }

    private JSONObject joinTeams(Session s, Map<String, String> p) {
        JSONArray discussions = new JSONArray();
        JSONArray teams = new JSONArray();
        for (Team team : state.teamsOf(s.uid)) {
            (team.discussion ? discussions : teams).add(teamJson(team, s.uid));
        }
        JSONArray groups = new JSONArray();
        JSONObject d = obj();
        d.put("ID", -1);
        d.put("Name", "讨论组");
        d.put("JoinTeams", discussions);
        groups.add(d);
        JSONObject t = obj();
        t.put("ID", state.company.getLongValue("ID"));
        t.put("Name", state.company.getString("Name"));
        t.put("JoinTeams", teams);
        groups.add(t);
        return versioned(p, "JoinTeams", groups);
    }

    private JSONArray memberList(Team team) {
        JSONArray members = new JSONArray();
        for (long uid : team.members) {
            JSONObject u = state.users.get(uid);
            JSONObject m = obj();
            m.put("U", uid);
            m.put("IDE", new JSONArray());
            m.put("A", uid == team.creator ? 2 : team.admins.contains(uid) ? 1 : 0);
            m.put("G", team.gags.contains(uid) ? 1 : 0);
            m.put("N", "");
            m.put("NO", u.getLongValue("Number"));
            m.put("D", u.getString("DisplayName"));
            m.put("PY", u.getString("Py"));
            m.put("P", u.containsKey("Photo") ? u.getString("Photo") : "");
            m.put("S", u.getIntValue("Sex"));
            m.put("M", u.containsKey("Sign") ? u.getString("Sign") : "");
            m.put("TE", "");
            // the member's states as User.setStates reads them, online as GetAllStatus tells it
            m.put("CO", server.push.signedIn(uid) ? "[{\"clientType\":1,\"osType\":3,\"stateType\":1}]" : "");
            m.put("PS", 0);
            m.put("IN", u.getString("Py"));
            members.add(m);
        }
        return members;
    }

    /** The team's organisation: one node holding every member, in member order. */
    private JSONObject orgNode(Team team) {
        JSONArray posts = new JSONArray();
        for (long uid : team.members) {
            JSONObject post = obj();
            post.put("U", uid);
            post.put("O", posts.size());
            posts.add(post);
        }
        JSONObject org = obj();
        org.put("ID", team.id);
        org.put("Name", team.name);
        org.put("Order", 0);
        org.put("Posts", posts);
        org.put("Branchs", new JSONArray());
        return org;
    }

    /** What the client compares with an org's Ver in GetStructure. */
    private long orgVer(Team team) {
        return StandInState.ver(memberList(team)) * 31 + StandInState.ver(orgNode(team));
    }

    private JSONObject membersBlock(Team team) {
        JSONObject block = obj();
        JSONArray members = memberList(team);
        JSONObject org = orgNode(team);
        block.put("MembersVer", StandInState.ver(members));
        block.put("OrgVer", StandInState.ver(org));
        block.put("Org", org);
        block.put("Identitys", new JSONArray());
        block.put("FamilyRelations", new JSONArray());
        block.put("Members", members);
        return block;
    }

    private JSONObject teamMembers(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        return team == null ? obj() : membersBlock(team);
    }

    private JSONObject batchTeamMembers(Session s, Map<String, String> p) {
        JSONArray list = new JSONArray();
        JSONArray asked = JSON.parseArray(p.get("Teams"));
        for (int i = 0; asked != null && i < asked.size(); i++) {
            Team team = state.teams.get(asked.getJSONObject(i).getLongValue("TeamID"));
            if (team != null) {
                JSONObject block = membersBlock(team);
                block.put("TeamID", team.id);
                list.add(block);
            }
        }
        JSONObject result = obj();
        result.put("Teams", list);
        return result;
    }

    private List<Long> ids(String text) {
        List<Long> ids = new ArrayList<Long>();
        if (text != null) {
            for (String part : text.split(",")) {
                try {
                    long id = Long.parseLong(part.trim());
                    if (state.users.containsKey(id)) {
                        ids.add(id);
                    }
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return ids;
    }

    private void teamChanged(Team team) {
        for (long uid : team.members) {
            server.push.transfer(uid, PUSH_CONTACTS_CHANGED, null);
        }
    }

    private JSONObject createDiscussion(Session s, Map<String, String> p) {
        Team team = state.newTeam(p.get("Name"), s.uid, true);
        team.members.addAll(ids(p.get("Users")));
        teamChanged(team);
        JSONObject result = obj();
        result.put("Result", 1);
        result.put("ID", team.id);
        return result;
    }

    private JSONObject inviteJoin(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        if (team != null && team.members.contains(s.uid)) {
            team.members.addAll(ids(p.get("Users")));
            teamChanged(team);
        }
        return obj();
    }

    private JSONObject updateTeamName(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        if (team != null && team.members.contains(s.uid) && p.get("Name") != null) {
            team.name = p.get("Name");
            teamChanged(team);
        }
        return obj();
    }

    private JSONObject quitTeam(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        if (team != null && team.members.remove(s.uid)) {
            team.admins.remove(s.uid);
            teamChanged(team);
            server.push.transfer(s.uid, PUSH_CONTACTS_CHANGED, null);
        }
        return obj();
    }

    /**
     * A change by the owner (ownerOnly) or an admin to another member (never the owner; an admin
     * acts on plain members only), the members told; 404 when not allowed.
     */
    private JSONObject member(Session s, Map<String, String> p, boolean ownerOnly, BiConsumer<Team, Long> change) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        long member = num(p, "Member", 0);
        if (team == null || !team.members.contains(member) || member == team.creator
                || (team.creator != s.uid && (ownerOnly || !team.admins.contains(s.uid) || team.admins.contains(member)))) {
            return null;
        }
        Set<Long> told = new LinkedHashSet<Long>(team.members);
        change.accept(team, member);
        for (long uid : told) {
            server.push.transfer(uid, PUSH_CONTACTS_CHANGED, null);
        }
        return obj();
    }

    private void kick(Team team, long member) {
        team.members.remove(member);
        team.admins.remove(member);
        team.gags.remove(member);
    }

    /** The owner's password (MD5) disbands a team: Result 0 for a wrong one; the members are told. */
    private JSONObject disbandTeam(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        if (team == null || team.creator != s.uid) {
            return null;
        }
        JSONObject result = obj();
        result.put("Result", state.users.get(s.uid).getString("PasswordMd5").equalsIgnoreCase(p.get("Password")) ? 1 : 0);
        if (result.getIntValue("Result") == 1) {
            state.teams.remove(team.id);
            teamChanged(team);
        }
        return result;
    }

    /** After the photo's upload (stored as teams/<id>/photos/<MD5>.jpg): the team's photo becomes <MD5>.jpg. */
    private JSONObject uploadTeamPhoto(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        String photo = p.get("MD5") + ".jpg";
        if (team == null || !team.members.contains(s.uid) || !state.files.containsKey("teams/" + team.id + "/photos/" + photo)) {
            return null;
        }
        team.photo = photo;
        teamChanged(team);
        return obj();
    }

    // ---------------------------------------------------------------- messages

    /** The user's statuses (user messages it sent or received), in order. */
    private List<JSONObject> statusesOf(long uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject st : state.statuses) {
            if (st.getLongValue("Sender") == uid || st.getLongValue("Receiver") == uid) {
                list.add(st);
            }
        }
        return list;
    }

    private JSONObject messageVersions(Session s, Map<String, String> p) {
        JSONObject result = obj();
        result.put("UMV", state.version("u:" + s.uid));
        result.put("TMV", state.version("t:" + s.uid));
        result.put("AMV", state.version("a:" + s.uid));
        List<JSONObject> statuses = statusesOf(s.uid);
        result.put("StatusMaxID", statuses.isEmpty() ? 0 : statuses.get(statuses.size() - 1).getLongValue("ID"));
        result.put("TeamStatusMaxID", 0);
        result.put("AppStatusMaxID", 0);
        return result;
    }

    /**
     * The user's messages above MaxID, both ways, and for each peer with unread messages the
     * lowest unread id (UnReadMinIDs).
     */
    private JSONObject unreadMessages(Session s, Map<String, String> p) {
        long maxId = num(p, "MaxID", 0);
        JSONArray list = new JSONArray();
        TreeMap<String, Long> minIds = new TreeMap<String, Long>();
        for (JSONObject m : state.messages) {
            long sender = m.getLongValue("Sender");
            long receiver = m.getLongValue("Receiver");
            if (sender != s.uid && receiver != s.uid) {
                continue;
            }
            long id = m.getLongValue("ID");
            if (id > maxId) {
                list.add(m);
            }
            if (receiver == s.uid && sender != s.uid && id > state.readMark("u:" + s.uid + ":" + sender)) {
                String key = Long.toString(sender);
                if (!minIds.containsKey(key) || minIds.get(key) > id) {
                    minIds.put(key, id);
                }
            }
        }
        JSONObject result = obj();
        result.put("PA", 0);
        result.put("UnReadMinIDs", new JSONObject(new HashMap<String, Object>(minIds)));
        result.put("Messages", list);
        JSONArray statuses = new JSONArray();
        long statusMaxId = num(p, "StatusMaxID", 0);
        for (JSONObject st : statusesOf(s.uid)) {
            if (st.getLongValue("ID") > statusMaxId) {
                JSONObject status = obj();
                status.put("ID", st.getLongValue("ID"));
                status.put("MID", st.getLongValue("MID"));
                status.put("Status", st.getString("Status"));
                statuses.add(status);
            }
        }
        result.put("Status", statuses);
        result.put("TeamStatus", new JSONArray());
        result.put("UnreadUsersVer", state.version("u:" + s.uid));
        return result;
    }

    private JSONObject compareMessages(Session s, Map<String, String> p) {
        JSONArray teams = new JSONArray();
        for (Team team : state.teamsOf(s.uid)) {
            long max = 0;
            for (JSONObject m : state.teamMessages) {
                if (m.getLongValue("TeamID") == team.id) {
                    max = Math.max(max, m.getLongValue("ID"));
                }
            }
            JSONObject t = obj();
            t.put("TeamID", team.id);
            t.put("ReadMaxID", state.readMark("t:" + s.uid + ":" + team.id));
            t.put("MaxID", max);
            teams.add(t);
        }
        JSONObject result = obj();
        result.put("TMV", state.version("t:" + s.uid));
        result.put("Teams", teams);
        return result;
    }

    private JSONObject teamMessages(Session s, Map<String, String> p) {
        long teamId = num(p, "TeamID", 0);
        long maxId = num(p, "MaxID", 0);
        Team team = state.teams.get(teamId);
        JSONArray list = new JSONArray();
        if (team != null && team.members.contains(s.uid)) {
            for (JSONObject m : state.teamMessages) {
                if (m.getLongValue("TeamID") == teamId && m.getLongValue("ID") > maxId) {
                    list.add(m);
                }
            }
        }
        JSONObject result = obj();
        result.put("PA", 0);
        result.put("ReadMaxID", state.readMark("t:" + s.uid + ":" + teamId));
        result.put("Messages", list);
        return result;
    }

    private JSONObject appMessages(Session s, Map<String, String> p) {
        long maxId = num(p, "MaxID", 0);
        JSONArray list = new JSONArray();
        TreeMap<String, Long> minIds = new TreeMap<String, Long>();
        for (JSONObject m : state.appMessages) {
            if (m.getLongValue("User") != s.uid) {
                continue;
            }
            long id = m.getLongValue("ID");
            long appId = m.getLongValue("AppID");
            if (id > maxId) {
                list.add(m);
            }
            if (m.getIntValue("IsSender") == 0 && id > state.readMark("a:" + s.uid + ":" + appId)) {
                String key = Long.toString(appId);
                if (!minIds.containsKey(key) || minIds.get(key) > id) {
                    minIds.put(key, id);
                }
            }
        }
        JSONObject result = obj();
        result.put("PA", 0);
        result.put("UnReadMinIDs", new JSONObject(new HashMap<String, Object>(minIds)));
        result.put("Messages", list);
        result.put("Status", new JSONArray());
        result.put("UnreadAppsVer", state.version("a:" + s.uid));
        return result;
    }

    private static JSONObject sent(JSONObject m) {
        JSONObject result = obj();
        result.put("ID", m.getLongValue("ID"));
        result.put("SID", m.getLongValue("SID"));
        return result;
    }

    private JSONObject sendMessage(Session s, Map<String, String> p) {
        long receiver = num(p, "Receiver", 0);
        if (!state.users.containsKey(receiver)) {
            return null;
        }
        JSONObject m = state.addUserMessage(s.uid, receiver, (int) num(p, "Type", 0), p.get("Content"), 1);
        server.push.transfer(receiver, PUSH_USER_MESSAGES, null);
        return sent(m);
    }

    private JSONObject sendTeamMessage(Session s, Map<String, String> p) {
        Team team = state.teams.get(num(p, "TeamID", 0));
        if (team == null || !team.members.contains(s.uid)) {
            return null;
        }
        JSONObject m = state.addTeamMessage(s.uid, team.id, (int) num(p, "Type", 0), p.get("Content"), p.get("At"), 1);
        JSONObject data = new JSONObject();
        data.put("TeamID", team.id);
        for (long uid : team.members) {
            if (uid != s.uid) {
                server.push.transfer(uid, PUSH_TEAM_MESSAGES, data);
            }
        }
        return sent(m);
    }

    private JSONObject sendAppMessage(Session s, Map<String, String> p) {
        JSONObject m = state.addAppMessage(s.uid, num(p, "AppID", 0), true, (int) num(p, "Type", 0), p.get("Content"), 1);
        return sent(m);
    }

    private JSONObject clearUnread(Session s, Map<String, String> p) {
        long sender = num(p, "Sender", 0);
        long max = 0;
        for (JSONObject m : state.messages) {
            if (m.getLongValue("Sender") == sender && m.getLongValue("Receiver") == s.uid) {
                max = Math.max(max, m.getLongValue("ID"));
            }
        }
        state.markRead("u:" + s.uid + ":" + sender, max);
        return obj();
    }

    private JSONObject clearTeam(Session s, Map<String, String> p) {
        state.markRead("t:" + s.uid + ":" + num(p, "TeamID", 0), num(p, "MaxID", 0));
        return obj();
    }

    private JSONObject clearApp(Session s, Map<String, String> p) {
        long appId = num(p, "AppID", 0);
        long max = 0;
        for (JSONObject m : state.appMessages) {
            if (m.getLongValue("User") == s.uid && m.getLongValue("AppID") == appId) {
                max = Math.max(max, m.getLongValue("ID"));
            }
        }
        state.markRead("a:" + s.uid + ":" + appId, max);
        return obj();
    }

    /** The status (a JSON text) of a user message that the user sent or received; the peer is told. */
    private JSONObject setMessageStatus(Session s, Map<String, String> p) {
        JSONObject m = state.findMessage(num(p, "ID", 0));
        if (m == null || (m.getLongValue("Sender") != s.uid && m.getLongValue("Receiver") != s.uid) || p.get("Status") == null) {
            return null;
        }
        setStatus(m, p.get("Status"));
        return obj();
    }

    private void setStatus(JSONObject m, String status) {
        state.addStatus(m, status);
        server.push.transfer(m.getLongValue("Sender"), PUSH_USER_MESSAGES, null);
        server.push.transfer(m.getLongValue("Receiver"), PUSH_USER_MESSAGES, null);
    }

    /**
     * An event of an app chat (a menu item's key, a button): stored. A menu item of the app whose
     * seeded Reply is set answers with that text as a message of the app, as the app's server would.
     */
    private JSONObject sendAppEvent(Session s, Map<String, String> p) {
        long appId = num(p, "AppID", 0);
        JSONObject app = state.findApp(appId);
        if (app == null) {
            return null;
        }
        JSONObject event = obj();
        event.put("User", s.uid);
        event.put("AppID", appId);
        event.put("MsgID", num(p, "MsgID", -1));
        event.put("Key", p.get("Key"));
        event.put("Event", p.get("Event"));
        state.appEvents.add(event);
        JSONObject message = app.getJSONObject("Config").getJSONObject("Message");
        // the menus and their sub-menus, in a list of their own
        JSONArray menus = new JSONArray();
        if (message != null && message.getJSONArray("Menus") != null) {
            menus.addAll(message.getJSONArray("Menus"));
        }
        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (menu.containsKey("Menus")) {
                menus.addAll(menu.getJSONArray("Menus"));
            } else if ("MenuClick".equals(p.get("Event")) && menu.getString("Reply") != null && menu.getString("Key").equals(p.get("Key"))) {
                state.addAppMessage(s.uid, appId, false, 0, menu.getString("Reply"), 0);
                server.push.transfer(s.uid, PUSH_APP_MESSAGES, null);
            }
        }
        return obj();
    }

    // ---------------------------------------------------------------- calls

    /** A room on the signalling server; RoomInfo is a JSON text (stubs/SIGNALLING.md). */
    private JSONObject createRoom(Session s, Map<String, String> p) {
        String roomId = StandInState.md5("room:" + s.tokenId + ":" + System.nanoTime());
        state.rooms.add(roomId);
        JSONObject room = obj();
        room.put("roomId", roomId);
        room.put("signallingServerAddress", "ws://" + StandInServer.HOST + ":" + StandInServer.SIGNALLING_PORT + "/");
        room.put("p2p", true);
        room.put("iceServers", new JSONArray());
        JSONObject result = obj();
        result.put("RoomInfo", room.toJSONString());
        return result;
    }

    /**
     * A call message (type 104) to the receiver, its content {"roomInfo", "type"}; both sides know
     * it by the same id. The callee hears of it as of any new message.
     */
    private JSONObject call(Session s, Map<String, String> p) {
        long receiver = num(p, "receiver", 0);
        if (!state.users.containsKey(receiver) || p.get("roomInfo") == null) {
            return null;
        }
        JSONObject content = obj();
        content.put("roomInfo", p.get("roomInfo"));
        content.put("type", "audio".equals(p.get("type")) ? "audio" : "video");
        JSONObject m = state.addUserMessage(s.uid, receiver, CALL_MESSAGE, content.toJSONString(), 1);
        server.push.transfer(receiver, PUSH_USER_MESSAGES, null);
        JSONObject mids = obj();
        mids.put("MyMID", m.getLongValue("ID"));
        mids.put("ReceiverMID", m.getLongValue("ID"));
        JSONObject result = obj();
        result.put("MIDS", mids);
        return result;
    }

    /** The end of a call: status becomes the status of the call message, for both sides. */
    private JSONObject hangup(Session s, Map<String, String> p) {
        JSONObject m = state.findMessage(num(p, "myMID", 0));
        if (m == null) {
            m = state.findMessage(num(p, "receiverMID", 0));
        }
        if (m != null && (m.getLongValue("Sender") == s.uid || m.getLongValue("Receiver") == s.uid)
                && p.get("status") != null && p.get("status").length() > 0) {
            setStatus(m, p.get("status"));
        }
        return obj();
    }

    // ---------------------------------------------------------------- apps

    private static JSONObject appJson(JSONObject app) {
        JSONObject json = obj();
        json.put("ID", app.getLongValue("ID"));
        json.put("Name", app.getString("Name"));
        json.put("Title", app.getString("Title"));
        json.put("IconVer", app.getLongValue("IconVer"));
        json.put("AppType", app.getIntValue("AppType"));
        json.put("SystemType", app.getIntValue("SystemType"));
        json.put("Encrypted", false);
        // the client keeps Config as text and parses it itself
        json.put("Config", JSON.toJSONString(app.get("Config")));
        return json;
    }

    private static JSONObject appList(List<JSONObject> apps, Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (JSONObject app : apps) {
            list.add(appJson(app));
        }
        return versioned(p, "Apps", list);
    }

    private JSONObject appBadges(Session s, Map<String, String> p) {
        return versioned(p, "Badges", state.badges);
    }

    /** The app's token for the user, kept for the app's pages (/verify), and the user's open id. */
    private JSONObject tryLogin(Session s, Map<String, String> p) {
        long appId = num(p, "AppID", 0);
        if (state.findApp(appId) == null) {
            return null;
        }
        String token = StandInState.md5("app:" + appId + ":" + s.tokenId);
        JSONObject owner = obj();
        owner.put("UID", s.uid);
        owner.put("AppID", appId);
        state.appTokens.put(token, owner);
        JSONObject result = obj();
        result.put("Token", token);
        result.put("OpenID", StandInState.md5(Long.toString(s.uid)));
        return result;
    }

    /** The plain pages of this family, or null: /qr and /verify. */
    Reply page(String path, Map<String, String> p) {
        if (path.equals("/qr")) {
            Session s = p.get("tokenID") == null ? null : state.sessions.get(p.get("tokenID"));
            if (s == null || !StandInState.md5(s.tokenId + "+" + s.tokenKey + "+" + p.get("t")).equalsIgnoreCase(p.get("md5"))) {
                return Reply.status(403);
            }
            JSONObject d = p.get("d") == null || !p.get("d").startsWith("{") ? null : JSON.parseObject(p.get("d"));
            return d == null || d.getString("Url") == null ? Reply.status(404) : Reply.redirect(d.getString("Url"));
        } else if (path.equals("/verify")) {
            return verify(p);
        }
        return null;
    }

    /**
     * The button of the verify page: with the token of app 197 the user of openid and the token's
     * user become friends, with that of app 196 the token's user joins the team of teamid; those
     * concerned are told as of other contact changes.
     */
    private Reply verify(Map<String, String> p) {
        JSONObject owner = p.get("Token") == null ? null : state.appTokens.get(p.get("Token"));
        long uid = owner == null ? 0 : owner.getLongValue("UID");
        long appId = owner == null ? 0 : owner.getLongValue("AppID");
        JSONObject friend = p.get("openid") == null ? null : state.userByOpenId(p.get("openid"));
        Team team = state.teams.get(num(p, "teamid", 0));
        String done;
        if (appId == 197 && friend != null && friend.getLongValue("UID") != uid) {
            befriend(uid, friend.getLongValue("UID"));
            befriend(friend.getLongValue("UID"), uid);
            server.push.transfer(uid, PUSH_CONTACTS_CHANGED, null);
            server.push.transfer(friend.getLongValue("UID"), PUSH_CONTACTS_CHANGED, null);
            done = friend.getString("DisplayName") + " 已是你的好友";
        } else if (appId == 196 && team != null) {
            team.members.add(uid);
            teamChanged(team);
            done = "已加入" + team.name;
        } else {
            return Reply.status(403);
        }
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + FileHandlers.html(done)
                + "</title></head>\n<body><p>" + FileHandlers.html(done) + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    private void befriend(long owner, long friend) {
        if (state.friends.stream().noneMatch(f -> f.getLongValue("Owner") == owner && f.getLongValue("Friend") == friend)) {
            JSONObject f = obj();
            f.put("Owner", owner);
            f.put("Friend", friend);
            state.friends.add(f);
        }
    }

    /** The badge text of each asked app, as the JSON text the client parses ({badge, photo_type, photo}). */
    private JSONObject badges(Session s, Map<String, String> p) {
        JSONObject result = obj();
        JSONArray ids = JSON.parseArray(p.get("AppIDs"));
        for (int i = 0; ids != null && i < ids.size(); i++) {
            String id = ids.getString(i);
            if (state.badges.containsKey(id)) {
                JSONObject badge = obj();
                badge.put("badge", state.badges.getString(id));
                badge.put("photo_type", 0);
                badge.put("photo", "");
                result.put(id, badge.toJSONString());
            }
        }
        return result;
    }
}
