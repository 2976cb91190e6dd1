/*
 * Pages backwards through one conversation: fetches up to 15 non-deleted messages whose local id
 * is below beforeId, taking those closest to it, and returns them oldest-first through the
 * callback on the handler thread.
 */
package com.beltatra.db;

import android.database.Cursor;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;

import java.util.ArrayList;
import java.util.List;

public final class LoadOlderTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final ChatType chatType;
	final long categoryId;
	final long beforeId;
	final int limit;
	final MessageDatabase database;
	final MessageDao.MessageListCallback callback;
	private List<Message2> messages = new ArrayList<Message2>();
	
	public LoadOlderTask(MessageDao dao, ChatType chatType,
			long categoryId, long beforeId, MessageDatabase database, MessageDao.MessageListCallback callback) {
		dao.super();
		this.dao = dao;
		this.chatType = chatType;
		this.categoryId = categoryId;
		this.beforeId = beforeId;
		this.database = database;
		this.callback = callback;
		// The page size is fixed at 15 and bound into the LIMIT placeholder as text.
		this.limit = 15;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";    	
		
		Cursor c = null;
		String[] selectionArgs = { String.valueOf(chatType.value()), String.valueOf(categoryId), String.valueOf(beforeId), String.valueOf(limit) };
		
		database.lockRead();
		try {
			try {				
				// Descending order with LIMIT picks the rows nearest beforeId; for beforeId 100
				// with ids 1 to 99 present, that is ids 99 down to 85.
				c = database.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE category = ? and categoryID = ? and id < ? and isDeleted != 1  ORDER BY id DESC LIMIT ? ", selectionArgs);
				while (c.moveToNext()) {
					try {
						Message2 message = new Message2();
						MessageDao.fillMessage(c, message);
						// Prepending restores ascending order, so the list becomes 85 up to 99.
						messages.add(0, message);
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
