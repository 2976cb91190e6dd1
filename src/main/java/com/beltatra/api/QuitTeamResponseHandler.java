/*
 * Callback for a quit-team request: on success it logs the response and removes the team from the
 * TeamManager. It then passes the same result to the caller's callback when one was given, and
 * always returns true.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.TeamInfo;

public final class QuitTeamResponseHandler implements ApiHelper.ResponseCallback {

	final TeamManager manager;
	final TeamInfo team;
	final com.beltatra.api.ApiHelper.ResponseCallback callback;

	public QuitTeamResponseHandler(TeamManager manager, TeamInfo team, com.beltatra.api.ApiHelper.ResponseCallback callback) {
		this.manager = manager;
		this.team = team;
		this.callback = callback;
	}

	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success) {
			com.beltatra.utils.Logger2.logDebug("QuitTeam", data.toString());
			manager.removeTeam(team);
		}
		if (callback != null) {
			callback.onResult(success, code, data);

		}
		return true;
	}
}
