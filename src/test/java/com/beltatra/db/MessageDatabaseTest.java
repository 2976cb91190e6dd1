/*
 * Writes a message database as a version 9 store had it, with the old table, its indexes and one
 * row, under the file name MessageDao uses for the account, then checks that reaching it through
 * MessageDao upgrades it without losing that row.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beltatra.api.LoginInformation;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.utils.Md5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {

    @Test
    public void aVersionNineStoreIsUpgradedAndKeepsItsMessages() {
        Context context = RuntimeEnvironment.getApplication();
        long userId = 6000000 + (System.nanoTime() & 0xFFFFFF);
        // The name joins the MD5 of the lower-cased login server URL and the MD5 of the user id;
        // if it did not match, MessageDao would open a different file and the old row would not be
        // found.
        String name = Md5.hash(ManifestMeta.getLoginServerUrl(context).toLowerCase()) + "_" + Md5.hash(String.valueOf(userId))
                + "_messages.db";
        SQLiteDatabase old = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE message (id integer primary key autoincrement, messageID bigint not null, splitMessageID bigint,"
                + " sourceMessageID bigint, category integer, categoryID bigint not null, messageType int, time bigint, isSender integer,"
                + " senderID bigint, content nvarchar(8000), contentLength bigint, notifyContent nvarchar(500), status nvarchar(500),"
                + " isDeleted integer, isRead integer, isClicked integer, isSendSuccess integer, isSendFail integer, tag nvarchar(100),"
                + " uuid nvarchar(50), replies text, atSomebody text, atMe integer, isFromRemote integer)");
        for (String column : new String[] {"messageID", "uuid", "splitMessageID", "category", "categoryID", "isRead",
                "sourceMessageID", "isDeleted", "messageType"}) {
            old.execSQL("CREATE INDEX message_" + column + " ON message(" + column + ")");
        }
        old.execSQL("INSERT INTO message (messageID, splitMessageID, category, categoryID, messageType, time, senderID, content,"
                + " isDeleted, isRead, isFromRemote, uuid) VALUES (42, 0, 0, 7, 0, 1000, 7, 'old', 0, 0, 1, 'u1')");
        // setVersion records version 9 in the file, the version the upgrade starts from.
        old.setVersion(9);
        old.close();

        // Setting the user id selects this account, so the next MessageDao call opens and upgrades
        // the file written above.
        LoginInformation.getInstance().setUserId(userId);
        MessageDao dao = MessageDao.getInstance();
        // The old row has category 0, is unread and has messageID 42, so it reads back as a
        // user-chat message, adds 1 unread to chat 7 and sets the highest id to 42.
        assertEquals("old", dao.getMessageBySplitId(ChatType.USER_MESSAGE, 42).content);
        assertEquals(1, dao.getUnreadCount(ChatType.USER_MESSAGE, 7));
        assertEquals(42, dao.getMaxMessageId(ChatType.USER_MESSAGE));
    }
}
