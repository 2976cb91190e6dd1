/*
 * Loads up to ten visible moments that follow a given row Id, optionally limited to one tag, and
 * delivers them to a MomentsCallback on the main thread. queryMomentsAfter runs in doInBackground
 * under the MomentDatabase read lock and tries the instr() tag filter first. If that query throws
 * SQLiteException, it clears the shared indexQueryEnabled flag and reruns with the LIKE filter,
 * which later tag queries on the same MomentDatabase then use too.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

public final class LoadMomentsAfterTask extends AsyncTask {
    final long afterId;
    final SQLiteDatabase database;
    final int limit;
    final RequestCallbacks.MomentsCallback callback;
    final MomentDatabase momentDatabase;
    final long tagId;
    final String userId;

    public LoadMomentsAfterTask(MomentDatabase momentDatabase, long afterId, long tagId, SQLiteDatabase database, String userId, RequestCallbacks.MomentsCallback callback) {
        this.momentDatabase = momentDatabase;
        this.afterId = afterId;
        this.tagId = tagId;
        this.database = database;
        this.userId = userId;
        limit = 10;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        return queryMomentsAfter();
    }

    @Override
    protected final void onPostExecute(Object result) {
        List list = (List)result;
        callback.onMoments(list);
    }

    private List<Moment> queryMomentsAfter() {
        List<Moment> moments = new ArrayList<>();
        Cursor cursor = null;
        // Rows with isDeleted 1 never appear, and afterId is compared with the local row Id, not
        // with cursorId.
        String query = (new StringBuilder("SELECT * FROM moments WHERE isDeleted != 1 AND Id > ")).append(afterId).toString();
        // ASC with LIMIT 10 keeps the 10 right after afterId. With afterId 100
        // and visible Ids 101..130, cursorId rising with Id, it returns 101..110.
        StringBuilder order = (new StringBuilder(" ORDER BY cursorId ASC LIMIT ")).append(limit);
        String tagFilter = "";
        String tagLikeFilter = "";
        // A tagId of 0 or less leaves both filters empty, so every visible moment qualifies.
        if(tagId > 0L) {
            tagFilter = MomentDatabase.buildTagFilter(tagId);
            tagLikeFilter = MomentDatabase.buildTagLikeFilter(tagId);
        }
        momentDatabase.readLock.lock();
        try {
            try {
                if(momentDatabase.indexQueryEnabled)
                    try {
                        cursor = database.rawQuery((new StringBuilder()).append(query).append(tagFilter).append(order.toString()).toString(), null);
                    }
                    catch(SQLiteException sqliteexception) {
                        sqliteexception.printStackTrace();
                        momentDatabase.indexQueryEnabled = false;
                    }
                // Reached when instr() failed before or has just failed. Either way cursor holds a
                // result before the loop, unless this query throws as well.
                if(!momentDatabase.indexQueryEnabled)
                    cursor = database.rawQuery((new StringBuilder()).append(query).append(tagLikeFilter).append(order.toString()).toString(), null);
                while(cursor.moveToNext()) {
                    try {
                        // Appending keeps the ASC order.
                        moments.add(MomentDatabase.readMoment(userId, cursor));
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        catch(Exception exception) {
            // Any other failure, including one from the LIKE query, lands here. The list is
            // returned with whatever rows were read, or empty if none were.
            exception.printStackTrace();
        }
        finally {
            momentDatabase.readLock.unlock();
        }
        return moments;
    }
}
