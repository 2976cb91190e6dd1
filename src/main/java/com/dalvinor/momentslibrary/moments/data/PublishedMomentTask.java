/*
 * Records that a moment has been published. On a background thread under the MomentDatabase write
 * lock, it writes the moment's cursorId and momentId into the row with the same uuid and sets
 * syncState 1.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class PublishedMomentTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    PublishedMomentTask(MomentDatabase momentDatabase, Moment moment, RequestCallbacks.ResultCallback callback) {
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
            contentvalues.put("cursorId", Long.valueOf(moment.cursorId));
            contentvalues.put("momentId", Long.valueOf(moment.newsId));
            // syncState 1 removes the row from the syncState = 0 query of LoadUnsyncedMomentsTask
            // and also overwrites a -1 failure mark.
            contentvalues.put("syncState", Integer.valueOf(1));
            // Only uuid is used to find the row, with no Id fallback; an unmatched uuid gives rows
            // 0, which is only logged.
            long rows = sqlitedatabase.update("moments", contentvalues, "uuid = ? ", new String[] {
                moment.uniqueId
            });
            Log.d("MomentDBHelper", (new StringBuilder("publishedMoment result = ")).append(rows).toString());
            result = null;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("publishedMoment fail = ")).append(exception.toString()).toString());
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
        // The callback receives true when no exception occurred.
        if(callback != null)
            callback.onResult(result == null);
    }
}
