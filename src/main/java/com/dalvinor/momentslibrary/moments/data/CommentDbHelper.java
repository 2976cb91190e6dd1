/*
 * Stores one row of comment data per moment in an SQLite database whose file name comes from a
 * hash of the lowercased user key, so each user gets a separate file. Reads, here and in
 * UnsyncedCommentsTask, take the read lock, and saveComments takes the write lock on a background
 * AsyncTask, so a save through this helper never overlaps those reads. The syncState column marks
 * rows that still need uploading: 0 means unsynced, and UnsyncedCommentsTask selects exactly those
 * rows.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.CommentBundle;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CommentDbHelper extends SQLiteOpenHelper {

    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Package-visible so UnsyncedCommentsTask can share the same lock with getComments.
     */
    final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    String userKey;

    public CommentDbHelper(Context context, String userKey) {
        // A null userKey throws NullPointerException here, before any database is opened; keys
        // that differ only in letter case map to the same file.
        super(context
                , HashUtils.hash(userKey.toLowerCase()) + "_comments.db"
                , null, 1);
        try {
            // Opens the same file directly once just to switch it to write-ahead logging; failures
            // are printed and ignored.
            SQLiteDatabase db = context.openOrCreateDatabase(HashUtils.hash(userKey.toLowerCase()) + "_comments.db", Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.userKey = userKey;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // momentUUID is the primary key, so replace() in saveComments overwrites a moment's
        // existing row. SQLite's REPLACE deletes the old row and inserts a new one, so a save that
        // omits syncState leaves the new row at the default 1.
        db.execSQL("CREATE TABLE comments ( momentUUID varchar(32) primary key, momentID bigint, comments text, myComments text, syncState integer DEFAULT 1 );");
        db.execSQL("CREATE UNIQUE INDEX comments_momentUUID ON comments(momentUUID);");
        db.execSQL("CREATE INDEX comments_syncState ON comments(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final CommentBundle getComments(String uuid) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM comments WHERE momentUUID = ?";
        Cursor cursor = null;
        CommentBundle comments = null;
        this.readLock.lock();
        try {
            try {
                // String.valueOf turns a null uuid into the text "null", which is then bound as
                // the key to look up.
                cursor = db.rawQuery(query, new String[]{String.valueOf(uuid)});
                // Returns null when no row matches; a row whose columns fail to convert is skipped
                // and also leaves the result null.
                while (cursor.moveToNext()) {
                    try {
                        comments = fromCursor(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            this.readLock.unlock();
        }
        return comments;
    }

    /**
     * Reads columns by name, so it works with SELECT * in any column order; syncState is not read
     * into the bundle.
     */
    public static CommentBundle fromCursor(Cursor row) {
        return new CommentBundle(row.getString(row.getColumnIndex("momentUUID")), row.getLong(row.getColumnIndex("momentID")), row.getString(row.getColumnIndex("comments")), row.getString(row.getColumnIndex("myComments")));
    }

    public final void saveComments(final String momentUUID, final long momentID,
                                   final CommentBundle moments, final boolean markSyncState, final boolean isSync,
                                   final CommentService.ResultCallback callback) {
        // A null bundle is rejected at once on the calling thread, without touching the database.
        if (moments == null) {
            if (callback != null) {
                callback.onResult(false);
                return;
            }
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                CommentDbHelper.this.writeLock.lock();
                try {
                    SQLiteDatabase db = CommentDbHelper.this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("momentUUID", momentUUID);
                    values.put("momentID", momentID);
                    if (moments != null) {
                        values.put("comments", moments.getCommentsJson());
                    }
                    if (moments != null) {
                        values.put("myComments", moments.getRepliesJson());
                    }
                    // Without markSyncState the column is left out, and the replace resets it to 1
                    // as described at the schema.
                    if (markSyncState) {
                        values.put("syncState", isSync ? 1 : 0);
                    }
                    long l = db.replace("comments", null, values);
                    Log.d("CommentDBHelper", "saveComments momentId = " + momentID + " moments = " + moments.getCommentsJson() + " result = " + l);
                    // replace() returns -1 when SQLite could not write the row; that and any
                    // exception become Boolean false, which onPostExecute reports as a failed
                    // save.
                    if (l == -1) {
                        return new Boolean(false);
                    }
                    return null;
                } catch (Exception fail) {
                    Log.d("CommentDBHelper", "saveComments momentId = " + momentID + " fail = " + fail.toString());
                    fail.printStackTrace();
                    return new Boolean(false);
                } finally {
                    CommentDbHelper.this.writeLock.unlock();
                }
            }

            // a null result means the row was written
            @Override
            protected void onPostExecute(Object o) {
                if (callback != null) {
                    callback.onResult(o == null);
                }
            }
        }.execute();
    }
}
