/*
 * Reads up to ten comment rows still marked unsynced (syncState 0) off the main thread and hands
 * them as bundles to a callback, which AsyncTask runs on the main thread. Paired with
 * UnsyncedCommentsCallback, it lets stored rows be uploaded again.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.CommentBundle;

import java.util.ArrayList;
import java.util.List;

public final class UnsyncedCommentsTask extends AsyncTask {

    final CommentDbHelper dbHelper;
    final CommentService.MomentsCallback callback;

    /**
     * Fixed at 10 in the constructor and appended to the SQL text as the row limit.
     */
    final int limit;

    public UnsyncedCommentsTask(CommentDbHelper dbHelper, CommentService.MomentsCallback callback) {
        this.dbHelper = dbHelper;
        this.limit = 10;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return loadUnsyncedComments();
    }

    @Override
    protected final void onPostExecute(Object result) {
        List<CommentBundle> bundles = (List) result;
        // Called even when no rows match, with an empty list; the callback must not be null.
        this.callback.onBundles(bundles);
    }

    private List<CommentBundle> loadUnsyncedComments() {
        List<CommentBundle> commentBundles = new ArrayList();
        String query = "SELECT * FROM comments WHERE syncState = 0 LIMIT " + this.limit;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        // Shares the helper's read lock, so the query waits while a saveComments write holds the
        // write lock.
        this.dbHelper.readLock.lock();
        try {
            try {
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    try {
                        // Inserting at index 0 reverses the cursor order: rows A, B, C come back
                        // as C, B, A. A row that fails to convert is skipped.
                        commentBundles.add(0, CommentDbHelper.fromCursor(cursor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            this.dbHelper.readLock.unlock();
        }
        return commentBundles;
    }
}
