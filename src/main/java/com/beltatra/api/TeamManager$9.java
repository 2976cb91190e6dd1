package com.beltatra.api;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamInfo;

/**
 * Response handler for a single-team member fetch. The force field is always false.
 */
final class TeamManager$9 implements ApiHelper.ResponseCallback {

	final TeamInfo team;
	final boolean force;
	final TeamManager manager;

	TeamManager$9(TeamManager manager, TeamInfo team) {
		this.manager = manager;
		this.team = team;
		this.force = false;
	}

	/**
	 * A failed or empty response broadcasts member-fail with the team id. A parse failure returns
	 * false without any broadcast. applyMembers sends member-ready itself when something changed.
	 */
	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		if (success && data != null) {
			if (TeamManager.applyTeamMembers(manager, data, team)) {
				return false;
			}
		} else {
			Intent intentReady = new Intent(EventNames.getTeamMemberFailAction());
			Bundle bundleReady = new Bundle();
			bundleReady.putLong(EventNames.getTeamIdAction(), team.getId());
			intentReady.putExtras(bundleReady);
			manager.context.sendBroadcast(intentReady);
		}
		return true;
	}
}
