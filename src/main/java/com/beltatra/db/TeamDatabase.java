/*
 * Defines a per-user SQLite file of teams keyed by team id, with name, pinyin, order and an info
 * text. It names the file from the owner and owner id, indexes name and pinyin, upgrades a version
 * 1 file by adding the order column, and offers a read-write lock that TeamRepository holds around
 * its queries and deletes.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltatra.utils.Md5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TeamDatabase extends SQLiteOpenHelper {

	public static final String TABLE = "team";

	public static final String FIELD_TEAM_ID = "teamID";

	public static final String FIELD_TEAM_NAME = "teamName";

	public static final String FIELD_TEAM_NAME_PINYIN = "teamPinyin";

	public static final String FIELD_TEAM_ORDER = "teamOrder";
	
	public static final String FIELD_TEAM_INFO = "teamInfo";

	private final static String DATABASE_NAME = "teams.sqlite";

	private final static int DATABASE_VERSION = 2;

	/**
	 * Already includes teamOrder, so a new file needs no upgrade step.
	 */
	private final static String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE " + TABLE + " ( " +
			FIELD_TEAM_ID + " bigint primary key, " +

			FIELD_TEAM_NAME + " nvarchar(100), " +

			FIELD_TEAM_NAME_PINYIN + " char(30), " +
			
			FIELD_TEAM_ORDER + " real, " +

			FIELD_TEAM_INFO + " text " +
			" );";
	
	private final static String UPDATE_TABLE_SQL_VER_1_TO_2_ORDER = "ALTER TABLE " + TABLE + " ADD COLUMN " +
			FIELD_TEAM_ORDER + " real";

	String owner;
	long ownerId;

	private final static String CREATE_INDEX_TEAM_NAME_SQL = "CREATE INDEX team_teamName ON "
			+ TABLE + "(" + FIELD_TEAM_NAME + ");";
	
	private final static String CREATE_INDEX_TEAM_PINYIN_SQL = "CREATE INDEX team_teamPinyin ON "
			+ TABLE + "(" + FIELD_TEAM_NAME_PINYIN + ");";

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL_VER_1);
		db.execSQL(CREATE_INDEX_TEAM_NAME_SQL);
		db.execSQL(CREATE_INDEX_TEAM_PINYIN_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 files change here; the helper calls onUpgrade only when the stored
		// version is lower than DATABASE_VERSION.
		if (oldVersion == 1) {
			db.execSQL(UPDATE_TABLE_SQL_VER_1_TO_2_ORDER);
		}
	}

	/**
	 * Lower-casing first ignores the owner's case: owners "Host" and "host" with id 7 give the
	 * same file.
	 */
	private static String buildFileName(String owner, long ownerId) {
		return Md5.hash(owner.toLowerCase()) + "_"
				+ Md5.hash(String.valueOf(ownerId)) + "_" + DATABASE_NAME;
	}

	/**
	 * Passes the same name to the helper and to the direct open, which turns on write-ahead
	 * logging before the helper's first connection; errors there are swallowed.
	 */
	public TeamDatabase(Context context, String owner, long ownerId) {
		super(context, buildFileName(owner, ownerId), null, DATABASE_VERSION);
		try {
			SQLiteDatabase db = context.openOrCreateDatabase(
					buildFileName(owner, ownerId), 0, null);
			db.enableWriteAheadLogging();
			db.close();
		} catch (Exception ex) {
		}
		this.owner = owner;
		this.ownerId = ownerId;
	}
	/**
	 * The lock belongs to this instance, so a replacement instance built by TeamRepository starts
	 * with a fresh lock.
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();
	public final void lockRead() {
		readLock.lock();
	}
	public final void unlockRead() {
		readLock.unlock();
	}
	public final void lockWrite() {
		writeLock.lock();
	}
	public final void unlockWrite() {
		writeLock.unlock();
	}
}
