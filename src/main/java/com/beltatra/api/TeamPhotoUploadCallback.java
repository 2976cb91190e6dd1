/*
 * Handles a two-step team photo change. If the first request fails, that result goes straight to
 * the caller's callback. If it succeeds, the method adds the team ID and MD5 to the same parameter
 * map and posts it to "/api/team/UploadPhoto". After that second request succeeds, the team's
 * photo becomes the MD5 plus ".jpg". The caller's callback runs exactly once in either path.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.TeamInfo;

import java.util.HashMap;

public final class TeamPhotoUploadCallback implements ApiHelper.ResponseCallback {
	final String md5;
	final String remotePath;
	final com.beltatra.api.ApiHelper.ResponseCallback callback;
	/**
	 * The caller's map is modified in place; "Data", "TeamID" and "MD5" are added to whatever it
	 * already holds before it is sent.
	 */
	final HashMap params;
	final TeamInfo team;
	final TeamManager manager;

	public TeamPhotoUploadCallback(TeamManager manager, com.beltatra.api.ApiHelper.ResponseCallback callback, HashMap params, TeamInfo team, String md5, String remotePath) {
		this.manager = manager;
		this.callback = callback;
		this.params = params;
		this.team = team;
		this.md5 = md5;
		this.remotePath = remotePath;
	}

	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (!success) {
			if (callback != null) {
				callback.onResult(success, code, data);
			}
		} else {
			params.put("Data", "{}");
			params.put("TeamID", Long.valueOf(team.getId()));
			params.put("MD5", md5);

			ApiHelper.getInstance().addRequest("/api/team/UploadPhoto", params, true, false, new com.beltatra.api.ApiHelper.ResponseCallback() {

				@Override
				public boolean onResult(boolean success, int code, JSONObject data) {
					if (success) {
						com.beltatra.utils.Logger2.logDebug("UploadPhoto", (new StringBuilder()).append("").append(remotePath).toString());
						// The photo name is built from the MD5; for example, an MD5 of "ab12"
						// gives "ab12.jpg".
						team.setPhoto((new StringBuilder()).append(md5).append(".jpg").toString());
					}
					if (callback != null) {
						callback.onResult(success, code, data);
					}
					return true;
				}

			});
			// Returns true right after queueing; the caller is told the final outcome only when
			// the second request finishes.
			return true;
		}
		return true;
	}
}
