package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.standin.StandInServer.Reply;
import com.beltatra.standin.StandInState.Session;
import com.beltatra.standin.StandInState.Team;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The moments server (com.dalvinor.momentslibrary.moments.data.ApiHelper and MomentManager), on
 * the stand-in's HTTP port: GetMomentsToken's base_api_url points here. Plain HTTP, parameters in
 * the query (GET) or a form body (POST), access_token on each; the answer is
 * {"ret":0,"data":{...}}, {"ret":-2} for a token that is not (or no longer) valid, and
 * {"ret":1,"error":...} for a request that cannot be done. /file/download and
 * /file/download_image_small answer the stored bytes (no token, as the library builds them).
 * A user is known by open_id, the uid in decimal. Each handler runs with the state locked.
 */
final class MomentsHandlers {
    private static final int NOTICE_PRAISE = 0;
    private static final int NOTICE_COMMENT = 1;
    private static final int NOTICE_CANCEL_PRAISE = 2;
    private static final int VISIBLE_STRUCTURE = 1;
    private static final int VISIBLE_USERS = 3;
    private static final int VISIBLE_PRIVACY = 4;

    private final StandInState state;
    private final FileHandlers files;
    private final Map<String, ApiHandlers.Handler> handlers = new HashMap<String, ApiHandlers.Handler>();

    MomentsHandlers(StandInState state, FileHandlers files) {
        this.state = state;
        this.files = files;
        handlers.put("/news/list", this::list);
        handlers.put("/news/put", this::put);
        handlers.put("/news/remove", this::remove);
        handlers.put("/news/get_praise", this::getPraise);
        handlers.put("/news/praise", this::praise);
        handlers.put("/news/get_messages", this::messages);
        handlers.put("/comment/list", this::comments);
        handlers.put("/comment/put", this::putComment);
        handlers.put("/comment/remove", this::removeComment);
        handlers.put("/user/get_config", this::getConfig);
        handlers.put("/user/set_config", this::setConfig);
        handlers.put("/user/get_info", this::userInfo);
        handlers.put("/file/get_upload_url", this::uploadUrl);
    }

    /** The answer to a moments path, or null when the path is not one of these. */
    Reply handle(String path, Map<String, String> p) {
        if (path.equals("/file/download") || path.equals("/file/download_image_small")) {
            // the small image is the stored image itself
            return p.get("key") == null ? Reply.status(404) : files.file("moments/" + p.get("key"));
        }
        ApiHandlers.Handler handler = handlers.get(path);
        if (handler == null) {
            return null;
        }
        JSONObject result = new JSONObject(true);
        Session session = p.get("access_token") == null ? null : state.momentsSession(p.get("access_token"));
        if (session == null) {
            result.put("ret", -2);
            return Reply.json(result);
        }
        JSONObject data = handler.handle(session, p);
        if (data == null) {
            result.put("ret", 1);
            result.put("error", "请求无效");
        } else {
            result.put("ret", 0);
            result.put("data", data);
        }
        if (StandInServer.LOG) {
            System.out.println("[standin] moments " + session.uid + " " + path + " " + p + " -> " + result.toJSONString());
        }
        return Reply.json(result);
    }

