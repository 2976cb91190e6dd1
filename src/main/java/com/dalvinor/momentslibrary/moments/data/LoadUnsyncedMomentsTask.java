/*
 * Collects up to ten visible moments still waiting for sync and passes them to a MomentsCallback
 * on the main thread. Unlike the other load tasks, it opens its own readable database inside
 * queryUnsyncedMoments and then reads rows under the MomentDatabase read lock.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

// 查询未同步的动态
final class LoadUnsyncedMomentsTask extends AsyncTask {
    final int limit;
    final MomentDatabase momentDatabase;

    LoadUnsyncedMomentsTask(MomentDatabase momentDatabase, RequestCallbacks.MomentsCallback callback) {
        this.momentDatabase = momentDatabase;
        limit = 10;
        this.callback = callback;
    }
    final RequestCallbacks.MomentsCallback callback;

    @Override
    protected final Object doInBackground(Object params[]) {
        return queryUnsyncedMoments();
    }

    @Override
    protected final void onPostExecute(Object result) {
        List list = (List)result;
        callback.onMoments(list);
    }

    private List<Moment> queryUnsyncedMoments() {
        SQLiteDatabase sqlitedatabase = momentDatabase.getReadableDatabase();
        List<Moment> moments = new ArrayList<>();
        Cursor cursor = null;
        // syncState = 0 leaves out both synced rows (1) and failed publishes (-1). The newest ten
        // by cursorId come back, and the index-0 inserts put them oldest first.
        StringBuilder query = (new StringBuilder("SELECT * FROM moments WHERE isDeleted != 1 AND syncState = 0 ORDER BY cursorId DESC LIMIT ")).append(limit);
        momentDatabase.readLock.lock();
        try {
            try {
                cursor = sqlitedatabase.rawQuery(query.toString(), null);
                while(cursor.moveToNext()) {
                    try {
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
        }
        finally {
            // A failed query leaves the list as read so far, possibly empty, and the read lock is
            // still released.
            momentDatabase.readLock.unlock();
        }
        return moments;
    }
}
