/*
 * Soft-deletes all messages of one conversation, selected by chat type value and category id.
 * Matching rows stay in the table but get empty content and isDeleted set, which hides them from
 * each query in MessageDao that filters isDeleted != 1. The update runs in doInBackground on the
 * DAO executor under the helper's write lock.
 */
package com.beltatra.db;

import android.content.ContentValues;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;

import java.util.ArrayList;
import java.util.List;

public final class DeleteByCategoryTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final ChatType chatType;
	final long categoryId;
	final MessageDatabase database;
	final MessageDao.ResultCallback callback;
	private List<Message2> removed = new ArrayList<Message2>();
	
	public DeleteByCategoryTask(MessageDao dao, ChatType chatType, long categoryId,
			MessageDatabase database) {
		// AsyncDbTask is an inner class of MessageDao, so this qualified call ties the task to
		// dao, whose handler later runs onPostExecute.
		dao.super();
		this.dao = dao;
		this.chatType = chatType;
		this.categoryId = categoryId;
		this.database = database;
		this.callback = null;
	}

	@Override
	protected Object doInBackground() {
		ContentValues values = new ContentValues();
        values.put("content", "");
        values.put("isDeleted", true);
        
        String selection = "category = ? and categoryID = ? ";
        String[] selectionArgs = { String.valueOf(chatType.value()), String.valueOf(categoryId) };
        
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
