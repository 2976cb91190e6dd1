/*
 * Fetches the messages of one conversation whose local id is greater than afterId, ignoring
 * deleted rows, and returns them newest-first through the callback on the handler thread. There is
 * no limit, so all newer rows are read in one pass under the read lock.
 */
package com.beltatra.db;

import android.database.Cursor;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;

import java.util.ArrayList;
import java.util.List;

public final class LoadNewerTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final ChatType chatType;
	final long categoryId;
	final long afterId;
	final MessageDatabase database;
	final MessageDao.MessageListCallback callback;
	private List<Message2> messages = new ArrayList<Message2>();
	
	public LoadNewerTask(MessageDao dao, ChatType chatType,
			long categoryId, long afterId, MessageDatabase database, MessageDao.MessageListCallback callback) {
		dao.super();
		this.dao = dao;
		this.chatType = chatType;
		this.categoryId = categoryId;
		this.afterId = afterId;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";    	
		
		Cursor c = null;
		// Arguments bind in order to category, categoryID and the id bound, each as a string as
		// rawQuery requires.
		String[] selectionArgs = { String.valueOf(chatType.value()), String.valueOf(categoryId), String.valueOf(afterId) };
		
		database.lockRead();
		try {
			try {				
				c = database.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE category = ? and categoryID = ? and id > ? and isDeleted != 1  ORDER BY id ASC", selectionArgs);
				while (c.moveToNext()) {
					try {
						Message2 message = new Message2();
						MessageDao.fillMessage(c, message);
						// Ascending rows prepended at index 0 give a descending list: ids 11, 12,
						// 13 become 13, 12, 11.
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
