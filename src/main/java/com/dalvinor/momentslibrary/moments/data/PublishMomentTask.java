/*
 * Inserts a newly written moment as a fresh row that is visible and waiting for sync, on a
 * background thread under the MomentDatabase write lock. The row gets the next autoincrement Id,
 * and the version and counter columns start from their default of 0. PublishedMomentTask and
 * PublishMomentFailTask update syncState on the row with this uuid.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

public final class PublishMomentTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    public PublishMomentTask(MomentDatabase momentDatabase, Moment moment, RequestCallbacks.ResultCallback callback) {
        this.momentDatabase = momentDatabase;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        momentDatabase.writeLock.lock();
        Object result = null;
        try {
            SQLiteDatabase sqlitedatabase = momentDatabase.getWritableDatabase();
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("uuid", moment.uniqueId);
            contentvalues.put("cursorId", Long.valueOf(moment.cursorId));
            contentvalues.put("momentId", Long.valueOf(moment.newsId));
            // moment.user and createTime must be non-null; a null there throws, and the catch
            // returns Boolean(false).
            contentvalues.put("writerId", moment.user.openId);
            contentvalues.put("publishDate", Long.valueOf(moment.createTime.getTime()));
            contentvalues.put("moment", moment.toJson());
            contentvalues.put("tags", moment.getTagIdsString());
            contentvalues.put("isDeleted", Integer.valueOf(0));
            contentvalues.put("syncState", Integer.valueOf(0));
            // A uuid already stored conflicts with the unique index, so no second row is created;
            // the returned rowId is only logged.
            long rowId = sqlitedatabase.insert("moments", null, contentvalues);
            Log.d("MomentDBHelper", (new StringBuilder("publishMoment result = ")).append(rowId).toString());
            return result;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("publishMoment fail = ")).append(exception.toString()).toString());
            exception.printStackTrace();
            return new Boolean(false);
        }
        finally {
            momentDatabase.writeLock.unlock();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // result is null unless the catch ran, so true here means no exception was thrown.
        if(callback != null)
            callback.onResult(result == null);
    }
}
