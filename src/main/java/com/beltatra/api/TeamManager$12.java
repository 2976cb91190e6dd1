package com.beltatra.api;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamCard;
import com.beltatra.utils.Logger2;

import java.util.Date;

/**
 * Handles the team card response. It always broadcasts the card-info action with the team id and a
 * success flag, from finally, even when a JSONException returns false.
 */
public final class TeamManager$12 implements ApiHelper.ResponseCallback {

	final long teamID;
	final TeamCard card;
	final TeamManager manager;

	public TeamManager$12(TeamManager manager, TeamCard card, long teamID) {
		this.manager = manager;
		this.card = card;
		this.teamID = teamID;
	}

	@Override
	public boolean onResult(boolean success, int code, JSONObject data) {
		boolean loaded = false;
		try {
			// Any non-null successful response counts as loaded. The card is replaced, stamped and
			// saved only when InfoVer differs from the cached version.
			if (success && data != null) {
				loaded = true;
				Logger2.logDebug("GetMobileCardTeamInfo", data.toString());
				try {
					if (data.getLong("InfoVer").longValue() != card.infoVersion) {
						card.setVersion(data.getLong("InfoVer").longValue());
						card.setInfo(data);
						card.updateTime = new Date();
						TeamManager.saveTeamCard(manager, teamID, card);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					return false;
				}
			}
		} finally {
			Intent intentReady = new Intent(EventNames.getTeamCardInfoAction());
			Bundle bundleReady = new Bundle();
			bundleReady.putLong(EventNames.getTeamIdAction(), teamID);
			bundleReady.putBoolean(EventNames.getSuccessAction(), loaded);
			intentReady.putExtras(bundleReady);
			manager.context.sendBroadcast(intentReady);
		}
		return true;
	}
}
