/*
 * Describes a video attachment by file path, thumbnail, size and duration, tied to the moment it
 * belongs to. The moment id is not part of the JSON. It comes from the constructor and, together
 * with the file path, forms the key for the local video cache.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.FileCache;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.io.File;

@SuppressWarnings("unused")
public final class VideoAttachment extends Attachment {
	private int duration;
	public String filePath;
	private String momentId;
	private long size;
	private String thumbnail;

	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		json.put("file", filePath);
		json.put("image", thumbnail);
		json.put("size", size);
		json.put("time", duration);
		return json.toJSONString();
	}

	public VideoAttachment(String momentId, String filePath,
			String thumbnailPath, long size, int duration) {
		this.momentId = momentId;
		this.filePath = filePath;
		this.thumbnail = thumbnailPath;
		this.size = size;
		this.duration = duration;
	}

	public VideoAttachment(JSONObject json, String momentId) {
		this.momentId = momentId;
		this.filePath = json.getString("file");
		this.thumbnail = json.getString("image");
		// Missing size and time default to 0.
		this.size = json.containsKey("size") ? json.getLong("size") : 0L;
		this.duration = json.containsKey("time") ? json.getInteger("time") : 0;
	}

	public final String getKey() {
		// For example, file "v.mp4" in moment "m1" gives "v.mp4_m1", so one file used by two
		// moments gets two cache entries.
		return this.filePath + "_" + this.momentId;
	}

	public final String getThumbnail() {
		return this.thumbnail == null ? "" : this.thumbnail;
	}

	public final File getCacheFile() {
		return new File(FileCache.getInstance()
				.getVideoPath(getKey()));
	}

	public final File getThumbnailCacheFile() {
		return FileCache.getInstance().getImageFile(
				HashUtils.hash(getThumbnail()));
	}
}
