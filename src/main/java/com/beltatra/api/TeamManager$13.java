package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.TeamInfo;

public final class TeamManager$13 implements ApiHelper.ResponseCallback {

	final TeamManager manager;
	final TeamInfo team;
	final BaiduLocation location;
	final com.beltatra.api.ApiHelper.ResponseCallback callback;

	public TeamManager$13(TeamManager manager, TeamInfo team, BaiduLocation location, com.beltatra.api.ApiHelper.ResponseCallback callback) {
		this.manager = manager;
		this.team = team;
		this.location = location;
		this.callback = callback;
	}

	/**
	 * The new location is applied locally only when the server accepts it. The caller's callback
	 * runs either way.
	 */
	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success) {
			team.setLocation(location);
		}
		if (callback != null) {
			callback.onResult(success, code, data);
		}
		return true;
	}
}
