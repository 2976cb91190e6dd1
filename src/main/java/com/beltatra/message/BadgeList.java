/*
 * Keeps a raw JSON array of per-user unread records and reads it on demand. loadJson replaces the
 * array, getBadges turns entries with a positive count into Badge objects, and containsUser looks
 * for a user id. Each entry uses the keys u for the user id, p for the type and l for the count.
 */
package com.beltatra.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BadgeList {
    
    /**
     * Replaced rather than filled by loadJson; it starts empty, so both readers work before any
     * load.
     */
    public JSONArray items = new JSONArray();
    
    public final class Badge {
        /**
         * 人员id
         */
        public long userId;
        /**
         * 类型
         */
        public int type;
        /**
         * 数量
         */
        public int unreadCount;
    };
    
    public final List<Badge> getBadges() {
        List<Badge> result = new ArrayList<Badge>();
        // Any failure on an entry ends the loop, and the badges gathered up to that point are
        // returned.
        try {
            for (int i = 0; i < items.size(); ++i) {
                JSONObject item = items.getJSONObject(i);
                Badge badge = new Badge();
                badge.userId = item.getLong("u");
                badge.type = item.getInteger("p");
                // A missing l counts as 0, and entries with a zero or negative count are left out
                // of the result.
                badge.unreadCount = item.containsKey("l") ? item.getInteger("l") : 0;
                if(badge.unreadCount > 0){
                    result.add(badge);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * 判断数据中是否包含与给出userId相等的
     */
    public final boolean containsUser(long userId) {
        boolean result = false;
        try {
            // Stops at the first match; a ClassCastException ends the scan with false.
            for (int i = 0; i < items.size(); ++i) {
                JSONObject item = items.getJSONObject(i);
                if (item.getLong("u").longValue() == userId)
                {
                    result = true;
                    break;
                }
            }
        } catch (ClassCastException cce) {
        }
        return result;
    }
    
    public final void loadJson(String json) {
        // Clearing first means a failed or null parse leaves an empty list instead of the previous
        // data.
        items.clear();
        try {
            JSONArray jsonArray = JSONArray.parseArray(json);
            if(jsonArray != null){
                items = jsonArray;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
};
