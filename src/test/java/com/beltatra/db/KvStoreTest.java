/*
 * Checks that the key-value store keeps one value per key, and that which store is opened depends
 * on the server URL and the account id given to KvStore.open.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KvStoreTest {

    /** Writes as CallManager.saveMaxMessageId does. */
    private void put(KvStore store, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        SQLiteDatabase db = store.getWritableDatabase();
        try {
            // replace overwrites the row with the same key, so the second write leaves one value,
            // 135.
            db.replace("kv", null, values);
        } finally {
            db.close();
        }
    }

    @Test
    public void theCallCursorIsKeptPerAccountAndTheLastWriteWins() {
        Context context = RuntimeEnvironment.getApplication();
        KvStore store = KvStore.open(context, "http://127.0.0.1:18080", 1);
        assertNull(store.get("callme_message_max_id"));
        put(store, "callme_message_max_id", "120");
        put(store, "callme_message_max_id", "135");
        // Opening again with the scheme in upper case finds the same value, so the URL is matched
        // without regard to case; account 2 gets a store without the key.
        assertEquals("135", KvStore.open(context, "HTTP://127.0.0.1:18080", 1).get("callme_message_max_id"));
        assertNull(KvStore.open(context, "http://127.0.0.1:18080", 2).get("callme_message_max_id"));
    }
}
