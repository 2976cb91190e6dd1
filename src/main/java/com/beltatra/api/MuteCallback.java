package com.beltatra.api;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;

public final class MuteCallback implements ApiHelper.ResponseCallback {
	final TeamInfo team;
	final User user;
	final com.beltatra.api.ApiHelper.ResponseCallback callback;
	final TeamManager manager;

	public MuteCallback(TeamManager manager, TeamInfo team, User user, com.beltatra.api.ApiHelper.ResponseCallback callback) {
		this.manager = manager;
		this.callback = callback;
		this.team = team;
		this.user = user;
	}

	/**
	 * Adds the user to the gag list only if absent, so repeated success never duplicates an id.
	 * The team is then saved and member-ready is broadcast before the callback.
	 */
	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success) {
			if (!team.getGagList().contains(Long.valueOf(user.id))) {
				team.getGagList().add(Long.valueOf(user.id));
			}
			TeamManager.saveTeam(team);
			Intent intentReady = new Intent(EventNames.getTeamMemberReadyAction());
			Bundle bundleReady = new Bundle();
			bundleReady.putLong(EventNames.getTeamIdAction(), team.getId());
			intentReady.putExtras(bundleReady);
			manager.context.sendBroadcast(intentReady);
		}
		if (callback != null) {
			callback.onResult(success, code, data);
		}
		return true;
	}
}
