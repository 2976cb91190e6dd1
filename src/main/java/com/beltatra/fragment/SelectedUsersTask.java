/*
 * Turns the objects chosen in UserPickerToolbar into a JSON array in the background and returns it
 * to a waiting script callback. Teams and user ids become entries with different fields. The
 * toolbar's list is cleared only after the reply is sent, so it must stay intact while
 * doInBackground reads it.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.view.UserPickerToolbar;

final class SelectedUsersTask extends AsyncTask {
	final WebViewBaseFragment fragment;
    final JSONArray reply;
	final IMClientApplication app;

	SelectedUsersTask(WebViewBaseFragment fragment, IMClientApplication app, JSONArray reply) {
		this.fragment = fragment;
        this.app = app;
        this.reply = reply;
	}

	@Override
	protected final  Object doInBackground(Object params[])
	{
		// The list is fetched again on each pass, so its size is read live rather than copied.
		for(int i = 0; i < UserPickerToolbar.getObjects().size(); i++)
		{
			Object object = UserPickerToolbar.getObjects().get(i);
			// Teams are answered as {"name","pinyin","photo","openid":"G"+team id}
			if(object instanceof TeamInfo)
			{
				TeamInfo team = (TeamInfo) object;
				JSONObject entry = new JSONObject();
				entry.put("name", team.getName());
				entry.put("pinyin", team.getName());
				entry.put("photo", team.getPhoto());
				entry.put("openid", "G" + team.getId());
				reply.add(entry);
				continue;
			}
			// Every non-team object is taken to be a Long user id; any other type would throw
			// ClassCastException.
			Long userId = (Long)object;
            IMClientApplication.getOnlineUserManager();
            User user = OnlineUserManager.getContactById(userId, true, true);
			// Ids with no known contact are skipped, so the reply can hold fewer entries than the
			// selection.
			if(user == null)
				continue;
			// Each entry is {"name","uid","openid","pinyin","photo","openID","structure"}, where
			// structure tells whether the organisation structure has the user.
			JSONObject entry = new JSONObject();
			try{
				entry.put("name", user.getName());
				entry.put("uid", user.id);
				entry.put("openid", user.getOpenId());
				entry.put("pinyin", user.getNamePinyin());
				entry.put("photo", user.photo);
				entry.put("openID", user.getOpenId());
				entry.put("structure", Boolean.valueOf(IMClientApplication.getContactManager().allStructures.hasUser(user)));
				reply.add(entry);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// A callback id of -1 means no request is waiting, and resetting it after the call stops a
		// second reply.
		if(fragment.selectUsersCallbackId >= 0)
		{
			fragment.jsBridge.invokeCallback(fragment.selectUsersCallbackId, reply.toString(), true);
			fragment.selectUsersCallbackId = -1;
		}
		fragment.dismissWaitingDialog();
		UserPickerToolbar.clearObjects();
	}
}
