/*
 * Computes a file's MD5 off the main thread, then sends the file as a message to the activity's
 * current chat and refreshes the list.
 */
package com.beltatra.activity;

import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.utils.Md5;

import java.io.File;

final class SendFileTask extends AsyncTask {

	SendFileTask(final ChatActivity activity, final String path) {
		super();
		this.activity = activity;
		this.path = path;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		this.file = new File(this.path);
		// Only a regular file gets an MD5; otherwise fileMd5 stays null and nothing is sent.
		if (this.file != null && this.file.isFile()) {
			this.fileMd5 = Md5.fileMd5(this.path);
		}
		return null;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		if ((this.file != null) && (this.fileMd5 != null)) {
			this.activity.getApplication();
			IMClientApplication.getMessageManager().sendFileMessage(this.activity.chatType,
					this.activity.chatTarget, this.fileMd5, this.file);

			ChatActivity.refreshChatList(this.activity);
			this.activity.scrollToBottom(true);
		}
		// Loading is hidden whether or not anything was sent.
		ChatActivity.hideLoading(this.activity);
	}

	final ChatActivity activity;

	final String path;
	File file = null;
	String fileMd5 = null;
}
