/*
 * Loads up to ten praise rows still marked syncState 1 on a background thread and hands them to a
 * listener on the main thread. Rows are read through PraiseDbHelper.readPraise under the helper's
 * read lock.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.ArrayList;
import java.util.List;

public final class UnsyncedPraisesTask extends AsyncTask {
    final PraiseDbHelper dbHelper;
    final int limit;
    final PraiseCallbacks.PraiseListListener listener;

    public UnsyncedPraisesTask(PraiseDbHelper dbHelper, PraiseCallbacks.PraiseListListener listener) {
        this.dbHelper = dbHelper;
        // limit is fixed at 10, so each run handles at most ten pending praises.
        this.limit = 10;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadUnsyncedPraises();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // listener is called without a null check, so it must be supplied; the list may be empty.
        List<PraiseInfo> infos = (List<PraiseInfo>) o;
        listener.onPraiseList(infos);
    }

    private List<PraiseInfo> loadUnsyncedPraises() {
        Cursor cursor = null;
        List<PraiseInfo> infos = new ArrayList<>();
        String sql = "SELECT * FROM praises WHERE syncState = 1 LIMIT " + limit;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbHelper.readLock.lock();

        try {
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        // Inserting at index 0 reverses the cursor order: rows read as A, B, C
                        // yield [C, B, A]. A row that fails to parse is skipped.
                        infos.add(0, PraiseDbHelper.readPraise(cursor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.readLock.unlock();
        }
        return infos;
    }
}
