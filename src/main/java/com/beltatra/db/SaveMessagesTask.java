/*
 * Persists a list of messages in a single transaction on the DAO executor by calling
 * saveMessageInternal for each with the shared helper, so that method does not take the write lock
 * itself. Afterwards, on the handler thread, it refreshes unread state for the chat of the last
 * saved message and reports whether anything was saved.
 */
package com.beltatra.db;

import com.beltatra.api.AppPreferenceManager;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;

import java.util.List;

final class SaveMessagesTask extends MessageDao.AsyncDbTask {
	
	final MessageDao dao;
	final List messages;
	final MessageDao.ResultCallback callback;
	private boolean changed = false;
	private ChatType chatType;
	private long targetId;
	
	SaveMessagesTask(MessageDao dao, List messages, MessageDao.ResultCallback callback) {
		dao.super();
		this.dao = dao;
		this.messages = messages;
		this.callback = callback;
	}
	
	@Override
	protected Object doInBackground() {
		MessageDatabase db = dao.getDbHelper();
		db.lockWrite();
		try {
			db.getWritableDatabase().beginTransaction();
		} catch (RuntimeException e) {
			db.unlockWrite();
			throw e;
		}
		try {
			for (Object o : messages) {
				Message2 m = (Message2)o;
				// saveMessageInternal returns false only for a message without a chat type;
				// CANCELING messages count as saved.
				if (dao.saveMessageInternal(db, m, false)) {
					changed = true;
					chatType = m.chatType;
					targetId = m.targetId;
				}
			}
		} finally {
			db.getWritableDatabase().setTransactionSuccessful();
			db.getWritableDatabase().endTransaction();
			db.unlockWrite();
		}
		return null;
	}

	@Override
	protected void onPostExecute() {
		if (changed) {			
			
			AppPreferenceManager.getInstance().lock();
			try {
				AppPreferenceManager.getInstance().refreshUnread(chatType, targetId);
			} finally {
				AppPreferenceManager.getInstance().unlock();
			}
			
		}	
		if (callback != null)
			callback.onResult(changed);		
	}

}
