package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.util.CryptoKeys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's memory: users, friends, remarks, teams, apps, messages, read marks and
 * sessions, seeded from standin/seed.json. Callers hold the lock of this object while they read
 * or change it.
 */
public final class StandInState {

    /** A signed-in client: its token, and the cipher states of its API exchanges. */
    public static final class Session {
        public final long uid;
        public final String tokenId;
        public final long tokenKey;
        /** Server side of the cipher: mRecvKey follows the client's send key, mSendKey its receive key. */
        CryptoKeys keys = new CryptoKeys();
        /** The states before the latest exchanges, newest first: a client that gave up on an answer goes back to one. */
        final List<CryptoKeys> history = new ArrayList<CryptoKeys>();

        Session(long uid, String tokenId, long tokenKey) {
            this.uid = uid;
            this.tokenId = tokenId;
            this.tokenKey = tokenKey;
            for (int i = 0; i < 8; i++) {
                keys.mSendKey[i] = (short) ((tokenKey >>> (8 * i)) & 0xFF);
                keys.mRecvKey[i] = keys.mSendKey[i];
            }
        }
    }

    public static final class Team {
        public long id;
        public long number;
        public String name;
        public long creator;
        public boolean org;
        public boolean discussion;
        /** The photo's file name; the file is teams/<id>/photos/<photo>. */
        public String photo = "";
        public final LinkedHashSet<Long> members = new LinkedHashSet<Long>();
        public final Set<Long> admins = new LinkedHashSet<Long>();
        /** Muted members (ChangeMemberGag). */
        public final Set<Long> gags = new LinkedHashSet<Long>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final JSONObject company;
    public final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    /** Each entry {Owner, Friend, Group}: Friend is in Owner's list. */
    public final List<JSONObject> friends = new ArrayList<JSONObject>();
    public final List<JSONObject> friendGroups = new ArrayList<JSONObject>();
    /** Each entry {Owner, T, TG, R}. */
    public final List<JSONObject> remarks = new ArrayList<JSONObject>();
    public final Map<Long, Team> teams = new LinkedHashMap<Long, Team>();
    public final List<JSONObject> apps = new ArrayList<JSONObject>();
    public final List<JSONObject> subscriptions = new ArrayList<JSONObject>();
    public final JSONObject badges;
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    public final List<JSONObject> teamMessages = new ArrayList<JSONObject>();
    /** Each entry carries User, the user of the conversation with the app. */
    public final List<JSONObject> appMessages = new ArrayList<JSONObject>();
    /** "u|t|a:me:peer" -> highest message id that me has read in that conversation. */
    public final Map<String, Long> readMarks = new HashMap<String, Long>();
    /** "u|t|a:me" -> message version of that kind for the user, moved on each change. */
    public final Map<String, Long> versions = new HashMap<String, Long>();
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    public final JSONObject loginInfo;
    public final JSONObject update;
    /** Stored files by key: an MD5 name, users/<uid>/<name>, teams/<id>/photos/<name>, moments/<key>. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Upload addresses handed out and not used yet: ticket -> file key. */
    public final Map<String, String> uploadTickets = new HashMap<String, String>();
    /** Statuses of user messages, each {ID, MID, Status}, oldest first. */
    public final List<JSONObject> statuses = new ArrayList<JSONObject>();
    /** Call rooms made by createroom that still live. */
    public final Set<String> rooms = new LinkedHashSet<String>();
    /** Moments: the moments (news) each {news_id, cursor_id, writer, ...}, oldest first. */
    public final List<JSONObject> news = new ArrayList<JSONObject>();
    /** Comments, each in the client's comment shape plus target_id and writer. */
    public final List<JSONObject> comments = new ArrayList<JSONObject>();
    /** news_id -> the uids that praise it, in order. */
    public final Map<Long, LinkedHashSet<Long>> praises = new HashMap<Long, LinkedHashSet<Long>>();
    /** Notices for moment writers and comment authors, each {to, cursor_id, news_id, type, content, sender, create_time}. */
    public final List<JSONObject> notices = new ArrayList<JSONObject>();
    /** uid -> the moments settings that user saved (read cursors, cover file). */
    public final Map<Long, JSONObject> momentSettings = new HashMap<Long, JSONObject>();
    /** Tokens that /api/App/TryLogin handed to apps: token -> {UID, AppID}. */
    public final Map<String, JSONObject> appTokens = new HashMap<String, JSONObject>();
    /** Events of app chats (SendAppEvent), each {User, AppID, MsgID, Key, Event}, oldest first. */
    public final List<JSONObject> appEvents = new ArrayList<JSONObject>();
    /** The moments tags and menus every user gets. */
    public final JSONObject moments;
    private long nextMessageId = 1;
    private long nextTeamId = 1000;
    private long nextStatusId = 1;
    private long nextCursor = 1;

