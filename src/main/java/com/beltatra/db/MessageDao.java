/*
 * Singleton data access layer over the message table of an SQLite database chosen by login server
 * URL and user id. Reads run synchronously on the caller's thread, while writes are wrapped in
 * AsyncDbTask subclasses queued on one single-thread executor, so they run one at a time in
 * submission order, and each task's onPostExecute is then posted to the handler. Each database
 * access runs under MessageDatabase's read or write lock, taken by the method itself or by its
 * caller; saveMessage is the one write done synchronously.
 */
package com.beltatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.beltatra.api.LoginInformation;
import com.beltatra.message.BadgeList;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;
import com.beltatra.utils.Logger2;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Message DAO
 */
public final class MessageDao {

	/**
	 * Base for background tasks: run does the database work on the executor thread, then posts a
	 * TaskRunner so onPostExecute runs on the handler's thread. Being an inner class, subclasses
	 * need a MessageDao instance, hence their dao.super() calls; doInBackground's return value is
	 * discarded, so results travel in task fields.
	 */
	abstract class AsyncDbTask implements Runnable {
		protected abstract Object doInBackground();

		protected abstract void onPostExecute();

		@Override
		public void run() {
			// If doInBackground throws, the post below is skipped and onPostExecute never runs.
			doInBackground();
			handler.post(new TaskRunner(this));	
		}				
	}
	
	public interface MessageListCallback {
		void onMessagesLoaded(List<Message2> messages);
	}
	
	public interface ResultCallback {
		void onResult(boolean success);
	}
	
	/**
	 * Must be set before the first getDbHelper call, which uses it to build the helper and read
	 * the login server URL.
	 */
	public Context context;	
	/**
	 * One worker thread serializes all queued tasks, so e.g. a delete queued after a batch save
	 * sees the saved rows.
	 */
	public ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * initializes this class and its singleton; all task callbacks run there.
	 */
	private Handler handler = new Handler();
    private MessageDatabase dbHelper;
    
    private static MessageDao instance = new MessageDao();
    
    private MessageDao() {
    	
    }
    
    public static MessageDao getInstance() {
    	return instance;
    }
    
    /**
     * Returns the cached helper, or closes it and builds a new one when there is none yet or its
     * owner URL or ownerId no longer matches the current login.
     */
    public MessageDatabase getDbHelper() {
    	if (dbHelper == null || !dbHelper.owner.equals(ManifestMeta.getLoginServerUrl(context)) ||  dbHelper.ownerId != LoginInformation.getInstance().userId) {
    		if (dbHelper != null) {
    			dbHelper.close();
    		}
    		dbHelper = new MessageDatabase(context, ManifestMeta.getLoginServerUrl(context), LoginInformation.getInstance().userId);
    	}
    	return dbHelper;
    }    
    
    /**
     * Returns the first non-deleted message with this uuid, or null when none exists or the row
     * cannot be converted.
     */
    public Message2 getMessageByUuid(String uuid) {
    	String[] selectionArgs = { uuid };   		
		
		Message2 m = null;
		
		MessageDatabase db = getDbHelper();
		db.lockRead();
    	try {
			Cursor c = null;
			try {
				c = db.getReadableDatabase().query("message", null, "uuid = ? and isDeleted != 1 ", selectionArgs, null, null, null);
				if(c.moveToNext()){
					try {
						m = new Message2();				
						fillMessage(c, m);
					} catch (Exception ex) {
						ex.printStackTrace();
						m = null;
					}
				}
			} finally {
				if (c != null)
					c.close();			
			}
		} finally {
			db.unlockRead();
		}
		return m;    	
    }
    
    /**
     * Looks up the non-deleted row whose messageID equals messageId and whose splitMessageID is 0
     * in the given category; returns null when absent or unconvertible.
     */
    public Message2 getMessageBySplitId(ChatType category, long messageId) {
    	String[] selectionArgs = { String.valueOf(messageId), "0", String.valueOf(category.value()) };   		
		
		Message2 m = null;
		
		MessageDatabase db = getDbHelper();
		db.lockRead();
    	try {
			Cursor c = null;
			try {
				c = db.getReadableDatabase().query("message", null, "messageID = ? and splitMessageID = ? and category = ? and isDeleted != 1 ", selectionArgs, null, null, null);
				if(c.moveToNext()){
					try {
						m = new Message2();				
						fillMessage(c, m);
					} catch (Exception ex) {
						ex.printStackTrace();
						m = null;
					}
				}
			} finally {
				if (c != null)
					c.close();			
			}
		} finally {
			db.unlockRead();
		}
		return m;    	
    }    
    
    public void deleteMessage(Message2 message, ResultCallback callback) {
    	executor.execute(new DeleteMessageTask(this, message, getDbHelper(), callback));
    }
    
