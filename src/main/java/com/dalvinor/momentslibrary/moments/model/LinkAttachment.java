/*
 * Describes a shared link by title, text, preview image and url, and serializes it with the same
 * four keys it reads. getImage returns an empty string in place of null.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

@SuppressWarnings("unused")
public final class LinkAttachment extends Attachment {
	public String content;
	private String image;
	public String title;
	public String url;

	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("url", url);
		json.put("content", content);
		json.put("image", this.image);
		return json.toJSONString();
	}

	/**
	 * The argument order is title, content, image, then url.
	 */
	public LinkAttachment(String title, String content, String image, String url) {
		this.title = title;
		this.url = url;
		this.content = content;
		this.image = image;
	}

	public LinkAttachment(JSONObject json) {
		this.title = json.getString("title");
		this.url = json.getString("url");
		this.content = json.getString("content");
		this.image = json.getString("image");
	}

	public final String getImage() {
		return this.image == null ? "" : this.image;
	}
}
