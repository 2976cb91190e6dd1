/*
 * Keeps one SQLite table of praises per account, with one row per moment keyed by its unique id,
 * holding the moment id, whether the current user praised it, the praising users as JSON and a
 * sync flag. Queries run on the caller's thread under readLock. savePraise writes on an AsyncTask
 * under the write lock of the same ReentrantReadWriteLock and reports on the main thread.
 * UnsyncedPraisesTask reuses readPraise and readLock.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class PraiseDbHelper extends SQLiteOpenHelper {
    /**
     * Saves exclude each other and all queries, while queries may overlap.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    /**
     * Holds the identity as given, not lowercased or hashed, and PraiseManager compares it with
     * its current user.
     */
    String userId;

    public PraiseDbHelper(Context context, String accountIdentity) {
        // The file name hashes the lowercased identity, so identities that differ only in case
        // share one database.
        super(context, HashUtils.hash(accountIdentity.toLowerCase()) + "_praises.db", null, 1);
        try {
            // Opens the same file once to switch on write-ahead logging; errors are printed and
            // construction goes on.
            SQLiteDatabase database = context.openOrCreateDatabase(HashUtils.hash(accountIdentity.toLowerCase()) + "_praises.db", Context.MODE_PRIVATE, null);
            database.enableWriteAheadLogging();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        userId = accountIdentity;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // momentUUID is the primary key, so a replace for the same moment overwrites its row.
        db.execSQL("CREATE TABLE praises ( momentUUID varchar(32) primary key, momentID bigint, praiseByMe integer DEFAULT 0, praiseUsers text, syncState integer DEFAULT 0 );");
        db.execSQL("CREATE UNIQUE INDEX praises_momentUUID ON praises(momentUUID);");
        db.execSQL("CREATE INDEX praises_syncState ON praises(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the row for a moment's unique id, or null when none exists, the query fails or the
     * row cannot be parsed.
     */
    public final PraiseInfo queryPraise(String momentId) {
        PraiseInfo praise = null;

        String sql = "SELECT * FROM praises WHERE momentUUID = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        readLock.lock();

        Cursor cursor = null;
        try {
            try {
                cursor = db.rawQuery(sql, new String[]{momentId});
                while (cursor.moveToNext()) {
                    try {
                        praise = readPraise(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return praise;
    }

    /**
     * Maps the current row: momentID goes into count, only a praiseByMe of 1 counts as praised,
     * and a null praiseUsers leaves the user list empty.
     */
    public static PraiseInfo readPraise(Cursor cursor) {
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.id = cursor.getString(cursor.getColumnIndex("momentUUID"));
        praiseInfo.count = cursor.getLong(cursor.getColumnIndex("momentID"));
        praiseInfo.praisedByMe = cursor.getInt(cursor.getColumnIndex("praiseByMe")) == 1;
        praiseInfo.users.clear();
        JSONArray usersJson = JSONArray.parseArray(cursor.getString(cursor.getColumnIndex("praiseUsers")));
        if (usersJson != null) {
            for (int i = 0; i < usersJson.size(); i++) {
                User user = new User(usersJson.getJSONObject(i));
                praiseInfo.users.add(user);
            }
        }
        return praiseInfo;
    }

    /**
     * A null praiseInfo reports false at once and writes nothing; otherwise the write happens in
     * the background and the listener, if given, hears the outcome on the main thread.
     */
    public final void savePraise(final String id, final long fid, final PraiseInfo praiseInfo, final boolean needsSync, final boolean isSynced, final PraiseCallbacks.PraiseResultListener listener) {
        if (praiseInfo == null) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected final Object doInBackground(Object[] params) {
                writeLock.lock();
                try {
                    SQLiteDatabase db = PraiseDbHelper.this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("momentUUID", id);
                    values.put("momentID", Long.valueOf(fid));
                    if (praiseInfo != null) {
                        values.put("praiseByMe", Boolean.valueOf(praiseInfo.praisedByMe));
                    }
                    if (praiseInfo != null) {
                        values.put("praiseUsers", praiseInfo.getUsersJson());
                    }
                    if (needsSync) {
                        // syncState 1 marks a praise still waiting to be sent to the server
                        values.put("syncState", Integer.valueOf(isSynced ? 0 : 1));
                    }
                    // replace deletes any row with this momentUUID and inserts anew, so with
                    // needsSync false syncState reverts to its default 0. Example: needsSync true
                    // and isSynced false store 1, while isSynced true stores 0.
                    long l = db.replace("praises", null, values);
                    Log.d("PraiseDBHelper", "savePraise result = " + l);
                    // null means success and Boolean false means failure; onPostExecute reports o
                    // == null.
                    if (l == -1) {
                        return new Boolean(false);
                    }
                    return null;
                } catch (Exception e) {
                    Log.d("PraiseDBHelper", "savePraise fail = " + e.toString());
                    e.printStackTrace();
                    return new Boolean(false);
                } finally {
                    writeLock.unlock();
                }

            }

            @Override
            protected final void onPostExecute(Object o) {
                if (listener != null) {
                    listener.onResult(o == null);
                }
            }
        }.execute();
    }
}
