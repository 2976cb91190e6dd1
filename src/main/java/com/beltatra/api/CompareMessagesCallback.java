/*
 * Handles the reply to a compare-messages request, which gives each team's newest message ID and
 * newest read ID. For each team known locally, a server MaxID beyond the highest stored one
 * triggers a team message fetch; otherwise messages up to ReadMaxID are marked read. TMV then
 * becomes the team message version. With retry set, the finally block requests unread messages
 * with the given status IDs whatever the reply, including after the false return on a JSON error.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.message.Message2;
import com.beltatra.utils.Logger2;

final class CompareMessagesCallback implements ApiHelper.ResponseCallback {
	final MessageManager	messageManager;
	final boolean	retry;
	final long		statusId;
	final long		teamStatusId;

	CompareMessagesCallback(MessageManager messageManager, boolean retry, long statusId, long teamStatusId) {
		this.messageManager = messageManager;
		this.retry = retry;
		this.statusId = statusId;
		this.teamStatusId = teamStatusId;
	}

	@Override
	public boolean onResult(boolean success, int statusCode, JSONObject json) {
		try {
			if (success && json != null) {
				Logger2.logInfo("GetCompareMessages", json.toString());
				try {
					if (json.containsKey("Teams")) {
						JSONArray teams = json.getJSONArray("Teams");
						for (int i = 0; i < teams.size(); i++) {
							JSONObject obj = teams.getJSONObject(i);
							long teamId = obj.getLong("TeamID");
							long readMaxId = obj.getLong("ReadMaxID");
							long maxId = obj.getLong("MaxID");
							// Teams missing from TeamManager are skipped entirely.
							if (TeamManager.getInstance().getTeam(teamId, false) != null) {
								if (maxId > MessageDao.getInstance().getMaxMessageIdByCategoryId(Message2.ChatType.TEAM_MESSAGE, teamId)) {
									messageManager.getTeamMessages(teamId);
								} else {
									MessageManager.markRead(Message2.ChatType.TEAM_MESSAGE, teamId, readMaxId);
								}
							}
						}
					}
					messageManager.teamMessageVersion = json.getLong("TMV");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}


		} finally {			
			if (retry) {
				messageManager.getUnreadMessages(statusId, teamStatusId);
			}
		}
		return true;
	}
}
