package com.beltatra.api;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.TeamInfo;

public final class DisbandTeamResponseHandler implements ApiHelper.ResponseCallback {

	final com.beltatra.api.ApiHelper.ResponseCallback callback;
	final TeamInfo team;
	final TeamManager manager;

	public DisbandTeamResponseHandler(TeamManager manager, com.beltatra.api.ApiHelper.ResponseCallback callback, TeamInfo team) {
		this.manager = manager;
		this.callback = callback;
		this.team = team;
	}

	/**
	 * A successful response with Result 0 is reported to the caller as a failure with code 407,
	 * and the team is kept. Any other or missing Result removes the team. On a JSONException the
	 * caller's callback is not called.
	 */
	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success) {
			try {
				if (data.containsKey("Result") && data.getIntValue("Result") == 0) {
					if (callback != null) {
						callback.onResult(false, 407, data);
					}
				} else {
					manager.removeTeam(team);
					if (callback != null) {
						callback.onResult(success, code, data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (callback != null) {
			callback.onResult(success, code, data);
		}
		return true;
	}
}