    public void updateReplies(ChatType category, long messageId, String replies, ResultCallback callback) {
    	executor.execute(new UpdateRepliesTask(this, replies, messageId, category, getDbHelper(), callback));    	
    }

    public void updateStatus(long messageId, String status, ResultCallback callback) {
    	executor.execute(new UpdateStatusTask(this, status, messageId, getDbHelper(), callback));    	
    }

    /**
     * Returns the largest messageID among rows of this category with isFromRemote = 1, which
     * saveMessageInternal sets for pending messages; 0 is kept if no row is read.
     * getMaxMessageIdByCategoryId below does the same for one categoryID.
     */
    public long getMaxMessageId(ChatType category) {    	
		long maxId = 0;
				
		MessageDatabase db = getDbHelper();
		String[] columns = { "MAX(messageID)" };
		String[] selectionArgs = { String.valueOf(category.value()) };   		
				
		db.lockRead();
    	try {
    		Cursor c = null;
    		try {
    			c = getDbHelper().getReadableDatabase().query("message", columns, "category = ? and isFromRemote = 1 ", selectionArgs, null, null, null);
    			if(c.moveToNext()){
    				maxId = c.getLong(0);
    			}
    		} finally {
    			if (c != null)
    				c.close();
    		}
    	} finally {
    		db.unlockRead();
    	}
		return maxId;	
	}

    public long getMaxMessageIdByCategoryId(ChatType category, long categoryId) {    	
		long maxId = 0;
				
		MessageDatabase db = getDbHelper();
		String[] columns = { "MAX(messageID)" };
		String[] selectionArgs = { String.valueOf(category.value()), String.valueOf(categoryId) };   		
				
		db.lockRead();
    	try {
    		Cursor c = null;
    		try {
    			c = getDbHelper().getReadableDatabase().query("message", columns, "category = ? and categoryID = ?  and isFromRemote = 1 ", selectionArgs, null, null, null);
    			if(c.moveToNext()){
    				maxId = c.getLong(0);
    			}
    		} finally {
    			if (c != null)
    				c.close();
    		}
    	} finally {
    		db.unlockRead();
    	}
		return maxId;	
	}

