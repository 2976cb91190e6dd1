/*
 * Soft-deletes one message on the DAO executor: the row matched by the message's callUserId
 * (messageID column), serverId (splitMessageID) and chat type value is blanked and flagged
 * isDeleted, then the optional callback hears true on the handler thread, whatever number of rows
 * the update touched.
 */
package com.beltatra.db;

import android.content.ContentValues;

import com.beltatra.message.Message2;

import java.util.ArrayList;
import java.util.List;

final class DeleteMessageTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final Message2 message;
	final MessageDatabase database;
	final MessageDao.ResultCallback callback;
	private List<Message2> removed = new ArrayList<Message2>();
	
	DeleteMessageTask(MessageDao dao, Message2 message,
			MessageDatabase database, MessageDao.ResultCallback callback) {
		dao.super();
		this.dao = dao;
		this.message = message;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		ContentValues values = new ContentValues();
        values.put("content", "");
        values.put("isDeleted", true);
        
        // All three columns must match, so rows sharing this messageID but with another
        // splitMessageID or category are left untouched.
        String selection = "messageID = ? and splitMessageID = ? and category = ? ";
        String[] selectionArgs = { String.valueOf(message.callUserId), String.valueOf(message.serverId), String.valueOf(message.chatType.value()) };
        
        database.lockWrite();
        try {
        	database.getWritableDatabase().update("message", values, selection, selectionArgs);
        } finally {
        	database.unlockWrite();
        }
		return null;
	}

	@Override
	protected void onPostExecute() {
		if (callback != null)
			callback.onResult(true);
	}
	
}
