/*
 * Replaces the replies column of the messages matching a messageID and chat type, on the DAO
 * executor under the write lock, and then reports true to the optional callback on the handler
 * thread.
 */
package com.beltatra.db;

import android.content.ContentValues;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;

import java.util.ArrayList;
import java.util.List;

final class UpdateRepliesTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final String replies;
	final long messageId;
	final ChatType chatType;
	final MessageDatabase database;
	final MessageDao.ResultCallback callback;
	private List<Message2> removed = new ArrayList<Message2>();
	
	UpdateRepliesTask(MessageDao dao, String replies, long messageId,
			ChatType chatType, MessageDatabase database, MessageDao.ResultCallback callback) {
		dao.super();
		this.dao = dao;
		this.replies = replies;
		this.messageId = messageId;
		this.chatType = chatType;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		ContentValues values = new ContentValues();
        values.put("replies", replies);        
        
        // splitMessageID is not part of the selection, so each row with this messageID in the
        // category receives the same replies value.
        String selection = "messageID = ? and category = ? ";
        String[] selectionArgs = { String.valueOf(messageId), String.valueOf(chatType.value()) };
        
        // The lock is released in finally so a failed update still unblocks later tasks on the
        // helper.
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
