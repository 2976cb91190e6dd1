/*
 * Stores string values under string keys in a one-table SQLite file per owner and owner id.
 * Callers get a new helper from open and read with get, which opens and closes the database on
 * each call.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltatra.utils.Md5;

/**
 * 使用SQLite的key-value表存储可变参数。
 */
public final class KvStore extends SQLiteOpenHelper {
	private final static String DATABASE_DBNAME = "kvs.db";
	private final static String DATABASE_TABLENAME = "kv";
	private final static int DATABASE_VERSION = 1;

	/**
	 * The file name joins the hash of the lower-cased owner, the hash of the id and kvs.db, so
	 * owners "Host" and "host" with id 42 share one file. The direct open creates the file early,
	 * and any failure there is swallowed.
	 */
	private KvStore(Context context, String owner, long ownerId) {
		super(context, Md5.hash(owner.toLowerCase()) + "_"
				+ Md5.hash(String.valueOf(ownerId)) + "_" + DATABASE_DBNAME,
				null, DATABASE_VERSION);
		try {
			SQLiteDatabase db = context.openOrCreateDatabase(
					Md5.hash(owner.toLowerCase()) + "_"
							+ Md5.hash(String.valueOf(ownerId)) + "_"
							+ DATABASE_DBNAME, Context.MODE_PRIVATE, null);
			db.close();
		} catch (Exception ex) {
		}
		this.owner = owner;
		this.ownerId = ownerId;
	}

	public long ownerId;

	public String owner;

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE kv ( key nvarchar(32) primary key, value text  );");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Any version change drops the table, so all stored pairs are lost.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLENAME);
		onCreate(db);
	}

	/**
	 * 根据key获取值
	 */
	public final String get(String key) {
		String value = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLENAME, new String[] { "value" },
					"key=?", new String[] { key }, null, null, null);
			// A key with no row leaves value null.
			if (c.moveToNext()) {
				value = c.getString(c.getColumnIndex("value"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return value;
	}

	/**
	 * Each call builds a new helper.
	 */
	public static KvStore open(Context context, String owner, long ownerId) {
		return new KvStore(context, owner, ownerId);
	}
}