    public StandInState(JSONObject seed) {
        company = seed.getJSONObject("Company");
        for (Object o : seed.getJSONArray("Users")) {
            JSONObject user = (JSONObject) o;
            user.put("PasswordMd5", md5(user.getString("Password")));
            user.remove("Password");
            users.put(user.getLong("UID"), user);
        }
        addAll(friendGroups, seed.getJSONArray("FriendGroups"));
        addAll(friends, seed.getJSONArray("Friends"));
        addAll(remarks, seed.getJSONArray("Remarks"));
        for (Object o : seed.getJSONArray("Teams")) {
            JSONObject json = (JSONObject) o;
            Team team = new Team();
            team.id = json.getLongValue("ID");
            team.number = json.getLongValue("Number");
            team.name = json.getString("Name");
            team.creator = json.getLongValue("Creator");
            team.org = json.getBooleanValue("Org");
            team.discussion = json.getBooleanValue("Discussion");
            team.members.addAll(json.getJSONArray("Members").toJavaList(Long.class));
            if (json.containsKey("Admins")) {
                team.admins.addAll(json.getJSONArray("Admins").toJavaList(Long.class));
            }
            teams.put(team.id, team);
            nextTeamId = Math.max(nextTeamId, team.id + 1);
        }
        addAll(apps, seed.getJSONArray("Apps"));
        addAll(subscriptions, seed.getJSONArray("Subscriptions"));
        badges = seed.getJSONObject("Badges");
        loginInfo = seed.getJSONObject("LoginInfo");
        update = seed.getJSONObject("Update");
        moments = seed.getJSONObject("Moments");
        for (Object o : moments.getJSONArray("News")) {
            JSONObject n = (JSONObject) o;
            addNews(n.getLongValue("Writer"), null, n.getString("Content"), 0, new JSONArray(), null, 0, new JSONArray());
        }
        for (Object o : seed.getJSONArray("Messages")) {
            JSONObject m = (JSONObject) o;
            addUserMessage(m.getLongValue("Sender"), m.getLongValue("Receiver"), 0, m.getString("Content"), 0);
        }
        for (Object o : seed.getJSONArray("TeamMessages")) {
            JSONObject m = (JSONObject) o;
            addTeamMessage(m.getLongValue("Sender"), m.getLongValue("TeamID"), 0, m.getString("Content"), "[]", 0);
        }
        for (Object o : seed.getJSONArray("AppMessages")) {
            JSONObject m = (JSONObject) o;
            addAppMessage(m.getLongValue("User"), m.getLongValue("AppID"), m.getIntValue("IsSender") != 0, 0, m.getString("Content"), 0);
        }
    }

