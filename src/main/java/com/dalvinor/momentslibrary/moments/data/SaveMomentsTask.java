/*
 * Stores a batch of moments as new synced rows on a background thread, holding the MomentDatabase
 * write lock for the whole batch. The list is sorted by cursorId, and each moment becomes one
 * insert. A uuid already present is left as stored. The callback gets true unless an exception
 * outside the per-row constraint handling stops the loop.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class SaveMomentsTask extends AsyncTask<Object, Object, Object> {
    final List moments;
    final RequestCallbacks.ResultCallback callback;
    final MomentDatabase momentDatabase;

    SaveMomentsTask(MomentDatabase momentDatabase, List moments, RequestCallbacks.ResultCallback callback) {
        this.momentDatabase = momentDatabase;
        this.moments = moments;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        momentDatabase.writeLock.lock();
        Object result = null;
        try {
            SQLiteDatabase sqlitedatabase = momentDatabase.getWritableDatabase();
            // 按 cursorId 升序插入
            Collections.sort(moments, new Comparator() {
                @Override
                public final int compare(Object o1, Object o2) {
                    Moment moment1 = (Moment) o1;
                    Moment moment2 = (Moment) o2;
                    // Comparing instead of subtracting avoids int overflow when two long cursorIds
                    // differ by more than an int can hold.
                    return moment1.cursorId > moment2.cursorId ? 1 : moment2.cursorId > moment1.cursorId ? -1 : 0;
                }
            });
            // The sort above reorders the caller's list in place, and inserting in that order
            // makes the autoincrement Id rise with cursorId within a batch. cursorIds 30, 10, 20
            // are inserted as 10, 20, 30 and get consecutive rising Ids.
            for(Iterator iterator = moments.iterator(); iterator.hasNext();) {
                Moment moment = (Moment)iterator.next();
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("uuid", moment.uniqueId);
                contentvalues.put("cursorId", Long.valueOf(moment.cursorId));
                contentvalues.put("momentId", Long.valueOf(moment.newsId));
                contentvalues.put("writerId", moment.user.openId);
                contentvalues.put("publishDate", Long.valueOf(moment.createTime.getTime()));
                contentvalues.put("moment", moment.toJson());
                contentvalues.put("tags", moment.getTagIdsString());
                int deleted;
                // A pinned moment is stored already flagged deleted, so the visible queries skip
                // it.
                if(moment.pinned)
                    deleted = 1;
                else
                    deleted = 0;
                contentvalues.put("isDeleted", Integer.valueOf(deleted));
                contentvalues.put("syncState", Integer.valueOf(1));
                // These columns take the same fields saveMoment writes and fillMoment reads back.
                contentvalues.put("ver", moment.getValidId());
                contentvalues.put("praiseVer", moment.forwardCount);
                contentvalues.put("praiseCount", moment.shareCount);
                contentvalues.put("commentVer", moment.likeCount);
                contentvalues.put("commentCount", moment.readCount);
                contentvalues.put("contentVer", moment.viewCount);
                try {
                    // A duplicate uuid cannot be inserted because of the unique index. The stored
                    // row stays as it was, and the loop goes on with the next moment.
                    long rowId = sqlitedatabase.insert("moments", null, contentvalues);
                    Log.d("MomentDBHelper", (new StringBuilder("saveMoments ")).append(moment.content).append(" result = ").append(rowId).toString());
                }
                catch(SQLiteConstraintException sqliteconstraintexception) {
                }
            }

            return result;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            // Any other exception, such as a null user or createTime, ends the batch here. Rows
            // inserted before it stay, and false is reported.
            return new Boolean(false);
        }
        finally {
            momentDatabase.writeLock.unlock();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        Log.d("MomentDBHelper", "saveMoments stop");
        if(callback != null)
            callback.onResult(result == null);
    }
}
