/*
 * Describes an image attachment by file path and pixel size, serialized under the keys file, width
 * and height.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.FileCache;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.io.File;

@SuppressWarnings("unused")
public final class ImageAttachment extends Attachment {
	public String filePath;
	public int height;
	public int width;

	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		json.put("file", filePath);
		json.put("width", width);
		json.put("height", height);
		return json.toJSONString();
	}

	public ImageAttachment(String filePath, int width, int height) {
		this.filePath = filePath;
		this.width = width;
		this.height = height;
	}

	public ImageAttachment(JSONObject json) {
		this.filePath = json.getString("file");
		// Missing dimensions default to 0.
		this.width = json.containsKey("width") ? json.getInteger("width") : 0;
		this.height = json.containsKey("height") ? json.getInteger("height")
				: 0;
	}

	/**
	 * The cache location is looked up by the hash of filePath, not by the raw path.
	 */
	public final File getCacheFile() {
		return FileCache.getInstance().getImageFile(
				HashUtils.hash(this.filePath));
	}
}