    public static StandInState loadSeed() {
        try (InputStream in = StandInState.class.getResourceAsStream("/standin/seed.json")) {
            return new StandInState(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("standin/seed.json not readable", e);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) {
        if (array != null) {
            for (Object o : array) {
                list.add((JSONObject) o);
            }
        }
    }

    // ---------------------------------------------------------------- users and sessions

    /** The user signed in by account, number or mobile, or null. */
    public JSONObject findUser(String id) {
        for (JSONObject user : users.values()) {
            if (id.equals(user.getString("Account")) || id.equals(user.getString("Number")) || id.equals(user.getString("Mobile"))) {
                return user;
            }
        }
        return null;
    }

    /** The user whose open id (User.getOpenId: the MD5 of the uid in decimal) this is, or null. */
    public JSONObject userByOpenId(String openId) {
        for (JSONObject user : users.values()) {
            if (md5(user.getString("UID")).equals(openId)) {
                return user;
            }
        }
        return null;
    }

    /** A new token; earlier ones stay valid, so a push link may still sign in with the token it had. */
    public Session newSession(long uid) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xFF));
        }
        long key = RANDOM.nextLong() & 0x7FFFFFFFFFFFFFFFL;
        if ((key & 0xFF) == 0) {
            key |= 0x5A; // a key whose bytes are all zero would leave the exchange in the clear
        }
        Session session = new Session(uid, token.toString(), key);
        sessions.put(session.tokenId, session);
        return session;
    }

    /** The user object the client reads (OnlineUserManager.parseContact), seen by viewer. */
    public JSONObject userJson(long uid, long viewer) {
        JSONObject u = users.get(uid);
        JSONObject json = new JSONObject(true);
        json.put("UID", uid);
        json.put("Number", u.getLongValue("Number"));
        json.put("DisplayName", u.getString("DisplayName"));
        json.put("Py", u.getString("Py"));
        json.put("Mobile", u.getString("Mobile"));
        json.put("Photo", u.containsKey("Photo") ? u.getString("Photo") : "");
        json.put("Sign", u.containsKey("Sign") ? u.getString("Sign") : "");
        json.put("Remark", remark(viewer, 0, uid));
        json.put("Sex", u.getIntValue("Sex"));
        json.put("Tel", "");
        json.put("Cornet", "");
        json.put("Position", 0);
        json.put("GroupID", -1);
        return json;
    }

    public String remark(long owner, int type, long target) {
        for (JSONObject r : remarks) {
            if (r.getLongValue("Owner") == owner && r.getIntValue("T") == type && r.getLongValue("TG") == target) {
                return r.getString("R");
            }
        }
        return "";
    }

    /** The ids of the users that uid sees: friends and the members of its teams. */
    public Set<Long> contactsOf(long uid) {
        Set<Long> ids = new LinkedHashSet<Long>();
        ids.add(uid);
        for (JSONObject f : friends) {
            if (f.getLongValue("Owner") == uid) {
                ids.add(f.getLongValue("Friend"));
            }
        }
        for (Team team : teams.values()) {
            if (team.members.contains(uid)) {
                ids.addAll(team.members);
            }
        }
        return ids;
    }

    public List<Team> teamsOf(long uid) {
        List<Team> list = new ArrayList<Team>();
        for (Team team : teams.values()) {
            if (team.members.contains(uid)) {
                list.add(team);
            }
        }
        return list;
    }

    public Team newTeam(String name, long creator, boolean discussion) {
        Team team = new Team();
        team.id = nextTeamId++;
        team.number = team.id;
        team.name = name;
        team.creator = creator;
        team.discussion = discussion;
        team.members.add(creator);
        teams.put(team.id, team);
        return team;
    }

    /** The app or subscription with this id, or null. */
    public JSONObject findApp(long id) {
        for (List<JSONObject> list : List.of(apps, subscriptions)) {
            for (JSONObject app : list) {
                if (app.getLongValue("ID") == id) {
                    return app;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- messages

    public JSONObject addUserMessage(long sender, long receiver, int type, String content, int client) {
        JSONObject m = newMessage(type, content, client, sender);
        m.put("Receiver", receiver);
        messages.add(m);
        // the sender has read what it sent
        markRead("u:" + sender + ":" + receiver, m.getLongValue("ID"));
        bump("u:" + sender);
        bump("u:" + receiver);
        return m;
    }

    public JSONObject addTeamMessage(long sender, long teamId, int type, String content, String at, int client) {
        JSONObject m = newMessage(type, content, client, sender);
        m.put("TeamID", teamId);
        m.put("At", at == null ? "[]" : at);
        teamMessages.add(m);
        markRead("t:" + sender + ":" + teamId, m.getLongValue("ID"));
        for (long member : teams.get(teamId).members) {
            bump("t:" + member);
        }
        return m;
    }

    public JSONObject addAppMessage(long user, long appId, boolean fromUser, int type, String content, int client) {
        JSONObject m = newMessage(type, content, client, fromUser ? user : 0);
        m.put("AppID", appId);
        m.put("User", user);
        m.put("IsSender", fromUser ? 1 : 0);
        appMessages.add(m);
        if (fromUser) {
            markRead("a:" + user + ":" + appId, m.getLongValue("ID"));
        }
        bump("a:" + user);
        return m;
    }

    private JSONObject newMessage(int type, String content, int client, long sender) {
        JSONObject m = new JSONObject(true);
        long id = nextMessageId++;
        m.put("ID", id);
        m.put("SID", System.currentTimeMillis());
        m.put("Type", type);
        m.put("Content", content);
        m.put("Notify", "");
        m.put("SendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        m.put("Client", client);
        m.put("Sender", sender);
        return m;
    }

    /** Moves the read mark up (never down) and the version of that kind of message. */
    public void markRead(String key, long id) {
        Long old = readMarks.get(key);
        if (old == null || old < id) {
            readMarks.put(key, id);
            bump(key.substring(0, key.lastIndexOf(':')));
        }
    }

    public long readMark(String key) {
        Long id = readMarks.get(key);
        return id == null ? 0 : id;
    }

    public void bump(String key) {
        Long v = versions.get(key);
        versions.put(key, v == null ? 1 : v + 1);
    }

    public long version(String key) {
        Long v = versions.get(key);
        return v == null ? 0 : v;
    }

    /** Sets the status of a user message; both its sender and receiver get it. */
    public JSONObject addStatus(JSONObject message, String status) {
        JSONObject s = new JSONObject(true);
        s.put("ID", nextStatusId++);
        s.put("MID", message.getLongValue("ID"));
        s.put("Status", status);
        s.put("Sender", message.getLongValue("Sender"));
        s.put("Receiver", message.getLongValue("Receiver"));
        statuses.add(s);
        return s;
    }

    public JSONObject findMessage(long id) {
        for (JSONObject m : messages) {
            if (m.getLongValue("ID") == id) {
                return m;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- moments

    /** One number for moments, comments and notices alike, so cursors only grow. */
    public long nextCursor() {
        return nextCursor++;
    }

    /** The session whose moments token this is (ApiHandlers' GetMomentsToken), or null. */
    public Session momentsSession(String accessToken) {
        for (Session session : sessions.values()) {
            if (momentsToken(session).equals(accessToken)) {
                return session;
            }
        }
        return null;
    }

    public static String momentsToken(Session session) {
        return md5("moments:" + session.tokenId);
    }

    /** A user as the moments library reads it: open_id is the uid in decimal. */
    public JSONObject momentsUser(long uid) {
        JSONObject u = users.get(uid);
        JSONObject json = new JSONObject(true);
        json.put("open_id", Long.toString(uid));
        json.put("name", u == null ? "" : u.getString("DisplayName"));
        json.put("photo", u == null || !u.containsKey("Photo") ? "" : u.getString("Photo"));
        json.put("title", "");
        return json;
    }

    /** A new moment in the shape Moment.load reads, plus its writer. */
    public JSONObject addNews(long writer, String uniqueId, String content, int attachmentType, JSONArray attachment, String geo, int visible, JSONArray tags) {
        JSONObject n = new JSONObject(true);
        long cursor = nextCursor();
        n.put("unique_id", uniqueId == null ? md5("news:" + cursor) : uniqueId);
        n.put("cursor_id", cursor);
        n.put("news_id", cursor);
        n.put("content", content == null ? "" : content);
        n.put("create_time", now());
        n.put("user", momentsUser(writer));
        if (geo != null && geo.length() > 0) {
            n.put("geo", geo);
        }
        n.put("visible", visible);
        n.put("tag_list", tags);
        n.put("attachment_type", attachmentType);
        n.put("attachment", attachment);
        n.put("writer", writer);
        news.add(n);
        return n;
    }

    public JSONObject momentSettings(long uid) {
        JSONObject settings = momentSettings.get(uid);
        if (settings == null) {
            settings = new JSONObject(true);
            settings.put("read_news_max_cursor_id", 0);
            settings.put("read_msg_max_cursor_id", 0);
            settings.put("file_front_cover", "");
            momentSettings.put(uid, settings);
        }
        return settings;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- helpers

    /** A list version: the same content gives the same number. */
    public static long ver(Object json) {
        return (JSON.toJSONString(json).hashCode() & 0x7FFFFFFFL) + 1;
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
