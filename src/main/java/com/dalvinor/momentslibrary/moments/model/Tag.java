/*
 * Pairs a tag id with its name from JSON. A missing id throws when unboxed into the long field.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

public final class Tag {
    public long id;
    public String name;

    public Tag(JSONObject json) {
        this.id = json.getLong("id");
        this.name = json.getString("name");
    }
}
