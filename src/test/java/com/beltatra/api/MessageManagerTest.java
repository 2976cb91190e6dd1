/*
 * Signs in and sends messages through MessageManager, then checks the results as stored by
 * MessageDao and as the server holds them. The four tests cover recalls in both directions, a file
 * uploaded before its message, a refused message marked failed, and a team message carrying
 * mentions. Peer sends from a second account by calling the server API directly. Each test waits
 * through Signed.until and signs out in finally.
 */
package com.beltatra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.host.Peer;
import com.beltatra.service.Signed;
import com.beltatra.message.BadgeList;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;
import com.beltatra.standin.StandInServer;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending, recalling and failing messages through MessageManager. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    /**
     * Looks up the stored copy by uuid; the checks allow it to be null before it is saved.
     */
    private static Message2 stored(String uuid) {
        return MessageDao.getInstance().getMessageByUuid(uuid);
    }

    @Test
    public void aRecallCancelsTheMessageOnTheSenderAndTheReceiverSide() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            MessageManager messages = MessageManager.getInstance();
            Peer lisi = new Peer("lisi");
            // the app recalls its own message, as the chat screen does
            Message2 mine = messages.newMessage(ChatType.USER_MESSAGE, lisi.uid, MessageType.TEXT);
            // nanoTime makes each content unique, so content checks never match a message from an
            // earlier run.
            mine.setContent("发错了 " + System.nanoTime());
            messages.saveMessage(mine);
            messages.sendMessage(mine);
            // A positive callUserId shows the server took the message; that id is the recall's
            // target.
            assertTrue(s.until(() -> stored(mine.uuid) != null && stored(mine.uuid).callUserId > 0));
            Message2 recall = messages.newMessage(ChatType.USER_MESSAGE, lisi.uid, MessageType.CANCELING);
            JSONObject target = new JSONObject();
            // ID and SID both carry the server's id of the sent message.
            target.put("ID", stored(mine.uuid).callUserId);
            target.put("SID", stored(mine.uuid).callUserId);
            recall.setContent(target.toJSONString());
            messages.sendMessage(recall);
            assertTrue(s.until(() -> stored(mine.uuid).type == MessageType.CANCELED));

            // the other side recalls what it sent
            String text = "这条不算 " + System.nanoTime();
            // The peer sends to user 1, the id this test expects for the signed-in account, and
            // keeps the server's id for its recall.
            long id = lisi.call("/api/Message/SendMessage", "Receiver", 1, "Type", 1, "Content", text).getLongValue("ID");
            // The message must arrive before the recall, so that there is something to cancel.
            assertTrue(s.until(() -> {
                Message2 m = MessageDao.getInstance().getLatestMessage(ChatType.USER_MESSAGE, lisi.uid);
                return m != null && text.equals(m.content);
            }));
            lisi.call("/api/Message/SendMessage", "Receiver", 1, "Type", MessageType.CANCELING.value(), "Content", "{\"ID\":" + id + ",\"SID\":" + id + "}");
            // The received copy is found by its split id, which is the server's id kept above.
            assertTrue(s.until(() -> MessageDao.getInstance().getMessageBySplitId(ChatType.USER_MESSAGE, id).type == MessageType.CANCELED));
        } finally {
            s.close();
        }
    }

    @Test
    public void aFileIsUploadedBeforeItsMessageGoesOutAndCanBeDownloaded() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            byte[] bytes = ("本周周报 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
            File file = File.createTempFile("report", ".txt");
            Files.write(file.toPath(), bytes);
            // The MD5 names the upload here and builds the download URL below.
            String md5 = Md5.hashFile(file.getPath());
            // the file screen names the upload by the file's MD5
            MessageManager.getInstance().sendFileMessage(ChatType.USER_MESSAGE, 2, md5, file);
            assertTrue(s.until(() -> {
                Message2 m = MessageDao.getInstance().getLatestMessage(ChatType.USER_MESSAGE, 2);
                // A FILE message with a server id shows that the upload and the send both
                // finished.
                return m != null && m.type == MessageType.FILE && m.callUserId > 0;
            }));
            HttpURLConnection c = (HttpURLConnection) new URL(LoginInformation.getInstance().buildPhotoUploadUrl(md5)).openConnection();
            try (InputStream in = c.getInputStream()) {
                // The bytes downloaded from the URL built from the MD5 must match the file
                // exactly.
                assertArrayEquals(bytes, in.readAllBytes());
            }
        } finally {
            s.close();
        }
    }

    @Test
    public void aMessageTheServerRefusesIsMarkedFailed() {
        Signed s = Signed.in("zhangsan");
        try {
            MessageManager messages = MessageManager.getInstance();
            // User 999 is a receiver the server refuses.
            Message2 message = messages.newMessage(ChatType.USER_MESSAGE, 999, MessageType.TEXT);
            message.setContent("没有这个人");
            messages.saveMessage(message);
            messages.sendMessage(message);
            assertTrue(s.until(() -> stored(message.uuid) != null && stored(message.uuid).failed));
            // A refused message keeps callUserId -1 as well as being marked failed.
            assertEquals(-1, stored(message.uuid).callUserId);
            // A refused message does not end the session.
            assertTrue(s.binder.isLoggedIn());
        } finally {
            s.close();
        }
    }

    @Test
    public void aTeamMessageGoesOutWithItsMentions() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            String text = "@李四 周六见 " + System.nanoTime();
            BadgeList mentions = new BadgeList();
            // One mention entry with u set to 2; the server's copy must carry it in At.
            mentions.items.add(JSONObject.parseObject("{\"u\":2,\"p\":0,\"l\":3}"));
            MessageManager.getInstance().sendTextMessage(ChatType.TEAM_MESSAGE, 20, text, mentions);
            assertTrue(s.until(() -> {
                Message2 m = MessageDao.getInstance().getLatestMessage(ChatType.TEAM_MESSAGE, 20);
                return m != null && text.equals(m.content) && m.callUserId > 0;
            }));
            JSONObject onServer = null;
            // start returns the running server; its team messages are scanned for this text. If
            // none matches, onServer stays null and the next line throws.
            for (JSONObject m : StandInServer.start().state.teamMessages) {
                if (text.equals(m.getString("Content"))) {
                    onServer = m;
                }
            }
            // The server records the sender as 1, the signed-in account.
            assertEquals(1L, onServer.getLongValue("Sender"));
            assertEquals(2, JSONObject.parseArray(onServer.getString("At")).getJSONObject(0).getLongValue("u"));
        } finally {
            s.close();
        }
    }
}
