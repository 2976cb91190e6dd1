/*
 * Defines the per-user SQLite schema for chat messages: column-name constants, a create script
 * with three indexes, and stepwise upgrades from version 6 up to 10. Each instance names its file
 * from the owner and owner id and carries its own read-write lock, which callers take around
 * database work with the lockRead/unlockRead and lockWrite/unlockWrite pairs.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltatra.utils.Md5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MessageDatabase extends SQLiteOpenHelper {

	public static final String MESSAGE_TABLE = "message";

	// 主键自动增长
	public static final String MESSAGE_FIELD_ID = "id";

	// 消息ID
	public static final String MESSAGE_FIELD_MID = "messageID";

	// 拆分消息ID
	public static final String MESSAGE_FIELD_SPLIT_MID = "splitMessageID";

	// 来源消息ID
	public static final String MESSAGE_FIELD_SOURCE_MID = "sourceMessageID";

	// 消息类别
	public static final String MESSAGE_FIELD_CATEGORY = "category";

	// 类别ID
	public static final String MESSAGE_FIELD_CATEGORY_ID = "categoryID";

	// 消息类型
	public static final String MESSAGE_FIELD_MESSAGE_TYPE = "messageType";

	// 消息发送时间
	public static final String MESSAGE_FIELD_TIME = "time";

	// 是否是主动方
	public static final String MESSAGE_FIELD_IS_SENDER = "isSender";

	// 消息发送者ID
	public static final String MESSAGE_FIELD_SENDER_ID = "senderID";

	// 消息内容
	public static final String MESSAGE_FIELD_CONTENT = "content";

	// 消息长度
	public static final String MESSAGE_FIELD_CONTENT_LENGTH = "contentLength";

	// 通知消息
	public static final String MESSAGE_FIELD_NOTIFY_CONTENT = "notifyContent";

	// 状态
	public static final String MESSAGE_FIELD_STATUS = "status";

	// 消息是否已删除
	public static final String MESSAGE_FIELD_IS_DELETED = "isDeleted";

	// 消息已否阅读
	public static final String MESSAGE_FIELD_IS_READ = "isRead";

	// 消息是否来自远端
	public static final String MESSAGE_FIELD_IS_FROM_REMOTE = "isFromRemote";

	// @me
	public static final String MESSAGE_FIELD_AT_ME = "atMe";

	// @somebody
	public static final String MESSAGE_FIELD_AT_SOMEBODY = "atSomebody";

	// 消息是否已被点击
	public static final String MESSAGE_FIELD_IS_CLICKED = "isClicked";

	// 消息是否发送成功
	public static final String MESSAGE_FIELD_IS_SEND_SUCCESS = "isSendSuccess";

	// 消息是否发送失败
	public static final String MESSAGE_FIELD_IS_SEND_FAIL = "isSendFail";

	// 消息标记
	public static final String MESSAGE_FIELD_TAG = "tag";

	// uuid
	public static final String MESSAGE_FIELD_UUID = "uuid";

	// 回复
	public static final String MESSAGE_FIELD_REPLIES = "replies";

	private final static String DATABASE_NAME = "messages.db";
	/**
	 * Raising this makes the helper call onUpgrade on existing files; onCreate must already hold
	 * the full new schema, since new files skip onUpgrade.
	 */
	private final static int DATABASE_VERSION = 10;
	/**
	 * Lists every current column, including those the upgrades add, so a file created at version
	 * 10 matches an upgraded one. SQLite does not enforce declared lengths such as nvarchar(8000);
	 * they only set the column's type affinity.
	 */
	private final static String CREATE_TABLE_SQL = "CREATE TABLE message ( "
			+ MESSAGE_FIELD_ID
			+ " integer primary key autoincrement, "
			+ MESSAGE_FIELD_MID
			+ " bigint not null, "
			+ MESSAGE_FIELD_SPLIT_MID
			+ " bigint, "
			+
			// bigint可存储int
			MESSAGE_FIELD_SOURCE_MID
			+ " bigint, "
			+ MESSAGE_FIELD_CATEGORY
			+ " integer, "
			+ MESSAGE_FIELD_CATEGORY_ID
			+ " bigint not null, "
			+ MESSAGE_FIELD_MESSAGE_TYPE
			+ " int, "
			+ MESSAGE_FIELD_TIME
			+ " bigint, "
			+ MESSAGE_FIELD_IS_SENDER
			+ " integer, "
			+ MESSAGE_FIELD_SENDER_ID
			+ " bigint, "+

			MESSAGE_FIELD_CONTENT
			+ " nvarchar(8000), "
			+ MESSAGE_FIELD_CONTENT_LENGTH
			+ " bigint, "
			+ MESSAGE_FIELD_NOTIFY_CONTENT
			+ " nvarchar(500), "
			+ MESSAGE_FIELD_STATUS
			+ " nvarchar(500), "
			+ MESSAGE_FIELD_IS_DELETED
			+ " integer, "
			+ MESSAGE_FIELD_IS_READ
			+ " integer, "
			+ MESSAGE_FIELD_IS_FROM_REMOTE
			+ " integer, "
			+ MESSAGE_FIELD_IS_CLICKED
			+ " integer, "
			+ MESSAGE_FIELD_IS_SEND_SUCCESS
			+ " integer, "
			+ MESSAGE_FIELD_IS_SEND_FAIL
			+ " integer, "
			+ MESSAGE_FIELD_TAG
			+ " nvarchar(100), "
			+ MESSAGE_FIELD_UUID
			+ " nvarchar(50), "
			+ MESSAGE_FIELD_REPLIES
			+ " text, "
			+ MESSAGE_FIELD_AT_ME
			+ " integer, "
			+ MESSAGE_FIELD_AT_SOMEBODY
			+ " text "
			+ " );";

	/**
	 * Composite index on messageID then splitMessageID; lookups by messageID alone can use it too,
	 * since messageID is the leading column.
	 */
	private final static String CREATE_INDEX_MID_SQL = "CREATE INDEX message_messageID ON "
			+ MESSAGE_TABLE
			+ "("
			+ MESSAGE_FIELD_MID
			+ ","
			+ MESSAGE_FIELD_SPLIT_MID
			+ ");";

	private final static String CREATE_INDEX_UUID_SQL = "CREATE INDEX message_uuid ON "
			+ MESSAGE_TABLE + "(" + MESSAGE_FIELD_UUID + ");";

	/**
	 * Covers category, categoryID, isDeleted and isRead in that order; the upgrade from version 9
	 * rebuilds it after dropping the older single-column indexes.
	 */
	private final static String CREATE_INDEX_CATEGORY_SQL = "CREATE INDEX message_category ON "
			+ MESSAGE_TABLE
			+ "("
			+ MESSAGE_FIELD_CATEGORY
			+ ","
			+ MESSAGE_FIELD_CATEGORY_ID
			+ ","
			+ MESSAGE_FIELD_IS_DELETED
			+ "," + MESSAGE_FIELD_IS_READ + ");";

	String owner;
	long ownerId;

	/**
	 * The file name joins the hash of the lower-cased owner, the hash of ownerId and messages.db.
	 * Opening the file directly first turns on write-ahead logging, which SQLite keeps in the file
	 * for later connections; failures here are swallowed, and the helper still opens the file on
	 * first use.
	 */
	public MessageDatabase(Context context, String owner, long ownerId) {
		super(context, Md5.hash(owner.toLowerCase()) + "_"
				+ Md5.hash(String.valueOf(ownerId)) + "_" + DATABASE_NAME,
				null, DATABASE_VERSION);
		try {
			SQLiteDatabase db = context.openOrCreateDatabase(Md5
					.hash(owner.toLowerCase())
					+ "_"
					+ Md5.hash(String.valueOf(ownerId))
					+ "_"
					+ DATABASE_NAME, 0, null);
			db.enableWriteAheadLogging();
			db.close();
		} catch (Exception ex) {
		}
		this.owner = owner;
		this.ownerId = ownerId;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The table must exist before the three index statements run on it.
		db.execSQL(CREATE_TABLE_SQL);
		db.execSQL(CREATE_INDEX_MID_SQL);
		db.execSQL(CREATE_INDEX_UUID_SQL);
		db.execSQL(CREATE_INDEX_CATEGORY_SQL);
	}

	private final static String UPDATE_TABLE_SQL_VER_6_TO_7 = "ALTER TABLE "
			+ MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_REPLIES + " text";

	private final static String UPDATE_TABLE_SQL_VER_7_TO_8_1 = "ALTER TABLE "
			+ MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_SOMEBODY
			+ " text";

	private final static String UPDATE_TABLE_SQL_VER_7_TO_8_2 = "ALTER TABLE "
			+ MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_ME + " integer";

	private final static String UPDATE_TABLE_SQL_VER_8_TO_9 = "ALTER TABLE "
			+ MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_IS_FROM_REMOTE
			+ " integer";

	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_1 = "DROP INDEX message_splitMessageID";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_2 = "DROP INDEX message_category";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_3 = "DROP INDEX message_categoryID";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_4 = "DROP INDEX message_isRead";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_5 = "DROP INDEX message_sourceMessageID";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_6 = "DROP INDEX message_isDeleted";
	private final static String UPDATE_TABLE_SQL_VER_9_TO_10_7 = "DROP INDEX message_messageType";

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Each block raises oldVersion so one call walks every later step: a version 6 file gets
		// replies, then atSomebody and atMe, then isFromRemote, then the index rebuild. Versions
		// below 6 match no block, and no statement runs.
		if (oldVersion == 6) {
			db.execSQL(UPDATE_TABLE_SQL_VER_6_TO_7);
			oldVersion++;
		}
		if (oldVersion == 7) {
			db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_1);
			db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_2);
			oldVersion++;
		}
		if (oldVersion == 8) {
			db.execSQL(UPDATE_TABLE_SQL_VER_8_TO_9);
			oldVersion++;
		}
		// DROP INDEX without IF EXISTS needs every named index to be present, or execSQL throws
		// and the upgrade stops. message_category is dropped and then rebuilt with the four-column
		// definition.
		if (oldVersion == 9) {
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_1);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_2);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_3);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_4);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_5);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_6);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_7);
			db.execSQL(CREATE_INDEX_CATEGORY_SQL);
		}
	}

	/**
	 * One lock per helper instance, so two instances opened on the same file do not exclude each
	 * other.
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();

	/**
	 * Many threads may hold the read lock at once; each lockRead must be matched by an unlockRead
	 * on the same thread, as in a finally block.
	 */
	public final void lockRead() {
		readLock.lock();
	}

	public final void unlockRead() {
		readLock.unlock();
	}

	/**
	 * Blocks until no reader or other writer holds the lock; the lock is reentrant, so the holder
	 * may lock again and must unlock as many times.
	 */
	public final void lockWrite() {
		writeLock.lock();
	}

	public final void unlockWrite() {
		writeLock.unlock();
	}
}
