/*
 * Overwrites the status column of each row with the given messageID, in any category, on the DAO
 * executor under the write lock, then reports true to the optional callback on the handler thread.
 */
package com.beltatra.db;

import android.content.ContentValues;

final class UpdateStatusTask extends MessageDao.AsyncDbTask {
	
	final MessageDao dao;
	final String status;
	final long messageId;
	final MessageDatabase database;
	final MessageDao.ResultCallback callback;
	
	UpdateStatusTask(MessageDao dao, String status, long messageId, 
					MessageDatabase database, MessageDao.ResultCallback callback) {
		dao.super();
		this.dao = dao;
		this.status = status;
		this.messageId = messageId;
		this.database = database;
		this.callback = callback; 
	}
	
	@Override
	protected Object doInBackground() {
		ContentValues values = new ContentValues();
        // fillMessage reads status back into extJson, and LoadCallMessagesTask returns only rows
        // whose status is null or empty, so setting it drops a call from that list.
        values.put("status", status);
        
        String selection = "messageID = ?";
        String[] selectionArgs = { String.valueOf(messageId) };
        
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
