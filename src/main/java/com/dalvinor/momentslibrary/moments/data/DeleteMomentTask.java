/*
 * Marks one moment row as deleted and waiting for sync, off the main thread. doInBackground takes
 * the MomentDatabase write lock and finds the row by uuid. When uniqueId is null it uses the row
 * Id that fillMoment keeps in moment.commentCount instead. It then sets isDeleted 1 and syncState
 * 0, and onPostExecute turns the returned value into a boolean. A row left in this state is one
 * that LoadDeletedMomentsTask selects.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

// 标记为已删除, 等待同步
final class DeleteMomentTask extends AsyncTask<Object, Object, Object> {
    final Moment moment;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    DeleteMomentTask(MomentDatabase momentDatabase, Moment moment) {
        this.momentDatabase = momentDatabase;
        this.moment = moment;
        callback = null;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        // The finally block releases this lock on every path, including the early return from the
        // catch block.
        momentDatabase.writeLock.lock();
        Object result;
        try {
            SQLiteDatabase sqlitedatabase = momentDatabase.getWritableDatabase();
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("isDeleted", Integer.valueOf(1));
            contentvalues.put("syncState", Integer.valueOf(0));
            String condition;
            String args[];
            long rows;
            if(moment.uniqueId == null) {
                condition = "Id = ? ";
                // Example: a moment read from row Id 42 with no uuid binds "42" here.
                args = (new String[] {
                    String.valueOf(moment.commentCount)
                });
            } else {
                condition = "uuid = ? ";
                args = (new String[] {
                    moment.uniqueId
                });
            }
            // An update that matches no row leaves rows at 0, which is only logged, and still
            // counts as success.
            rows = sqlitedatabase.update("moments", contentvalues, condition, args);
            Log.d("MomentDBHelper", (new StringBuilder("deleteMoment result = ")).append(rows).toString());
            result = null;
        }
        catch(Exception exception) {
            Log.d("MomentDBHelper", (new StringBuilder("deleteMoment fail = ")).append(exception.toString()).toString());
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
        // doInBackground returns null on success and Boolean(false) after an exception, so
        // onResult gets true or false.
        if(callback != null)
            callback.onResult(result == null);
    }
}
