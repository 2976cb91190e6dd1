package com.beltatra.fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.utils.FileUtils;

final class FileUploadCallback implements ApiHelper.ResponseCallback {
	final  FileUploadTask task;

	FileUploadCallback(FileUploadTask webviewbasefragment$11) {
		super();
        task = webviewbasefragment$11;
	}

	@Override
	public final boolean onResult(boolean flag, int i, JSONObject jsonobject) {
		// The page gets an answer only on success, with a pending callback id (negative means
		// none) and an upload still marked in progress.
		if(flag && task.fragment.fileCallbackId >= 0 && task.fragment.uploadingFileId != null) {
			JSONObject jsonobject1 = new JSONObject();
			JSONArray jsonarray = new JSONArray();
			try {
				// Sends {"result":1,"files":[{"file","md5","size"}]} with a single entry for this
				// file.
				jsonobject1.put("result", Integer.valueOf(1));
                JSONObject jsonobject2 = new JSONObject();
				jsonobject2.put("file", FileUtils.getFileName(task.path));
				jsonobject2.put("md5", task.md5);
				jsonobject2.put("size", Long.valueOf(task.file.length()));
				jsonarray.add(jsonobject2);
				jsonobject1.put("files", jsonarray);
				task.fragment.jsBridge.invokeCallback(task.fragment.fileCallbackId, jsonobject1.toString(), true);
			} catch(JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
			// Reset to -1 so the same callback cannot fire twice.
			task.fragment.fileCallbackId = -1;
		}
		task.fragment.super_live();
		WebViewBaseFragment webviewbasefragment = task.fragment;
		webviewbasefragment.uploadingFileId = null;
		return true;
	}
}
