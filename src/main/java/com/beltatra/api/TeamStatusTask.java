/*
 * Refreshes the member statuses of the signed-in user's org teams. doInBackground reads the team
 * ids from the shared structure, and onPostExecute sends each known team's id and status version
 * in one batch request. For each team whose MemberStatusVer changed it clears the members' state
 * and applies the new statuses, then saves the changed users, stores the constructor's version in
 * teamStatusVersion and notifies the listener.
 */
package com.beltatra.api;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.UserRepository;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class TeamStatusTask extends AsyncTask {
    /**
     * Filled by doInBackground and cleared once the response arrives, whether it succeeded or not.
     */
    private List<Long> teamIds = null;
    final ContactManager manager;
    /**
     * Copied into manager.teamStatusVersion only after the updated users are saved.
     */
    final long version;
    TeamStatusTask(ContactManager manager, long version) {
        super();
        this.manager = manager;
        this.version = version;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        teamIds = manager.structure.getUserTeams(LoginInformation.getInstance().userId);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // With no teams, no request is sent and teamStatusVersion stays as it was.
        if (teamIds.size() == 0) return;

        JSONArray myTeamsVersions = new JSONArray();
        for (Long id:teamIds) {
            // Ids not known to TeamManager are left out of the request.
            TeamInfo info = TeamManager.getInstance().getTeam(id, false);
            if (info != null) {
                JSONObject jsonInfo = new JSONObject();
                jsonInfo.put("TeamID", info.getId());
                jsonInfo.put("Ver", info.getStatusVersion());
                myTeamsVersions.add(jsonInfo);
            }
        }

        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // Sent as one JSON string, e.g. [{"TeamID":5,"Ver":3}].
        params.put("Teams", myTeamsVersions.toJSONString());

        ApiHelper.getInstance().addRequest("/api/Team/GetBatchTeamMemberStatus", params, true,true, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
                if (isSuccess && jsonObject != null) {
                    //获取群版本反馈
                    JSONArray teamVersionsArray = jsonObject.getJSONArray("Teams");
                    List<User> updatedUsers = new ArrayList<User>(200);
                    OnlineUserManager.getInstance().addPendingRequest();
                    try {
                        JSONObject col;
                        for (int i = 0; i < teamVersionsArray.size(); i++) {
                            col = teamVersionsArray.getJSONObject(i);
                            if (col.containsKey("TeamID")) {
                                long teamId = col.getLong("TeamID");
                                TeamInfo team = TeamManager.getInstance().getTeam(teamId, false);
                                if (team != null) {
                                    if (col.containsKey("MemberStatusVer")) {
                                        long ver = col.getLong("MemberStatusVer");
                                        // An unchanged version skips the team, leaving its current
                                        // member states.
                                        if (team.getStatusVersion() == ver)
                                            continue;
                                        //更新群成员状态信息
                                        team.clearUserState();
                                        JSONArray status = col.getJSONArray("Status");
                                        Logger2.logInfo("set UserState", status.toString());
                                        for (int j = 0; j < status.size(); j++) {
                                            JSONObject stateVal = status.getJSONObject(j);
                                            User userState = OnlineUserManager.getInstance().applyStateUpdate(stateVal);
                                            if (userState != null) updatedUsers.add(userState);
                                        }
                                        // Stored only after all statuses for the team are applied.
                                        team.setStatusVersion(ver);
                                    } else {
                                        // A known team without MemberStatusVer is skipped and the
                                        // remaining entries are still processed. The finally block
                                        // still closes the batch and saves what was collected.
                                        continue;
                                    }
                                }
                            }
                        }
                    } finally {
                        // The finally closes the pending batch and saves the collected users even
                        // if parsing throws.
                        OnlineUserManager.getInstance().removePendingRequest();
                        UserRepository.getInstance().saveUsers(updatedUsers, new UserRepository.Callback() {
                            @Override
                            public void onDone() {
                                manager.teamStatusVersion = version;
                                if (manager.listener != null) {
                                    manager.listener.onStatusChanged();
                                }
                            }
                        });
                    }
                }
                // Also reached on a failed request, so the ids are not reused.
                teamIds.clear();
                return true;
            }
        });
    }
}
