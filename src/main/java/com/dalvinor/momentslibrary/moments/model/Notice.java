/*
 * Models a notification about a moment, such as a praise, a comment or a praise cancellation,
 * built from JSON. The constructor keeps the whole object as rawJson and maps the integer type
 * through NoticeType. moment is not filled here and stays null unless a caller sets it.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.DateUtil;

import java.util.Date;

public final class Notice {
    public String content;
    public long cursorId;
    public Date createTime;
    public long newsId;
    public Moment moment;
    public String rawJson;
    public User sender;
    public NoticeType type;

    public enum NoticeType {
        PRAISE(0),
        COMMENT(1),
        CANCEL_PRAISE(2);
        
        private int value = 0;

        private NoticeType(int i) {
            this.value = i;
        }

        public final int value() {
            return this.value;
        }

        /**
         * Unknown codes fall back to PRAISE.
         */
        public static NoticeType valueOf(int i) {
            switch (i) {
                case 0:
                    return PRAISE;
                case 1:
                    return COMMENT;
                case 2:
                    return CANCEL_PRAISE;
                default:
                    return PRAISE;
            }
        }
    }

    public Notice(JSONObject jSONObject) {
        this.content = jSONObject.getString("content");
        // cursor_id, news_id and type must be present, because missing values throw on unboxing.
        this.cursorId = jSONObject.getLong("cursor_id").longValue();
        this.newsId = jSONObject.getLong("news_id").longValue();
        this.sender = new User(jSONObject.getJSONObject("sender"));
        this.createTime = DateUtil.parse(jSONObject.getString("create_time"));
        this.type = NoticeType.valueOf(jSONObject.getInteger("type").intValue());
        this.rawJson = jSONObject.toJSONString();
    }

    public Notice() {
    }
}
