/*
 * Answers a script's pending file request once the upload started by FileUploadTask finishes. On
 * success it sends a one-file JSON reply through the fragment's JS bridge. On every result it
 * closes the waiting dialog and clears uploadingFileId.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.utils.FileUtils;

final class FileUploadCallback implements ApiHelper.ResponseCallback {
	final  FileUploadTask task;

	FileUploadCallback(FileUploadTask task) {
		super();
        this.task = task;
	}

	@Override
	public final boolean onResult(boolean success, int code, JSONObject result) {
		// All three must hold, so a cleared uploadingFileId or a callback id of -1 means nothing
		// is sent.
		if(success && task.fragment.fileCallbackId >= 0 && task.fragment.uploadingFileId != null) {
			JSONObject reply = new JSONObject();
			JSONArray files = new JSONArray();
			try {
				reply.put("result", Integer.valueOf(1));
                JSONObject fileEntry = new JSONObject();
				fileEntry.put("file", FileUtils.getFileName(task.path));
				fileEntry.put("md5", task.md5);
				fileEntry.put("size", Long.valueOf(task.file.length()));
				files.add(fileEntry);
				reply.put("files", files);
				task.fragment.jsBridge.invokeCallback(task.fragment.fileCallbackId, reply.toString(), true);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			// Reset to -1 even when building the reply throws, so later results fail the check
			// above and the request is answered at most once.
			task.fragment.fileCallbackId = -1;
		}
		task.fragment.dismissWaitingDialog();
		task.fragment.uploadingFileId = null;
		return true;
	}
}
