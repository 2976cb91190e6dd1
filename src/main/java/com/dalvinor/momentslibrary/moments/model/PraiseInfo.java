/*
 * Holds the users who praised a moment and a flag read from me_praise, and writes the users back
 * out as a JSON array.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class PraiseInfo {
    public String id;
    public long count;
    public boolean praisedByMe;
    public List<User> users = new ArrayList<User>();

    public PraiseInfo() {
    }

    public PraiseInfo(JSONObject json) {
        // me_praise is required. count and id are not read from JSON and keep their defaults.
        this.praisedByMe = json.getBoolean("me_praise").booleanValue();
        if (json.containsKey("users")) {
            JSONArray arr = json.getJSONArray("users");
            for (int i = 0; i < arr.size(); i++) {
                User user = new User(arr.getJSONObject(i));
                this.users.add(user);
            }
        }
    }

    public final String getUsersJson() {
        JSONArray arr = new JSONArray();
        for (User user : this.users) {
            // Each user is copied through a string round trip before being added.
            arr.add(JSONObject.parseObject(user.toJson().toJSONString()));
        }
        return arr.toJSONString();
    }
}
