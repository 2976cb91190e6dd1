/*
 * Hands out one `MessageDbHelper` for the current `userId`. It closes and replaces the helper when
 * `userId` changes, so `context` and `userId` must be set before `getDbHelper` is called.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;

public final class MessageDbManager {

    public String userId;

    private static MessageDbManager instance = null;
    public Context context;
    private MessageDbHelper dbHelper;

    // SINGLETON
    public MessageDbManager() {}

    public static MessageDbManager getInstance() {
        if (instance == null)
            instance = new MessageDbManager();
        return instance;
    }

    public final MessageDbHelper getDbHelper() {
        // Compares against the helper's stored id, so changing `userId` makes the next call switch
        // databases.
        if(dbHelper == null || !dbHelper.userId.equals(userId)) {
            if(dbHelper != null)
                dbHelper.close();
            dbHelper = new MessageDbHelper(context, userId);
        }
        return dbHelper;
    }
}
