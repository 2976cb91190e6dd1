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

/**
 * Builds the user list for the page's selection callback from the ids held in UserPickerToolbar.
 */
final class SelectedUsersTask extends AsyncTask {
	final WebViewBaseFragment fragment;
    final JSONArray val$result;
	final IMClientApplication val$app;

	SelectedUsersTask(WebViewBaseFragment webViewBaseFragment, IMClientApplication imClientApplication, JSONArray jsonArray) {
		fragment = webViewBaseFragment;
        val$app = imClientApplication;
        val$result = jsonArray;
	}

	@Override
	protected final  Object doInBackground(Object aobj1[])
	{
		for(int i = 0; i < UserPickerToolbar.getObjects().size(); i++)
		{
			Object object = UserPickerToolbar.getObjects().get(i);
			// Teams are answered as {"name","pinyin","photo","openid":"G"+team id}
			if(object instanceof TeamInfo)
			{
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("name", ((TeamInfo) object).getName());
				jsonobject.put("pinyin", ((TeamInfo) object).getName());
				jsonobject.put("photo", ((TeamInfo) object).getPhoto());
				jsonobject.put("openid", "G" + ((TeamInfo) object).getId());
				val$result.add(jsonobject);
				continue;
			}
			Long long1 = (Long)object;
            IMClientApplication.getOnlineUserManager();
            User user = OnlineUserManager.getContactById(long1, true, true);
			if(user == null)
				continue;
			// Each entry is {"name","uid","openid","pinyin","photo","openID","structure"}, where
			// structure tells whether the organisation structure has the user.
			JSONObject jsonobject = new JSONObject();
			try{
				jsonobject.put("name", user.getName());
				jsonobject.put("uid", user.id);
				jsonobject.put("openid", user.getOpenId());
				jsonobject.put("pinyin", user.getNamePinyin());
				jsonobject.put("photo", user.photo);
				jsonobject.put("openID", user.getOpenId());
				jsonobject.put("structure", Boolean.valueOf(IMClientApplication.getContactManager().allStructures.hasUser(user)));
				val$result.add(jsonobject);
			}
			catch(JSONException jsonexception)
			{
				jsonexception.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		// The callback runs only when an id is pending, and the id is then reset to -1. The picker
		// is cleared afterwards so the next selection starts empty.
		if(fragment.selectUsersCallbackId >= 0)
		{
			fragment.jsBridge.invokeCallback(fragment.selectUsersCallbackId, val$result.toString(), true);
			fragment.selectUsersCallbackId = -1;
		}
		fragment.super_live();
		UserPickerToolbar.clearObjects();
	}
}
