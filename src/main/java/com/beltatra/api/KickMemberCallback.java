package com.beltatra.api;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;

public final class KickMemberCallback implements ApiHelper.ResponseCallback {
	final TeamInfo team;
	final User user;
	final com.beltatra.api.ApiHelper.ResponseCallback callback;
	final TeamManager manager;

	public KickMemberCallback(TeamManager manager, TeamInfo team, User user, com.beltatra.api.ApiHelper.ResponseCallback callback) {
		this.manager = manager;
		this.callback = callback;
		this.team = team;
		this.user = user;
	}

	/**
	 * On success the user leaves both the member list and the organization tree. The team is saved
	 * and member-ready is broadcast before the caller's callback runs. On failure only the
	 * callback runs.
	 */
	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success) {
			team.getMemberList().remove(Long.valueOf(user.id));
			team.getUserGroup().removeUser(user);
			// getLetterSections rebuilds them from the member list
			team.setLetterSections(null);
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