    private static long num(Map<String, String> p, String key, long def) {
        try {
            return p.get(key) == null || p.get(key).length() == 0 ? def : Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JSONObject obj() {
        return new JSONObject(true);
    }

    private JSONObject findNews(long newsId) {
        for (JSONObject n : state.news) {
            if (n.getLongValue("news_id") == newsId) {
                return n;
            }
        }
        return null;
    }

    /** PRIVACY and USERS: the writer alone; STRUCTURE: who shares an organisation team with the writer; else all. */
    private boolean canSee(long viewer, JSONObject n) {
        long writer = n.getLongValue("writer");
        int visible = n.getIntValue("visible");
        if (viewer == writer) {
            return true;
        } else if (visible == VISIBLE_PRIVACY || visible == VISIBLE_USERS) {
            return false;
        } else if (visible == VISIBLE_STRUCTURE) {
            for (Team team : state.teamsOf(writer)) {
                if (team.org && team.members.contains(viewer)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** A moment as the client reads it: without the writer's id, with the writer as it is now. */
    private JSONObject newsJson(JSONObject n) {
        JSONObject json = n.clone();
        json.remove("writer");
        json.put("user", state.momentsUser(n.getLongValue("writer")));
        return json;
    }

    private void notice(long to, long sender, long newsId, int type, String content) {
        if (to == sender) {
            return;
        }
        JSONObject notice = obj();
        notice.put("to", to);
        notice.put("cursor_id", state.nextCursor());
        notice.put("news_id", newsId);
        notice.put("type", type);
        notice.put("content", content == null ? "" : content);
        notice.put("sender", state.momentsUser(sender));
        notice.put("create_time", StandInState.now());
        state.notices.add(notice);
    }

    // ---------------------------------------------------------------- moments

    /**
     * Newest first, at most count: those after since_cursor_id, or those before before_cursor_id
     * when it is above 0; tag_id above 0 keeps the moments with that tag.
     */
    private JSONObject list(Session s, Map<String, String> p) {
        long tag = num(p, "tag_id", 0);
        long since = num(p, "since_cursor_id", 0);
        long before = num(p, "before_cursor_id", 0);
        long count = Math.max(1, num(p, "count", 10));
        JSONArray list = new JSONArray();
        for (int i = state.news.size() - 1; i >= 0 && list.size() < count; i--) {
            JSONObject n = state.news.get(i);
            long cursor = n.getLongValue("cursor_id");
            if (cursor <= since || (before > 0 && cursor >= before) || !canSee(s.uid, n)) {
                continue;
            }
            if (tag > 0 && !n.getJSONArray("tag_list").contains(tag) && !n.getJSONArray("tag_list").contains((int) tag)) {
                continue;
            }
            list.add(newsJson(n));
        }
        JSONObject data = obj();
        data.put("news", list);
        return data;
    }

    /** A moment sent again under the same unique_id (a retry) is not made twice. */
    private JSONObject put(Session s, Map<String, String> p) {
        String uniqueId = p.get("unique_id");
        JSONObject n = null;
        for (JSONObject old : state.news) {
            if (uniqueId != null && uniqueId.equals(old.getString("unique_id")) && old.getLongValue("writer") == s.uid) {
                n = old;
            }
        }
        if (n == null) {
            JSONArray attachment = p.get("attachment") == null ? new JSONArray() : JSON.parseArray(p.get("attachment"));
            JSONArray tags = p.get("tag_list") == null ? new JSONArray() : JSON.parseArray(p.get("tag_list"));
            n = state.addNews(s.uid, uniqueId, p.get("content"), (int) num(p, "attachment_type", 0), attachment,
                    p.get("geo"), (int) num(p, "visible", 0), tags);
        }
        JSONObject data = obj();
        data.put("news_id", n.getLongValue("news_id"));
        data.put("cursor_id", n.getLongValue("cursor_id"));
        return data;
    }

    private JSONObject remove(Session s, Map<String, String> p) {
        JSONObject n = findNews(num(p, "news_id", 0));
        if (n != null && n.getLongValue("writer") != s.uid) {
            return null;
        }
        if (n != null) {
            long newsId = n.getLongValue("news_id");
            state.news.remove(n);
            state.comments.removeIf(c -> c.getLongValue("target_id") == newsId);
            state.praises.remove(newsId);
            state.notices.removeIf(x -> x.getLongValue("news_id") == newsId);
        }
        return obj();
    }

    private JSONObject getPraise(Session s, Map<String, String> p) {
        long newsId = num(p, "news_id", 0);
        JSONObject n = findNews(newsId);
        if (n == null || !canSee(s.uid, n)) {
            return null;
        }
        LinkedHashSet<Long> praised = state.praises.get(newsId);
        JSONArray users = new JSONArray();
        if (praised != null) {
            for (long uid : praised) {
                users.add(state.momentsUser(uid));
            }
        }
        JSONObject data = obj();
        data.put("ver", StandInState.ver(users));
        data.put("me_praise", praised != null && praised.contains(s.uid));
        data.put("users", users);
        return data;
    }

    /** praise 1 praises, 0 takes it back; the writer gets a notice of either. */
    private JSONObject praise(Session s, Map<String, String> p) {
        long newsId = num(p, "news_id", 0);
        JSONObject n = findNews(newsId);
        if (n == null || !canSee(s.uid, n)) {
            return null;
        }
        LinkedHashSet<Long> praised = state.praises.computeIfAbsent(newsId, k -> new LinkedHashSet<Long>());
        boolean changed = num(p, "praise", 1) == 1 ? praised.add(s.uid) : praised.remove(s.uid);
        if (changed) {
            notice(n.getLongValue("writer"), s.uid, newsId, praised.contains(s.uid) ? NOTICE_PRAISE : NOTICE_CANCEL_PRAISE, "");
        }
        return obj();
    }

    private JSONObject messages(Session s, Map<String, String> p) {
        long max = num(p, "max_cursor_id", 0);
        JSONArray list = new JSONArray();
        for (JSONObject notice : state.notices) {
            if (notice.getLongValue("to") == s.uid && notice.getLongValue("cursor_id") > max) {
                JSONObject json = notice.clone();
                json.remove("to");
                list.add(json);
            }
        }
        JSONObject data = obj();
        data.put("messages", list);
        return data;
    }

    // ---------------------------------------------------------------- comments

    private static JSONObject commentJson(JSONObject c) {
        JSONObject json = c.clone();
        json.remove("target_id");
        json.remove("writer");
        return json;
    }

    private JSONObject comments(Session s, Map<String, String> p) {
        long newsId = num(p, "target_id", 0);
        JSONObject n = findNews(newsId);
        if (n == null || !canSee(s.uid, n)) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : state.comments) {
            if (c.getLongValue("target_id") == newsId) {
                list.add(commentJson(c));
            }
        }
        JSONObject data = obj();
        data.put("comments", list);
        return data;
    }

    /**
     * A comment (a reply when parent_comment_id names one); the moment's writer and the author of
     * the comment replied to get a notice. Sent again under the same unique_id, it is not made twice.
     */
    private JSONObject putComment(Session s, Map<String, String> p) {
        long newsId = num(p, "target_id", 0);
        JSONObject n = findNews(newsId);
        if (n == null || !canSee(s.uid, n)) {
            return null;
        }
        String uniqueId = p.get("unique_id");
        JSONObject comment = null;
        for (JSONObject c : state.comments) {
            if (uniqueId != null && uniqueId.equals(c.getString("uuid")) && c.getLongValue("writer") == s.uid) {
                comment = c;
            }
        }
        if (comment == null) {
            long cursor = state.nextCursor();
            comment = obj();
            comment.put("uuid", uniqueId);
            comment.put("cursor_id", cursor);
            comment.put("comment_id", cursor);
            comment.put("content", p.get("content") == null ? "" : p.get("content"));
            comment.put("user", state.momentsUser(s.uid));
            comment.put("create_time", StandInState.now());
            comment.put("removed", false);
            comment.put("target_id", newsId);
            comment.put("writer", s.uid);
            long parentId = num(p, "parent_comment_id", 0);
            long parentWriter = 0;
            for (JSONObject c : state.comments) {
                if (parentId > 0 && c.getLongValue("comment_id") == parentId) {
                    parentWriter = c.getLongValue("writer");
                    comment.put("parent_user", state.momentsUser(parentWriter));
                    comment.put("parent_comment_id", parentId);
                }
            }
            state.comments.add(comment);
            notice(n.getLongValue("writer"), s.uid, newsId, NOTICE_COMMENT, comment.getString("content"));
            if (parentWriter != 0 && parentWriter != n.getLongValue("writer")) {
                notice(parentWriter, s.uid, newsId, NOTICE_COMMENT, comment.getString("content"));
            }
        }
        JSONObject data = obj();
        data.put("comment_id", comment.getLongValue("comment_id"));
        data.put("cursor_id", comment.getLongValue("cursor_id"));
        return data;
    }

    /** By comment_id, or (comment_id 0) by the unique_id the writer gave it; only the writer's own. */
    private JSONObject removeComment(Session s, Map<String, String> p) {
        long commentId = num(p, "comment_id", 0);
        String uniqueId = p.get("unique_id");
        state.comments.removeIf(c -> c.getLongValue("writer") == s.uid
                && (commentId > 0 ? c.getLongValue("comment_id") == commentId : uniqueId != null && uniqueId.equals(c.getString("uuid"))));
        return obj();
    }

    // ---------------------------------------------------------------- user

    /** The user's settings with the tags and menus; ver follows the content. */
    private JSONObject getConfig(Session s, Map<String, String> p) {
        JSONObject settings = state.momentSettings(s.uid);
        JSONObject data = obj();
        data.put("more_comment_url", "");
        data.put("file_front_cover", settings.getString("file_front_cover"));
        data.put("read_news_max_cursor_id", settings.getLongValue("read_news_max_cursor_id"));
        data.put("read_msg_max_cursor_id", settings.getLongValue("read_msg_max_cursor_id"));
        data.put("menus", state.moments.getJSONArray("Menus"));
        data.put("tags", state.moments.getJSONArray("Tags"));
        data.put("admin_open_ids", new JSONArray());
        data.put("ver", StandInState.ver(data));
        return data;
    }

    private JSONObject setConfig(Session s, Map<String, String> p) {
        JSONObject settings = state.momentSettings(s.uid);
        for (String key : new String[] {"read_news_max_cursor_id", "read_msg_max_cursor_id"}) {
            if (p.containsKey(key)) {
                settings.put(key, num(p, key, 0));
            }
        }
        if (p.containsKey("file_front_cover")) {
            settings.put("file_front_cover", p.get("file_front_cover"));
        }
        return obj();
    }

    private JSONObject userInfo(Session s, Map<String, String> p) {
        long uid = num(p, "open_id", 0);
        if (!state.users.containsKey(uid)) {
            return null;
        }
        JSONObject data = obj();
        data.put("is_follower", false);
        data.put("file_front_cover", state.momentSettings(uid).getString("file_front_cover"));
        data.put("user", state.momentsUser(uid));
        data.put("ver", StandInState.ver(data));
        return data;
    }

    // ---------------------------------------------------------------- files

    /** exist 1 when the key is stored already; else where to PUT the bytes (kept under moments/<key>). */
    private JSONObject uploadUrl(Session s, Map<String, String> p) {
        String key = p.get("key");
        if (key == null || key.length() == 0) {
            return null;
        }
        JSONObject data = obj();
        if (state.files.containsKey("moments/" + key)) {
            data.put("exist", 1);
            return data;
        }
        JSONObject formData = obj();
        formData.put("Content-Type", "application/octet-stream");
        data.put("exist", 0);
        data.put("url", StandInServer.URL + "/OSS/Upload?ticket=" + files.ticket("moments/" + key));
        data.put("method", p.get("type") == null ? "PUT" : p.get("type"));
        data.put("form_data", formData);
        return data;
    }
}
