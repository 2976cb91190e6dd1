/*
 * Writes the praise count and praise version of one moment into its row, on a background thread
 * under the MomentDatabase write lock. The row is chosen by uuid, or by the row Id that fillMoment
 * put in moment.commentCount. A null result from doInBackground becomes true in onPostExecute.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class GotMomentPraiseTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    GotMomentPraiseTask(MomentDatabase momentDatabase, Moment moment) {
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
            // These two puts mirror fillMoment, which reads praiseCount back through setShareCount
            // and praiseVer into forwardCount. So shareCount 5 and forwardCount 3 store
            // praiseCount 5 and praiseVer 3.
            contentvalues.put("praiseCount", Long.valueOf(moment.shareCount));
            contentvalues.put("praiseVer", Long.valueOf(moment.forwardCount));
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
            // No other column is touched, and an unmatched row gives rows 0 without any failure.
            rows = sqlitedatabase.update("moments", contentvalues, condition, args);
            Log.d("MomentDBHelper", (new StringBuilder("gotMomentPraise result = ")).append(rows).toString());
            result = null;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("gotMomentPraise fail = ")).append(exception.toString()).toString());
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
        if(callback != null)
            callback.onResult(result == null);
    }
}
