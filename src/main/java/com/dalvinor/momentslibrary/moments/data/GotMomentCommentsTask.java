/*
 * Stores the comment version of one moment into its database row on a background thread, holding
 * the MomentDatabase write lock for the update. The row is matched by uuid, or by the row Id in
 * moment.commentCount when uniqueId is null. onPostExecute reports true when no exception
 * occurred.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class GotMomentCommentsTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    GotMomentCommentsTask(MomentDatabase momentDatabase, Moment moment) {
        this.momentDatabase = momentDatabase;
        this.moment = moment;
        callback = null;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        momentDatabase.writeLock.lock();
        Object result;
        try {
            SQLiteDatabase sqlitedatabase = momentDatabase.getWritableDatabase();
            ContentValues contentvalues = new ContentValues();
            // Only commentVer changes. moment.likeCount is the field fillMoment fills from
            // commentVer, so a value written here reads back into likeCount: likeCount 7 stores
            // commentVer 7.
            contentvalues.put("commentVer", Long.valueOf(moment.likeCount));
            String condition;
            String args[];
            long rows;
            if(moment.uniqueId == null) {
                condition = "Id = ? ";
                args = (new String[] {
                    String.valueOf(moment.commentCount)
                });
            } else {
                condition = "uuid = ? ";
                args = (new String[] {
                    moment.uniqueId
                });
            }
            rows = sqlitedatabase.update("moments", contentvalues, condition, args);
            Log.d("MomentDBHelper", (new StringBuilder("gotMomentComments result = ")).append(rows).toString());
            result = null;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("gotMomentComments fail = ")).append(exception.toString()).toString());
            exception.printStackTrace();
            // Returning Boolean(false) instead of null is what makes onPostExecute pass false; the
            // finally block still unlocks.
            return new Boolean(false);
        }
        finally {
            momentDatabase.writeLock.unlock();
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if(callback != null)
            callback.onResult(result == null);
    }
}
