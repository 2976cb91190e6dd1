/*
 * Stores each user's notices in a SQLite database whose file name comes from a hash of the
 * lowercased user id, with one `messages` table keyed by `cursorID`. Every read method takes
 * `readLock`, runs one query, and closes its cursor. Each falls back to null or 0 when the table
 * is empty or a value cannot be read. Writers, such as `MessageSyncCallback`, take `writeLock` on
 * the same helper, so reads and writes through one helper instance exclude each other.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.dalvinor.momentslibrary.moments.model.Notice;
import com.dalvinor.momentslibrary.utils.HashUtils;

public final class MessageDbHelper extends SQLiteOpenHelper {

    /**
     * The lock belongs to this helper instance. A new helper made for another user has its own
     * lock.
     */
    private final ReentrantReadWriteLock dbLock = new ReentrantReadWriteLock();

    public final Lock readLock = dbLock.readLock();
    final Lock writeLock = dbLock.writeLock();
    String userId;

    public MessageDbHelper(Context context, String userid) {
        // `userid` must be non-null. The database is opened once here to turn on write-ahead
        // logging and then closed; an error there is only printed.
        super(context, HashUtils.hash(userid.toLowerCase()) + "_messages.db", null, 1);
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(HashUtils.hash(userid.toLowerCase()) + "_messages.db", Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        userId = userid;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // `cursorID` is the primary key, so `replace` with an existing id overwrites that row
        // instead of adding one.
        db.execSQL("CREATE TABLE messages ( cursorID bigint primary key, momentID bigint, type integer, originalContent text  );");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // currently nothing...
    }

    /**
     * The cursor must include the `originalContent` column. A row that is not valid JSON throws
     * from here.
     */
    public static Notice parseMessage(Cursor cursor) {
        JSONObject content = JSON.parseObject(
                cursor.getString(cursor.getColumnIndex("originalContent")));
        return new Notice(content);
    }

    /**
     * Returns the notice with the highest `cursorID`, or null when the table is empty or the
     * stored JSON fails to parse.
     */
    public final Notice getLatestMessage() {
        readLock.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        return parseMessage(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * Counts rows with a strictly larger id. With ids 5, 7 and 9 and a `cursorId` of 6, it returns
     * 2.
     */
    public final int countMessagesAfter(long cursorId) {
        String sql = "SELECT Count(cursorID) FROM messages WHERE cursorID > " + cursorId;
        readLock.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    try {
                        return cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            readLock.unlock();
        }
        return 0;
    }

    /**
     * Returns 0 when the table is empty, the same value an id of 0 would give.
     */
    public final long getLatestCursorId() {
        readLock.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT cursorID FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        return cursor.getLong(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            readLock.unlock();
        }

        return 0;
    }
}
