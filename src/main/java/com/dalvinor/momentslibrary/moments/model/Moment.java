/*
 * Models one feed post: author, text, time, location, visibility, tags and typed attachments, plus
 * counters and comment and praise data kept only in memory. load fills the fields from a JSON
 * object and caches its text. toJson returns that cached text while it starts like an object;
 * otherwise it rebuilds a string from the fields, caches it and returns it. Because of this cache,
 * field changes made after load or after a first toJson call do not show up in later toJson
 * output. Tag names are resolved through the shared MomentsConfig tag list.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.helper.BlankLineCollapser;
import com.dalvinor.momentslibrary.moments.model.Attachment.AttachmentType;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class Moment {
    public CommentBundle commentBundle;
    public int commentCount;
    public String content;
    public Date createTime;
    public long cursorId;
    public boolean deleted;
    public GeoLocation location;
    public PraiseInfo praiseInfo;
    public List<PendingItem> pendingItems;
    public long newsId;
    public User user;
    public String shareTitle;

    // Cached JSON text set by load and toJson. A value that does not start with "{" forces a
    // rebuild.
    private String json;

    public boolean pinned = false;
    public Visibility visibility = Visibility.PUBLIC;
    public Attachment.AttachmentType attachmentType = Attachment.AttachmentType.NONE;
    public long forwardCount = 0;
    public long shareCount = 0;
    public long likeCount = 0;
    public long readCount = 0;
    public long viewCount = 0;
    public long id = 0;
    // Identifies the moment locally. The no-argument constructor fills it with a hash of a random
    // UUID.
    public String uniqueId;

    private List<Long> tagIds;
    private List<Attachment> attachments;

    public final boolean isPraisedByMe() {
        return this.praiseInfo != null && this.praiseInfo.praisedByMe;
    }

    public final void setShareCount(long shareCount) {
        this.shareCount = shareCount < 0 ? 0 : shareCount;
    }

    // Returns forwardCount, or -1 when readCount, shareCount or id is negative.
    public final long getValidId() {
        if (this.readCount < 0 || this.shareCount < 0 || this.id < 0) {
            return -1;
        }
        return this.forwardCount;
    }

    public final List<Attachment> getAttachments() {
        // Created on first access and returned live, so callers add to the moment's own list. The
        // cached JSON is not updated.
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        return this.attachments;
    }

    public final List<Long> getTagIds() {
        if (this.tagIds == null) {
            this.tagIds = new ArrayList<>();
        }
        return this.tagIds;
    }

    // Tag ids wrapped in commas, e.g. ",1,2,".
    @SuppressWarnings("StringConcatenationInLoop")
    public final String getTagIdsString() {
        // Starts and ends with a comma even with no tags, giving "," in that case.
        String tagIdsStr = ",";
        if (this.tagIds != null) {
            for (int i = 0; i < this.tagIds.size(); i++) {
                tagIdsStr += this.tagIds.get(i).longValue();
                tagIdsStr += ",";
            }
        }
        return tagIdsStr;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    public final String getTagNames() {
        String str = "";
        if (this.tagIds != null) {
            int i = 0;
            while (i < this.tagIds.size()) {

                String tagName;
                long tagId = this.tagIds.get(i).longValue();
                // The id-to-tag index on the shared config is built from config.tags on first use
                // and reused by later calls.
                MomentsConfig config = MomentsConfig.getInstance();
                if (config.tagIndex == null) {
                    config.tagIndex = new HashMap<>(config.tags.size());
                    for (Tag tag : config.tags) {
                        config.tagIndex.put(tag.id, tag);
                    }
                }
                if (config.tagIndex.containsKey(tagId)) {
                    tagName = config.tagIndex.get(tagId).name;
                } else {
                    tagName = "";
                }
                // Unknown ids and empty names are skipped. For example, tags {1:"a", 2:""} with
                // tagIds [1, 2, 3] give "a", and [1, 1] gives "a,a".
                if (tagName != null && tagName.length() > 0) {
                    String prefix;
                    if (str.length() > 0) {
                        prefix = str + ",";
                    } else {
                        prefix = str;
                    }
                    str = prefix + tagName;
                }
                i++;
            }
        }
        return str;
    }

    // uniqueId starts null here, so it ends up as the JSON's unique_id or stays null.
    public Moment(JSONObject json) {
        this.load(json);
    }

    private Moment(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Moment() {
        this(HashUtils.hash(UUID.randomUUID().toString()));
    }

    public Moment(String uniqueId, String json) {
        this(uniqueId, JSONObject.parseObject(json));
    }

    private Moment(String uniqueId, JSONObject json) {
        this(uniqueId);
        this.load(json);
        // Reassigned after load so that the argument wins over any unique_id in the JSON. Video
        // attachments built inside load already received the id that was current at that point.
        this.uniqueId = uniqueId;
    }

    public final void load(JSONObject json) {
        if (json != null) {
            // Keeps the existing uniqueId unless the JSON supplies one.
            String str = this.uniqueId;
            if (json.containsKey("unique_id")) {
                str = json.getString("unique_id");
            }
            this.uniqueId = str;
            // cursor_id, news_id, user and attachment_type must be present; a missing number
            // throws on unboxing.
            this.cursorId = json.getLong("cursor_id").longValue();
            this.newsId = json.getLong("news_id").longValue();
            this.content = BlankLineCollapser.collapseBlankLines(json.getString("content"));
            this.createTime = DateUtil.parse(json.getString("create_time"));
            this.user = new User(json.getJSONObject("user"));
            if (json.containsKey("geo")) {
                // geo is read as a string and parsed, which matches toJson, since toJson stores
                // location.toJson() text under this key.
                this.location = new GeoLocation(JSON.parseObject(json.getString("geo")));
            }
            if (json.containsKey("visible")) {
                this.visibility = Visibility.valueOf(json.getInteger("visible").intValue());
            }
            // The tag and attachment lists are replaced, not merged, so reloading drops earlier
            // entries.
            this.tagIds = new ArrayList<>();
            JSONArray tagArr = json.getJSONArray("tag_list");
            if (tagArr != null) {
                for (int i = 0; i < tagArr.size(); i++) {
                    this.tagIds.add(tagArr.getLong(i));
                }
            }
            this.attachments = new ArrayList<>();
            this.attachmentType = AttachmentType.valueOf(json.getInteger("attachment_type").intValue());
            // One moment-level type applies to every array element. MUSIC and TRANSFER create no
            // attachment objects, so their entries are dropped.
            if (!(this.attachmentType == AttachmentType.NONE)) {
                JSONArray attArr = json.getJSONArray("attachment");
                if (attArr != null) {
                    int i = 0;
                    while (i < attArr.size()) {
                        Attachment attachment = null;
                        String uniqueId = this.uniqueId;
                        AttachmentType attachmentType = this.attachmentType;
                        JSONObject attJson = attArr.getJSONObject(i);
                        switch (attachmentType) {
                            case IMAGE:
                                attachment = new ImageAttachment(attJson);
                                break;
                            case VIDEO:
                                attachment = new VideoAttachment(attJson, uniqueId);
                                break;
                            case LINK:
                                attachment = new LinkAttachment(attJson);
                                break;
                        }
                        if (attachment != null) {
                            this.attachments.add(attachment);
                        }
                        i++;
                    }
                }
            }
            // Caches the whole incoming JSON as toJson's output, including keys this class does
            // not read.
            this.json = json.toJSONString();
        }
    }

    public final String toJson() {
        // Rebuilds only when nothing usable is cached. Counters, pinned, deleted, praise, comment
        // and pending-item data, and shareTitle are never written.
        if (this.json == null || !this.json.startsWith("{")) {
            JSONObject json = new JSONObject();
            json.put("unique_id", this.uniqueId);
            json.put("cursor_id", new Long(this.cursorId));
            json.put("news_id", new Long(this.newsId));
            json.put("content", this.content);
            json.put("create_time", DateUtil.format(this.createTime));
            // The user object goes through a string round trip, so the stored entry is a
            // separately parsed object.
            json.put("user", JSON.parseObject(this.user.toJson().toJSONString()));
            if (this.location != null) {
                json.put("geo", this.location.toJson());
            }
            json.put("visible", Integer.valueOf(this.visibility.value()));
            json.put("attachment_type", Integer.valueOf(this.attachmentType.value()));
            // attachment and tag_list are written only when non-empty, and load accepts their
            // absence.
            if (this.attachments != null && this.attachments.size() > 0) {
                JSONArray attArr = new JSONArray();
                for (Attachment attachment : this.attachments) {
                    attArr.add(JSON.parseObject(attachment.toJson()));
                }
                json.put("attachment", attArr);
            }
            if (this.tagIds != null && this.tagIds.size() > 0) {
                JSONArray tagArr = new JSONArray();
                for (Long value : this.tagIds) {
                    tagArr.add(value);
                }
                json.put("tag_list", tagArr);
            }
            this.json = json.toJSONString();
        }
        return this.json;
    }

    // Removes item only when remove is true, then reports whether a pending list exists and is now
    // empty. A null list always gives false.
    public final boolean removePendingItem(PendingItem item, boolean remove) {
        if (this.pendingItems != null && remove) {
            this.pendingItems.remove(item);
        }
        return this.pendingItems != null && this.pendingItems.size() == 0;
    }

    // This is an inner, non-static class, so each instance must be created through an enclosing
    // Moment.
    public final class PendingItem {
        public String id;
        public String text;
        public boolean sent;

    }
}
