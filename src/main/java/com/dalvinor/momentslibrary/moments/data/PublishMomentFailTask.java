/*
 * Flags one moment row as a failed publish on a background thread, holding the MomentDatabase
 * write lock, and reports the outcome to the callback when one is given.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

// 发布失败时将 syncState 置为 -1
final class PublishMomentFailTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    PublishMomentFailTask(MomentDatabase momentDatabase, Moment moment, RequestCallbacks.ResultCallback callback) {
        this.momentDatabase = momentDatabase;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        momentDatabase.writeLock.lock();
        Object result;
        try {
            SQLiteDatabase sqlitedatabase = momentDatabase.getWritableDatabase();
            ContentValues contentvalues = new ContentValues();
            // syncState -1 makes fillMoment set moment.deleted and keeps the row out of
            // LoadUnsyncedMomentsTask, which wants syncState 0. isDeleted is left alone, so the
            // row stays in the visible queries.
            contentvalues.put("syncState", Integer.valueOf(-1));
            // Matching is by uuid only, with no Id fallback, so the moment needs a uniqueId.
            long rows = sqlitedatabase.update("moments", contentvalues, "uuid = ? ", new String[] {
                moment.uniqueId
            });
            Log.d("MomentDBHelper", (new StringBuilder("publishMomentFail result = ")).append(rows).toString());
            result = null;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("publishMomentFail fail = ")).append(exception.toString()).toString());
            exception.printStackTrace();
            return new Boolean(false);
        }
        finally {
            momentDatabase.writeLock.unlock();
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // true means the update raised no exception, whether or not a row matched.
        if(callback != null)
            callback.onResult(result == null);
    }
}
