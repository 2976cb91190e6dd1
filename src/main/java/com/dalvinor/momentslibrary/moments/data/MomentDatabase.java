/*
 * Keeps one SQLite database of moments per user and serves it to the task classes in this package.
 * A ReentrantReadWriteLock guards it: writers take writeLock and readers take readLock. The shared
 * indexQueryEnabled flag picks between the instr() and LIKE forms of the tag filter. Deletion is a
 * flag, since isDeleted 1 hides a row from every isDeleted != 1 query. readMoment with fillMoment
 * turns a cursor row back into a Moment, also loading its praise and comment data from their own
 * managers.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MomentDatabase extends SQLiteOpenHelper {

    String userId;

    /**
     * getLatestMoment, loadMomentsBefore, hasOlderMoments and LoadMomentsAfterTask read this flag
     * and set it false when the instr() query throws SQLiteException. After one failure, they all
     * use LIKE.
     */
    boolean indexQueryEnabled = true; // instr() 查询可用, 否则改用 like 查询

    /**
     * Many readers may hold readLock together, but writeLock waits for them and excludes everyone
     * else, so a write task never overlaps a read.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();

    public MomentDatabase(Context context, String userId) {
        // The file name depends only on the lowercased userId: "Alice" and "alice" both open
        // hash("alice") + "_moments.db". userId must be non-null, and the schema version is 1.
        super(context, HashUtils.hash(userId.toLowerCase()) + "_moments.db", null,1);

        // The file is opened directly under the same name so WAL is switched on for it before the
        // helper uses it. Any failure is printed and the constructor carries on.
        try {
            // 开启 WAL 模式
            SQLiteDatabase db = context.openOrCreateDatabase(HashUtils.hash(userId.toLowerCase()) + "_moments.db", Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.userId = userId;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Id is the local insertion order and the key used by the Id-based updates and page
        // queries. The counters and both flags default to 0, so a fresh row is visible and
        // unsynced.
        sqLiteDatabase.execSQL("CREATE TABLE moments ( Id integer primary key autoincrement, " +
                "uuid varchar(32), cursorId bigint, momentId bigint, " +
                "writerId varchar(50), publishDate bigint, moment text, tags varchar(30), " +
                "ver integer DEFAULT 0, praiseVer integer DEFAULT 0, praiseCount integer DEFAULT 0, " +
                "commentVer integer DEFAULT 0, commentCount integer DEFAULT 0, " +
                "contentVer integer DEFAULT 0, " +
                "isDeleted integer DEFAULT 0, syncState integer DEFAULT 0 );");
        // Two rows can never share a uuid, so inserting a known uuid fails and the stored row
        // stays as it was.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX moments_uuid ON moments(uuid);");
        sqLiteDatabase.execSQL("CREATE INDEX moments_cursorId ON moments(cursorId);");
        sqLiteDatabase.execSQL("CREATE INDEX moments_tags ON moments(tags);");
        sqLiteDatabase.execSQL("CREATE INDEX moments_isDeleted ON moments(isDeleted);");
        sqLiteDatabase.execSQL("CREATE INDEX moments_syncState ON moments(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Runs on an AsyncTask and only updates an existing row, never inserting; a moment with no
     * matching row changes nothing and still counts as success. syncState becomes 1, ver takes
     * getValidId(), and praiseVer through contentVer take the fields fillMoment reads them into.
     */
    public final void saveMoment(final Moment moment) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            final RequestCallbacks.ResultCallback callback = null;

            @Override
            protected Object doInBackground(Object[] paramArrayOfParams) {
                writeLock.lock();

                try {
                    SQLiteDatabase dbHelper = getWritableDatabase();
                    ContentValues moments = new ContentValues();
                    // A pinned moment marks the row deleted; an unpinned one leaves isDeleted as
                    // stored, so this never clears the flag.
                    if (moment.pinned) {
                        moments.put("isDeleted", 1);
                    }
                    moments.put("syncState", 1);

                    moments.put("ver", moment.getValidId());
                    moments.put("praiseVer", moment.forwardCount);
                    moments.put("praiseCount", moment.shareCount);
                    moments.put("commentVer", moment.likeCount);
                    moments.put("commentCount", moment.readCount);
                    moments.put("contentVer", moment.viewCount);

                    moments.put("publishDate", moment.createTime.getTime());
                    moments.put("moment", moment.toJson());
                    moments.put("tags", moment.getTagIdsString());

                    String condition, values[];
                    // A moment without uuid is found by its row Id, which fillMoment keeps in
                    // commentCount.
                    if (moment.uniqueId == null) {
                        condition = "Id = ? ";
                        values = new String[]{String.valueOf(moment.commentCount)};
                    } else {
                        condition = "uuid = ? ";
                        values = new String[]{moment.uniqueId};
                    }

                    long rst = dbHelper.update("moments", moments, condition, values);
                    Log.d("MomentDBHelper", "saveMoment result = " + rst);
                } catch (Exception e) {
                    Log.d("MomentDBHelper", "saveMoment fail = " + e.toString());
                    e.printStackTrace();
                    return new Boolean(false);
                } finally {
                    writeLock.unlock();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (callback != null) callback.onResult(o == null);
            }
        };
        task.execute();
    }

    /**
     * Runs synchronously on the caller's thread. It returns null when no row has this uuid, when
     * that row is flagged deleted, or on a query failure. userId ends up in shareTitle through
     * fillMoment.
     */
    public final Moment getMomentByUuid(String userId, String uuid) {
        SQLiteDatabase dbHelper = getReadableDatabase();
        Cursor cursor = null;
        Moment moment = null;
        String SQL = "SELECT * FROM moments WHERE isDeleted != 1 AND uuid = ?";

        readLock.lock();
        try {
            try {
                // String.valueOf turns a null uuid into the text "null", so it matches only a row
                // that stores that text.
                cursor = dbHelper.rawQuery(SQL, new String[]{String.valueOf(uuid)});
                while (cursor.moveToNext()) {
                    try {
                        moment = readMoment(userId, cursor);
                        // uuid is unique, so at most one row comes back; a row that fails to read
                        // leaves moment null.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            return moment;
        } catch (Exception e) {
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Same synchronous lookup, keyed by the numeric momentId, with no user id given to readMoment.
     * If several visible rows share a momentId, the first readable one is returned.
     */
    public final Moment getMomentByMomentId(long momentId) {
        SQLiteDatabase dbHelper = getReadableDatabase();
        Cursor cursor = null;
        Moment moment = null;
        String SQL = "SELECT * FROM moments WHERE isDeleted != 1 AND momentId = " + momentId;

        readLock.lock();
        try {
            try {
                cursor = dbHelper.rawQuery(SQL, null);
                while (cursor.moveToNext()) {
                    try {
                        moment = readMoment(null, cursor);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            return moment;
        } catch (Exception e) {
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the visible row with the highest cursorId, or null when there is none or the query
     * fails; it runs synchronously.
     */
    public final Moment getLatestMoment() {
        Moment lastMoment = null;
        SQLiteDatabase dbHelper = getReadableDatabase();
        Cursor cursor = null;

        long tagId = -1L;
        String tagFilter = "", tagLikeFilter = "";
        if (tagId > 0L) {
            tagFilter = buildTagFilter(tagId);
            tagLikeFilter = buildTagLikeFilter(tagId);
        }

        readLock.lock();
        try {
            try {
                if (indexQueryEnabled) {
                    try {
                        String SQL = "SELECT * FROM moments WHERE isDeleted != 1 " + tagFilter + " ORDER BY cursorId DESC LIMIT 1";
                        cursor = dbHelper.rawQuery(SQL, null);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        indexQueryEnabled = false;
                    }
                }

                if (!indexQueryEnabled) {
                    String SQL = "SELECT * FROM moments WHERE isDeleted != 1 " + tagLikeFilter + " ORDER BY cursorId DESC LIMIT 1";
                    cursor = dbHelper.rawQuery(SQL, null);
                }

                while (cursor.moveToNext()) {
                    try {
                        lastMoment = readMoment(null, cursor);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            return lastMoment;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads up to ten visible moments with a row Id below beforeId, filtered by tag when tagId is
     * positive. It delivers them to callback on the main thread, and callback must be non-null.
     */
    public final void loadMomentsBefore(final String userId, final long tagId, final long beforeId, final RequestCallbacks.MomentsCallback callback) {
        // The handle is fetched on the calling thread and captured by the task, which queries it
        // later under readLock.
        SQLiteDatabase dbHelper = getReadableDatabase();

        new AsyncTask() {
            private final int limit = 10;

            @Override
            protected Object doInBackground(Object[] paramArrayOfParams) {
                return queryMomentsBefore();
            }

            @Override
            protected void onPostExecute(Object object) {
                List<Moment> moments = (List<Moment>) object;
                callback.onMoments(moments);
            }

            private List<Moment> queryMomentsBefore() {
                List<Moment> moments = new ArrayList<>(limit);
                Cursor cursor = null;

                String SQL = "SELECT * FROM moments WHERE isDeleted != 1 AND Id < " + beforeId;
                String order = " ORDER BY Id DESC LIMIT " + limit;

                String tagFilter = "", tagLikeFilter = "";
                if (tagId > 0L) {
                    tagFilter = buildTagFilter(tagId);
                    tagLikeFilter = buildTagLikeFilter(tagId);
                }

                readLock.lock();
                try {
                    try {
                        if (indexQueryEnabled) {
                            try {
                                cursor = dbHelper.rawQuery(SQL + tagFilter + order, null);
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                                indexQueryEnabled = false;
                            }
                        }

                        if (!indexQueryEnabled) {
                            cursor = dbHelper.rawQuery(SQL + tagLikeFilter + order, null);
                        }

                        while (cursor.moveToNext()) {
                            try {
                                // Rows arrive highest Id first and each goes to index 0. With
                                // beforeId 50 and visible Ids 1..49, the query yields 49..40 and
                                // the list becomes 40..49.
                                moments.add(0, readMoment(userId, cursor));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    readLock.unlock();
                }
                return moments;
            }
        }.execute();
    }

    /**
     * Runs synchronously and answers whether any visible row, within the tag when tagId is
     * positive, has an Id below beforeId. For beforeId 40 and one visible row at Id 12, the count
     * is 1 and it returns true.
     */
    public final boolean hasOlderMoments(long tagId, long beforeId) {
        boolean hasOlder = false;
        String SQL = "SELECT Count(cursorId) FROM moments WHERE isDeleted != 1 AND Id < " + beforeId;

        String tagFilter = "", tagLikeFilter = "";
        if (tagId > 0L) {
            tagFilter = buildTagFilter(tagId);
            tagLikeFilter = buildTagLikeFilter(tagId);
        }

        readLock.lock();
        try {
            SQLiteDatabase dbHelper = getReadableDatabase();
            Cursor cursor = null;
            try {
                if (indexQueryEnabled) {
                    try {
                        cursor = dbHelper.rawQuery(SQL + tagFilter, null);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        indexQueryEnabled = false;
                    }
                }

                if (!indexQueryEnabled) {
                    cursor = dbHelper.rawQuery(SQL + tagLikeFilter, null);
                }

                // COUNT yields one row, so the count alone decides; failing to read it leaves
                // false.
                if (cursor.moveToNext()) {
                    try {
                        hasOlder = cursor.getLong(0) > 0L;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } finally {
            readLock.unlock();
        }
        return hasOlder;
    }

    // 获取最大CursorId
    public final long getMaxCursorId() {
        // Stays 0 when no visible row exists or the query fails, so 0 also stands for an empty
        // table.
        long cursorId = 0L;
        Cursor cursor = null;

        String SQL = "SELECT cursorId FROM moments WHERE isDeleted != 1";
        SQL += " ORDER BY cursorId DESC LIMIT 1";

        readLock.lock();
        try {
            SQLiteDatabase dbHelper = getReadableDatabase();
            try {
                cursor = dbHelper.rawQuery(SQL, null);
                while (cursor.moveToNext()) {
                    try {
                        cursorId = cursor.getLong(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
        } finally {
            readLock.unlock();
        }
        return cursorId;
    }

    /**
     * Builds the Moment from the uuid and moment text columns, then lets fillMoment copy the rest.
     * Callers catch its exceptions per row, so one bad row does not stop a page.
     */
    static Moment readMoment(String userId, Cursor cursor) {
        Moment moment = new Moment(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("moment")));

        // 填充信息和计数
        return fillMoment(userId, cursor, moment);
    }

    /**
     * Matches a tags value equal to the id or containing it between commas. For tagId 7, "7" and
     * ",3,7,9," match, while "17" and ",17," do not.
     */
    public static String buildTagFilter(long tagId) {
        return " and ( tags = \"" + tagId + "\"" +
                " or instr(tags,\"," + tagId + ",\") > 0) ";
    }

    /**
     * Same match written with LIKE for use after instr() has failed: "%,7,%" accepts the same
     * values as instr(tags, ",7,") > 0.
     */
    static String buildTagLikeFilter(long tagId) {
        return " and ( tags = \"" + tagId + "\"" +
                " or tags like \"%," + tagId + ",%\") ";
    }

    /**
     * Copies row columns onto the moment: Id into commentCount, ver into id, praiseVer into
     * forwardCount, praiseCount through setShareCount, commentVer into likeCount, commentCount
     * into readCount and contentVer into viewCount. userId goes into shareTitle.
     */
    static Moment fillMoment(String userId, Cursor cursor, Moment moment) {
        moment.shareTitle = userId;
        // newsId and cursorId keep any positive value the constructed Moment already has; only a
        // value of 0 or less is replaced from the row.
        if (moment.newsId <= 0L) {
            moment.newsId = cursor.getLong(cursor.getColumnIndex("momentId"));
        }
        if (moment.cursorId <= 0L) {
            moment.cursorId = cursor.getLong(cursor.getColumnIndex("cursorId"));
        }
        moment.commentCount = cursor.getInt(cursor.getColumnIndex("Id"));
        // syncState 为 -1 表示发布失败
        moment.deleted = cursor.getInt(cursor.getColumnIndex("syncState")) == -1;
        moment.id = cursor.getLong(cursor.getColumnIndex("ver"));
        moment.forwardCount = cursor.getLong(cursor.getColumnIndex("praiseVer"));
        moment.setShareCount(cursor.getLong(cursor.getColumnIndex("praiseCount")));
        moment.likeCount = cursor.getLong(cursor.getColumnIndex("commentVer"));
        moment.readCount = cursor.getLong(cursor.getColumnIndex("commentCount"));
        moment.viewCount = cursor.getLong(cursor.getColumnIndex("contentVer"));

        // Each read also queries praise and comment data by uuid, so every row in a page costs two
        // more lookups.
        moment.praiseInfo = PraiseManager.getInstance().getPraiseDb().queryPraise(moment.uniqueId);
        moment.commentBundle = CommentManager.getInstance().getDbHelper().getComments(moment.uniqueId);
        return moment;
    }
}