    /**
     * Counts non-deleted, unread rows of one conversation; the COUNT query yields a single row, so
     * 0 is returned when nothing matches or reading fails.
     */
    public int getUnreadCount(ChatType category, long categoryId) {
		int count = 0;
		String[] selectionArgs = { String.valueOf(category.value()), String.valueOf(categoryId) };		
    	Cursor c = null;
    	MessageDatabase db = getDbHelper();
    	db.lockRead();
    	try {
    		c = db.getReadableDatabase().rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and isDeleted != 1 and isRead != 1 ", selectionArgs);
    		if(c.moveToNext()){
    			try{
    				count = c.getInt(0);
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}    	
    	} finally {		
    		if (c != null)
    			c.close();
    		db.unlockRead();
    	}	
    	return count;
    }
    
    public int getCategoryCount(ChatType category, long categoryId) {
		int count = 0;
		String[] selectionArgs = { String.valueOf(category.value()), String.valueOf(categoryId) };		
    	Cursor c = null;
    	MessageDatabase db = getDbHelper();
    	db.lockRead();
    	try {
    		c = db.getReadableDatabase().rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and isDeleted != 1 ", selectionArgs);
    		if(c.moveToNext()){
    			try{
    				count = c.getInt(0);
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}    	
    	} finally {		
    		if (c != null)
    			c.close();
    		db.unlockRead();
    	}	
    	return count;
    }
    
    /**
     * Returns the highest-id row of the conversation that passes the query's filters, including
     * isDeleted != 1, or null when there is none or conversion fails.
     */
    public Message2 getLatestMessage(ChatType category, long categoryId) {
		Message2 message = null;
		String[] selectionArgs = { String.valueOf(Message2.MessageType.CANCELING), String.valueOf(category.value()), String.valueOf(categoryId) };		
    	Cursor c = null;
    	MessageDatabase db = getDbHelper();
    	db.lockRead();
    	try {
    		c = db.getReadableDatabase().rawQuery("SELECT * FROM message WHERE messageType != ? and category = ? and categoryID = ? and isDeleted != 1  ORDER BY id DESC LIMIT 1 ", selectionArgs);
    		if(c.moveToNext()){
    			try{
    				message = new Message2();
    				fillMessage(c, message);
    			}catch(Exception ex){
    				ex.printStackTrace();
    				message = null;
    			}
    		}    	
    	} finally {		
    		if (c != null)
    			c.close();    		
    		db.unlockRead();
    	}	
    	return message;
    }
    
    /**
     * Counts unread, non-deleted rows of one conversation whose atMe flag, computed in
     * saveMessageInternal, is 1.
     */
    public int getAtMeUnreadCount(ChatType category, long categoryId) {
		int count = 0;
		String[] selectionArgs = { String.valueOf(category.value()), String.valueOf(categoryId) };		
    	Cursor c = null;
    	MessageDatabase db = getDbHelper();
    	db.lockRead();
    	try {
    		c = db.getReadableDatabase().rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and atMe = 1 and isDeleted != 1 and isRead != 1 ", selectionArgs);
    		if(c.moveToNext()){
    			try{
    				count = c.getInt(0);
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}    	
    	} finally {		
    		if (c != null)
    			c.close();
    		db.unlockRead();
    	}	
    	return count;
    }
    
    /**
     * Queues a batch save on the executor; the callback fires later on the handler thread with
     * whether any message was saved.
     */
    public void saveMessages(List<Message2> messages, ResultCallback callback) {    
    	executor.execute(new SaveMessagesTask(this, messages, callback));	  	
	}

    /**
     * Saves on the calling thread, taking the write lock itself, and calls the callback at once
     * with the result.
     */
    public void saveMessage(Message2 message, boolean updateBySenderId, ResultCallback callback) {
    	boolean res = saveMessageInternal(null, message, updateBySenderId);
		if (callback != null)
			callback.onResult(res);
    }

    /**
     * Copies one cursor row into message, mapping columns by name: messageID to callUserId,
     * splitMessageID to serverId, sourceMessageID to createTime, contentLength to recordId,
     * notifyContent to displayText, status to extJson, replies to systemItems, isClicked to
     * canceled and tag to filePath. Integer flags become booleans by comparing with 0, time is
     * read as epoch milliseconds, and atSomebody is parsed as JSON into a BadgeList stored in
     * extra. Exceptions propagate; callers catch them and drop the row.
     */
    static void fillMessage(Cursor c, Message2 message) {
		message.localId = c.getInt(c.getColumnIndex("id"));
		
		message.callUserId = c.getLong(c.getColumnIndex("messageID"));
		message.serverId = c.getLong(c.getColumnIndex("splitMessageID"));
		message.createTime = c.getLong(c.getColumnIndex("sourceMessageID"));
		message.chatType = ChatType.valueOf(c.getInt(c.getColumnIndex("category")));
		message.targetId = c.getLong(c.getColumnIndex("categoryID"));
		
		message.type = MessageType.valueOf(c.getInt(c.getColumnIndex("messageType")));
		message.outgoing = (c.getInt(c.getColumnIndex("isSender")) != 0);
		message.senderId = c.getLong(c.getColumnIndex("senderID"));
		message.setContent(c.getString(c.getColumnIndex("content")));
		message.recordId = c.getLong(c.getColumnIndex("contentLength"));
		message.displayText = c.getString(c.getColumnIndex("notifyContent"));
		message.setExtJson(c.getString(c.getColumnIndex("status")));
		message.systemItems = c.getString(c.getColumnIndex("replies"));
		
		message.read = (c.getInt(c.getColumnIndex("isRead")) != 0);
		message.canceled = (c.getInt(c.getColumnIndex("isClicked")) != 0);
		message.sent = (c.getInt(c.getColumnIndex("isSendSuccess")) != 0);
		message.failed = (c.getInt(c.getColumnIndex("isSendFail")) != 0);
		message.filePath = c.getString(c.getColumnIndex("tag"));
		message.uuid = c.getString(c.getColumnIndex("uuid"));
		
		long date = c.getLong(c.getColumnIndex("time"));		
		message.date = new Date(date);
		
		BadgeList badges = new BadgeList();		
		badges.loadJson(c.getString(c.getColumnIndex("atSomebody")));
		message.extra = badges;
	}
    
    /**
     * Writes one message and returns false only when chatType is null; CANCELING messages return
     * true without touching the database. With db null it takes the helper's write lock itself,
     * while a non-null db means the caller already holds it, as in SaveMessagesTask. An existing
     * row is updated, keyed by messageID and splitMessageID when pending and by uuid otherwise;
     * anything else is inserted.
     */
    boolean saveMessageInternal(MessageDatabase db, Message2 message, boolean updateBySenderId) {
    	if (message.type == MessageType.CANCELING)
    		return true;
    	
    	String table = "message";    	
    	if (message.chatType == null) {    		
    		return false;
    	}    	
    	
    	{
	        ContentValues values = new ContentValues();
	        
	        // Category, categoryID, time, uuid and the other identity columns are written only for
	        // a plain save; an update by sender id leaves the stored ones alone.
	        if(!updateBySenderId){
	        	values.put("splitMessageID", message.serverId);
		        values.put("category", message.chatType.value());
		        values.put("categoryID", message.targetId);
		        values.put("time", message.date.getTime());	
		        values.put("isSender", message.outgoing);
		        values.put("senderID", message.senderId);
		        values.put("notifyContent", message.displayText);
		        values.put("uuid", message.uuid);
	        }
	        values.put("messageType", message.type.value());
	        values.put("messageID", message.callUserId);
	        // sourceMessageID is written only when createTime is positive, so 0 keeps any stored
	        // value on update.
	        if (message.createTime > 0)
	        	values.put("sourceMessageID", message.createTime);
	        
	        // This is the logged-in user's id, not the message sender's. atMe below is true when
	        // extra exists, the sender is someone else, and the badges hold user 0 or this user:
	        // with current user 42 and sender 7, badges holding 42 give true, while sender 42
	        // gives false.
	        long senderId = LoginInformation.getInstance().userId;
	        // 在群里给@ME打标签
	        values.put("atMe", message.extra != null && message.senderId != senderId && (message.extra.containsUser(0L) || message.extra.containsUser(senderId)));
	        values.put("atSomebody", message.getExtra().items.toJSONString());
	        
	        values.put("content", message.content);
	        values.put("contentLength", message.recordId);
	        values.put("status", message.extJson);
	        values.put("replies", message.toNoticesJson());
	        values.put("isRead", message.read);
	        values.put("isClicked", message.isCanceledOrExtended());
	        values.put("isSendSuccess", message.sent);
	        values.put("isSendFail", message.failed);
	        values.put("tag", message.filePath);
	        values.put("isDeleted", false);
	        // isFromRemote is only ever set here, never cleared, and getMaxMessageId reads only
	        // rows where it is 1.
	        if(message.pending)
	        	values.put("isFromRemote", true);
	        
	        // A caller-supplied db is used as is and not locked here, because its caller holds the
	        // write lock.
	        MessageDatabase dbHelper = db == null ? getDbHelper() : db;
	        if (db == null)
	        	dbHelper.lockWrite();
	        try {
				SQLiteDatabase database = dbHelper.getWritableDatabase();		
				// A plain save becomes an update when callUserId is positive and a row with the
				// same messageID and splitMessageID exists. Passing the open writable database
				// makes messageExists skip its read lock while the write lock is held. With
				// callUserId 0 the check is skipped and a new row is inserted.
				if (!updateBySenderId && message.callUserId > 0 && messageExists(database, message.callUserId, message.serverId)) {
					updateBySenderId = true;
					Logger2.logDebug(getClass().getName(), "saveMessage exists " + message.uuid + message.content + message.callUserId);
					// 已存在时保留原有的删除标记、类型和时间
					values.remove("isDeleted");
					values.remove("messageType");
					values.remove("time");
				}
				
				if (updateBySenderId) {
					// 更新时不修改uuid
					values.remove("uuid");
					
					// Pending messages are matched by messageID and splitMessageID, so all such
					// rows take the values; other messages are matched by their uuid.
					if(message.pending){
						String selection = "messageID = ? AND splitMessageID = ? ";
						String[] selectionArgs = { String.valueOf(message.callUserId), String.valueOf(message.serverId) };						
						int count = database.update(table, values, selection, selectionArgs);
						Logger2.logDebug(getClass().getName(), "saveMessage update " + message.uuid + message.content + message.callUserId + " result = " + count);
					}
					else{
						String selection = "uuid = ?";
						String[] selectionArgs = { message.uuid };						
						int count = database.update(table, values, selection, selectionArgs);
						Logger2.logDebug(getClass().getName(), "saveMessage update " + message.uuid + message.content + message.callUserId + " result = " + count);
					}
				} else {					
					// The row id or -1 from insert, like the update counts, is only logged; the
					// method returns true either way.
					long result = database.insert(table, null, values);
					Logger2.logDebug(getClass().getName(), "saveMessage insert " + message.uuid + message.content + message.callUserId + " result = " + result);
				}				
    		} finally {
    			if (db == null)
    				dbHelper.unlockWrite();    			
    		}
    	}    	
        return true;
    }
    
    /**
     * Reports whether any row has this messageID and splitMessageID, ignoring isDeleted and
     * category. Given a database it queries that directly without locking; given null it reads
     * under the helper's read lock.
     */
    private boolean messageExists(SQLiteDatabase database, long messageId, long serverId) {
		String[] columns = { "id" };
		String[] selectionArgs = { String.valueOf(messageId), String.valueOf(serverId) };				
		
		MessageDatabase db = getDbHelper();
		if (database == null)
			db.lockRead();
    	try {
    		SQLiteDatabase readable = database == null ? db.getReadableDatabase() : database; 
    			
			Cursor c = null;
			try {
				c = readable.query("message", columns, "messageID = ? and splitMessageID = ?", selectionArgs, null, null, null);
				return c.moveToNext();
			} finally {
				if (c != null)
					c.close();
			}
		} finally {
			if (database == null)
				db.unlockRead();
		}
	}
    
}
