/*
 * Reads a topic's id, name and url from JSON. A missing id throws when unboxed into the long
 * field.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

@SuppressWarnings("unused")
public final class Topic {
	public long id;
	public String name;
	public String url;

	public Topic(JSONObject json) {
		this.id = json.getLong("id");
		this.name = json.getString("name");
		this.url = json.getString("url");
	}
}
