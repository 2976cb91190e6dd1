/*
 * Loads non-deleted image messages of one conversation and passes them to the callback on the
 * handler thread, newest first. Each row is converted with fillMessage and kept only when its
 * image path has at least 32 characters; rows that throw during conversion or the path check are
 * logged and dropped.
 */
package com.beltatra.db;

import android.database.Cursor;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;

import java.util.ArrayList;
import java.util.List;

public final class LoadImageMessagesTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final ChatType chatType;
	final long categoryId;
	final MessageDatabase database;
	final MessageDao.MessageListCallback callback;
	private List<Message2> messages = new ArrayList<Message2>();
	
	public LoadImageMessagesTask(MessageDao dao, ChatType chatType,
			long categoryId, MessageDatabase database, MessageDao.MessageListCallback callback) {
		dao.super();
		this.dao = dao;
		this.chatType = chatType;
		this.categoryId = categoryId;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";    	
		
		Cursor c = null;
		String[] selectionArgs = { String.valueOf(chatType.value()), String.valueOf(categoryId), String.valueOf(MessageType.IMAGE.value()) };
		
		database.lockRead();
		try {
			try {				
				// The query returns ascending ids and each kept message is inserted at index 0, so
				// ids 3, 5, 8 end up as 8, 5, 3.
				c = database.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE category = ? and categoryID = ? and messageType = ? and isDeleted != 1  ORDER BY id ASC", selectionArgs);
				while (c.moveToNext()) {
					try {
						Message2 message = new Message2();
						MessageDao.fillMessage(c, message);
						// If getImageInfo() or its path is null, the NullPointerException is
						// caught below and the row is skipped.
						if (message.getImageInfo().path.length() >= 32) {
							messages.add(0, message);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} finally {
				if (c != null)
					c.close();			
			}
		} finally {
			database.unlockRead();
		}
		return null;
	}

	@Override
	protected void onPostExecute() {
		if (callback != null)
			callback.onMessagesLoaded(messages);		
	}
	
	
}
