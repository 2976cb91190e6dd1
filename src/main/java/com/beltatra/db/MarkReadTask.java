/*
 * Applies caller-supplied column values to all messages of a conversation up to a messageID on the
 * DAO executor, then, if at least one row changed, refreshes the unread state held by
 * AppPreferenceManager on the handler thread.
 */
package com.beltatra.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.beltatra.api.AppPreferenceManager;
import com.beltatra.message.Message2.ChatType;

public final class MarkReadTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final MessageDatabase database;
	final ContentValues values;	
	/**
	 * Must hold three strings in the order category value, categoryID, highest messageID, matching
	 * the placeholders of the update below.
	 */
	final String[] selectionArgs;
	final ChatType chatType;
	final long targetId;
	private boolean success = false;
	
	public MarkReadTask(MessageDao dao, MessageDatabase dbHelper, ContentValues values,
			String[] selectionArgs, ChatType chatType, long targetId) {
		dao.super();
		this.dao = dao;
		this.database = dbHelper;
		this.values = values;
		this.selectionArgs = selectionArgs;
		this.chatType = chatType;
		this.targetId = targetId;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";  
		database.lockWrite();
        try {
			SQLiteDatabase db = database.getWritableDatabase();
			success = db.update(table, values, 
			                    "category = ? and categoryID = ? and messageID <= ? ",
			                    selectionArgs) > 0;
        } finally {
        	database.unlockWrite();
        }
		return null;
	}

	@Override
	protected void onPostExecute() {
		if (success) {
			// The refresh runs between the manager's lock and unlock, with unlock in finally so an
			// exception cannot leave the lock held.
			AppPreferenceManager.getInstance().lock();
			try {
				AppPreferenceManager.getInstance().refreshUnread(chatType, targetId);
			} finally {
				AppPreferenceManager.getInstance().unlock();
			}
		}	
	}
	
}
