/*
 * Defines a per-user SQLite file holding one table of recent messages, each an autoincrement id
 * plus the message text, with the file named from the owner and owner id.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltatra.utils.Md5;

public final class RecentMessageDatabase extends SQLiteOpenHelper {

	public static final String MESSAGE_TABLE = "recentMessage";

	// 主键自动增长
	public static final String MESSAGE_FIELD_ID = "id";

	// 消息内容
	public static final String MESSAGE_FIELD_MESSAGE = "message";

	private final static String DATABASE_NAME = "recentMessages.db";
	private final static int DATABASE_VERSION = 1;
	private final static String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE "
			+ MESSAGE_TABLE + " ( " + MESSAGE_FIELD_ID
			+ " integer primary key autoincrement, " +

			MESSAGE_FIELD_MESSAGE + " nvarchar(8000) " + " );";

	public String owner;
	public long ownerId;

	/**
	 * Creates the file up front with a direct open whose exceptions are swallowed; the helper
	 * opens it again on first use.
	 */
	public RecentMessageDatabase(Context context, String owner, long ownerId) {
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
			db.close();
		} catch (Exception ex) {
		}
		this.owner = owner;
		this.ownerId = ownerId;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL_VER_1);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Any version change drops the table and rebuilds it empty, discarding every stored
		// message.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
		onCreate(db);
	}
}
