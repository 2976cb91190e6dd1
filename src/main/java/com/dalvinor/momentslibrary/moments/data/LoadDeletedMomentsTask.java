/*
 * Fetches up to ten moments that are marked deleted but not yet synced and hands them to a
 * MomentsCallback on the main thread. queryDeletedMoments runs in doInBackground under the
 * MomentDatabase read lock, using the SQLiteDatabase passed in. It reads each row through
 * MomentDatabase.readMoment with no user id.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

// 查询已删除但未同步的动态
final class LoadDeletedMomentsTask extends AsyncTask {
    final int limit;
    final SQLiteDatabase database;
    final MomentDatabase momentDatabase;

    LoadDeletedMomentsTask(MomentDatabase momentDatabase, SQLiteDatabase database, RequestCallbacks.MomentsCallback callback) {
        this.momentDatabase = momentDatabase;
        this.database = database;
        limit = 10;
        this.callback = callback;
    }
    final RequestCallbacks.MomentsCallback callback;

    @Override
    protected final Object doInBackground(Object params[]) {
        return queryDeletedMoments();
    }

    @Override
    protected final void onPostExecute(Object result) {
        List list = (List)result;
        // callback must be non-null; it receives an empty list when nothing matches or the query
        // fails.
        callback.onMoments(list);
    }

    private List<Moment> queryDeletedMoments() {
        List<Moment> moments = new ArrayList<>();
        Cursor cursor = null;
        // DESC with LIMIT keeps the highest cursorIds, and adding each row at index 0 reverses
        // them. With matching cursorIds 1..25 the query yields 25..16 and the list ends up 16..25.
        StringBuilder query = (new StringBuilder("SELECT * FROM moments WHERE isDeleted = 1 AND syncState = 0 ORDER BY cursorId DESC LIMIT ")).append(limit);
        momentDatabase.readLock.lock();
        try {
            try {
                cursor = database.rawQuery(query.toString(), null);
                while(cursor.moveToNext()) {
                    try {
                        // A row that fails to read is skipped; the rest still load.
                        moments.add(0, MomentDatabase.readMoment(null, cursor));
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
            exception.printStackTrace();
        }
        finally {
            momentDatabase.readLock.unlock();
        }
        return moments;
    }
}
