/*
 * Collects up to five incoming call messages in user chats whose messageID is above a given value,
 * skipping deleted rows and rows that carry a status, and delivers them oldest-first to the
 * callback on the handler thread.
 */
package com.beltatra.db;

import android.database.Cursor;

import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;

import java.util.ArrayList;
import java.util.List;

public final class LoadCallMessagesTask extends MessageDao.AsyncDbTask {
	final MessageDao dao;
	final long messageId;
	final MessageDatabase database;
	final MessageDao.MessageListCallback callback;
	private List<Message2> messages = new ArrayList<Message2>();
	
	public LoadCallMessagesTask(MessageDao dao, long messageId, MessageDatabase database,
			MessageDao.MessageListCallback callback) {
		dao.super();
		this.dao = dao;
		this.messageId = messageId;
		this.database = database;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground() {
		String table = "message";    	
		
		Cursor c = null;
		// The status test treats both NULL and the empty string as no status.
		String selection = "messageID>" + messageId + " and messageType = " + MessageType.CALL.value() + " and isSender != 1 and category = " + ChatType.USER_MESSAGE.value() + " and isDeleted != 1 and (status is null or status = '')";
		String[] selectionArgs = {  };
		
		database.lockRead();
		try {
			try {
				// Rows arrive highest messageID first; inserting each at index 0 reverses them, so
				// ids 20, 18, 15 end as 15, 18, 20.
				c = database.getReadableDatabase().query(table, null, selection, selectionArgs, null, null, "messageID desc");
				while (c.moveToNext()) {
					try {
						Message2 message = new Message2();
						MessageDao.fillMessage(c, message);
						messages.add(0, message);
						// Stops once five rows are kept, which are the five highest qualifying
						// messageIDs; a row that fails to convert is not counted.
						if (messages.size() >= 5) {
							break;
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
