/*
 * Soft-deletes a batch of messages in one SQLite transaction on the DAO executor, applying per
 * message the same blank-content, isDeleted update as DeleteMessageTask, keyed on messageID,
 * splitMessageID and category. The write lock is held across the whole transaction, and the
 * callback receives true on the handler thread afterwards.
 */
package com.beltatra.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.beltatra.message.Message2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DeleteMessagesTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final MessageDatabase database;
	final Collection messages;
	final MessageDao.ResultCallback callback;
	private List<Message2> removed = new ArrayList<Message2>();
	
	public DeleteMessagesTask(MessageDao dao, MessageDatabase database,
			Collection messages, MessageDao.ResultCallback callback) {
		dao.super();
		this.dao = dao;
		this.database = database;
		this.messages = messages;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		database.lockWrite();
		SQLiteDatabase db;
		// If opening the database or starting the transaction throws, the write lock is released
		// here before rethrowing, because the finally block below is not yet in effect.
		try {
			db = database.getWritableDatabase();
			db.beginTransaction();
		} catch (RuntimeException e) {
			database.unlockWrite();
			throw e;
		}
		try {
			for (Object o : messages) {
				// Elements are cast to Message2, so any other element type throws
				// ClassCastException inside the transaction.
				Message2 message = (Message2)o;
				
				ContentValues values = new ContentValues();
		        values.put("content", "");
		        values.put("isDeleted", true);
		        
		        String selection = "messageID = ? and splitMessageID = ? and category = ? ";
		        String[] selectionArgs = { String.valueOf(message.callUserId), String.valueOf(message.serverId), String.valueOf(message.chatType.value()) };
		        
		        db.update("message", values, selection, selectionArgs);		        
			}
			
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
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
