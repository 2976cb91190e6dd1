/*
 * Loads each non-deleted message of one message type whose isClicked flag is not 1, newest local
 * id first, and hands the list to the callback on the handler thread. Rows are read under the
 * helper's read lock; a row that fails to convert is logged and skipped rather than aborting the
 * load.
 */
package com.beltatra.db;

import android.database.Cursor;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.MessageType;

import java.util.ArrayList;
import java.util.List;

public final class LoadByTypeTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final MessageType type;
	final MessageDatabase database;
	final MessageDao.MessageListCallback callback;
	private List<Message2> messages = new ArrayList<Message2>();
	
	public LoadByTypeTask(MessageDao dao, MessageType type, MessageDatabase database,
			MessageDao.MessageListCallback callback) {
		dao.super();
		this.dao = dao;
		this.type = type;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";    	
		
		Cursor c = null;
		String[] selectionArgs = { String.valueOf(type.value()) };
		
		database.lockRead();
		try {
			try {
				// ORDER BY id DESC with plain appends keeps the list newest-first, e.g. ids 9, 7,
				// 4.
				c = database.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE messageType = ? and isClicked != 1 and isDeleted != 1  ORDER BY id DESC", selectionArgs);
				while (c.moveToNext()) {
					try {
						Message2 message = new Message2();
						MessageDao.fillMessage(c, message);
						messages.add(message);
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
