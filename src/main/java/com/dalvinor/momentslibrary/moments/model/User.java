/*
 * Identifies a user by openId with an optional name, photo and title, and reads and writes the
 * same four JSON keys. The getters turn null into an empty string so views need no null checks,
 * while toJson puts in the raw fields.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

@SuppressWarnings("unused")
public final class User {
    private String name;
    public String openId;
    private String photo;
    private String title;

    public final String getTitle() {
        return this.title == null ? "" : this.title;
    }

    public final String getPhoto() {
        return this.photo == null ? "" : this.photo;
    }

    public final String getName() {
        return this.name == null ? "" : this.name;
    }

    /**
     * Only openId is set, so the other getters return empty strings.
     */
    public User(String openId) {
        this.openId = openId;
    }

    public User(JSONObject json) {
        this.openId = json.getString("open_id");
        this.name = json.getString("name");
        this.photo = json.getString("photo");
        this.title = json.getString("title");
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("open_id", this.openId);
        json.put("name", this.name);
        json.put("photo", this.photo);
        json.put("title", this.title);
        return json;
    }
}
