/*
 * Checks how a Message2 reads back each kind of content it builds or receives, what the
 * recent-list summary shows for each kind, how a call shows the way it ended, how status updates
 * merge into the extra JSON, and which server id a message reports. Each test signs in as a fresh
 * user id so that sender checks against the signed-in user can be made both ways. Messages are
 * made as sent user-chat messages unless a test changes that.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class Message2Test {

    /**
     * Summaries and call status texts are built from this application's string resources, and the
     * expected texts are read from the same resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private long me;

    @Before
    public void signIn() {
        // Adds up to 16777215 from the clock so that each test has its own user id, which the
        // recall and call tests use as "me".
        me = 5000000 + (System.nanoTime() & 0xFFFFFF);
        LoginInformation.getInstance().setUserId(me);
    }

    private Message2 message(MessageType type, String content) {
        Message2 m = new Message2();
        m.chatType = ChatType.USER_MESSAGE;
        m.type = type;
        m.setContent(content);
        // Marked as sent so that summaries carry no failure prefix; the test at the failed message
        // turns this off to get one.
        m.sent = true;
        return m;
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void eachContentKindReadsBackWhatTheSenderBuilt() throws Exception {
        // The arguments are path, width, height, size and a flag; with the flag set, the displayed
        // image path names the ".small" thumbnail while the original path does not.
        Message2 image = message(MessageType.IMAGE, Message2.buildImageContent("ab12", 640, 480, 2048, true));
        assertEquals("ab12", image.getImageInfo().path);
        assertEquals(640, image.getImageInfo().width);
        assertEquals(480, image.getImageInfo().height);
        assertTrue(image.getImagePath().contains("ab12.small"));
        assertFalse(image.getOriginalImagePath().contains(".small"));
        Message2 whole = message(MessageType.IMAGE, Message2.buildImageContent("cd34", 1, 2, 2048, false));
        assertFalse(whole.getImagePath().contains(".small"));
        // The bracketed "[IMG:...]" text form is read as well, with the path between the colon and
        // the closing bracket.
        assertEquals("ef56", message(MessageType.IMAGE, "[IMG:ef56]").getImageInfo().path);

        Message2 voice = message(MessageType.VOICE, Message2.buildVoiceContent("v1", 7));
        assertEquals("v1", voice.getVoiceInfo().md5);
        assertEquals(7, voice.getVoiceInfo().length);

        File file = new File(context.getCacheDir(), "report.pdf");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[123]);
        out.close();
        // The name and size come from the file itself: it was written with 123 bytes.
        Message2 doc = message(MessageType.FILE, Message2.buildFileContent("f1", file));
        assertEquals("report.pdf", doc.getFileInfo().name);
        assertEquals(123, doc.getFileInfo().size);
        assertEquals("f1", doc.getFileInfo().md5);
        // The small (preview) name of a video is its MD5 followed by ".small".
        assertEquals("m1.small", message(MessageType.VIDEO, Message2.buildVideoContent("m1", file)).getVideoInfo().getSmallName());

        User user = OnlineUserManager.getContactById(61L, true, true);
        user.setName("张三");
        user.setSex(User.Sex.FEMALE);
        // CardInfo and LinkInfo are inner classes, so an outer Message2 is needed to create them;
        // a throwaway text message serves.
        Message2 card = message(MessageType.CARD, message(MessageType.TEXT, "").new CardInfo(user).toJson());
        assertEquals(61, card.getCardInfo().userId);
        assertEquals("张三", card.getCardInfo().displayName);
        assertEquals(User.Sex.FEMALE, card.getCardInfo().sex);

        Message2 link = message(MessageType.LINK, message(MessageType.TEXT, "").new LinkInfo("http://a", "http://i", "T", "S").toJson());
        assertEquals("http://a", link.getLinkInfo().url);
        assertEquals("T", link.getLinkInfo().title);

        // a kind reads nothing from another kind's content
        assertNull(voice.getFileInfo().name);
    }

    @Test
    public void locationAndSystemPayloadsFromTheServerAreRead() {
        // The address text comes from region, and the Baidu location from the baidu_ fields.
        Message2 map = message(MessageType.MAP, "{\"region\":\"海淀区\",\"baidu_lat\":39.9,\"baidu_lng\":116.3,"
                + "\"google_lat\":39.8,\"google_lng\":116.2}");
        assertEquals("海淀区", map.getMapInfo().getAddressText());
        assertEquals(39.9, map.getMapInfo().baiduLocation.latitude, 0);

        // The image Src is itself a JSON string that gives user 61; a button Type of "Url" or
        // "OpenApp" picks that type and a button without a Type becomes EVENT; FullScreenPush is
        // given as a JSON string here.
        Message2 sys = message(MessageType.SYSTEM, "{\"msg_id\":\"9\",\"Messages\":[{\"Title\":\"T\",\"Text\":\"x\",\"Type\":\"Url\","
                + "\"Target\":\"http://t\",\"Image\":{\"Align\":\"Left\",\"Width\":40,\"Type\":\"User\",\"Src\":\"{\\\"User\\\":61}\"}}],"
                + "\"Buttons\":[{\"Name\":\"Go\",\"Type\":\"Url\",\"Url\":\"http://b\"},{\"Name\":\"Ok\",\"Type\":\"OpenApp\"},{\"Name\":\"E\"}],"
                + "\"FullScreenPush\":\"{\\\"image_url\\\":\\\"http://p.png\\\",\\\"url\\\":\\\"http://u\\\"}\"}");
        Message2.SystemContent content = sys.getSystemContent();
        assertEquals("9", content.msgId);
        Message2.SystemMessageItem item = content.messages.get(0);
        assertEquals(Message2.TargetType.URL, item.type);
        assertEquals(Message2.ImageAlign.LEFT, item.align);
        assertEquals(Message2.ImageType.USER, item.imageType);
        assertEquals(61, item.userId);
        assertEquals(Message2.ButtonType.URL, content.buttons.get(0).type);
        assertEquals(Message2.ButtonType.OPEN_APP, content.buttons.get(1).type);
        assertEquals(Message2.ButtonType.EVENT, content.buttons.get(2).type);
        assertTrue(content.hasPushImage());
        assertTrue(content.isDisplayable());

        // FullScreenPush is also read when it is a plain object, and with no Messages the content
        // has a push image but is not displayable.
        Message2 pushOnly = message(MessageType.SYSTEM, "{\"Messages\":[],\"FullScreenPush\":{\"image_url\":\"http://p.png\"}}");
        assertTrue(pushOnly.getSystemContent().hasPushImage());
        assertFalse(pushOnly.getSystemContent().isDisplayable());
    }

    @Test
    public void theRecentListSummarySaysWhatKindOfMessageItIs() {
        assertEquals("hi", message(MessageType.TEXT, "hi").getDisplayText(context));
        // A voice summary is the voice label, whatever the content holds.
        assertEquals(text(R.string.message_voice), message(MessageType.VOICE, "{}").getDisplayText(context));
        Message2 preset = message(MessageType.VOICE, "{}");
        // A preset displayText takes the place of the summary built from the content.
        preset.displayText = "notify";
        assertEquals("notify", preset.getDisplayText(context));

        Message2 failed = message(MessageType.TEXT, "hi");
        failed.outgoing = true;
        failed.sent = false;
        // An outgoing message that was not sent is prefixed with the failure text.
        assertEquals(text(R.string.message_send_fail) + "hi", failed.getDisplayText(context));

        OnlineUserManager.getContactById(62L, true, true).setName("李四");
        Message2 team = message(MessageType.IMAGE, "[IMG:a]");
        team.chatType = ChatType.TEAM_MESSAGE;
        team.senderId = 62;
        // In a team chat the summary starts with the sender's contact name and ": ".
        assertEquals("李四: " + text(R.string.message_image), team.getDisplayText(context));

        // A link shows its summary after the label, and its URL when there is no summary.
        assertEquals(text(R.string.message_link) + " - S", message(MessageType.LINK, "{\"summary\":\"S\",\"url\":\"u\"}").getDisplayText(context));
        assertEquals(text(R.string.message_link) + " - u", message(MessageType.LINK, "{\"url\":\"u\"}").getDisplayText(context));
        assertEquals(text(R.string.message_card) + " - 张", message(MessageType.CARD, "{\"userId\":1,\"userNumber\":2,\"userDisplayName\":\"张\"}").getDisplayText(context));
        assertEquals(text(R.string.message_call_video), message(MessageType.CALL, "{\"type\":\"video\"}").getDisplayText(context));

        Message2 mineRecalled = message(MessageType.CANCELED, "");
        mineRecalled.senderId = me;
        // A message recalled by the signed-in user reads as "you" plus the recall text, while one
        // recalled by another shows their name in quotes.
        assertEquals(text(R.string.string_you) + text(R.string.string_canceled_one_message), mineRecalled.getDisplayText(context));
        Message2 recalled = message(MessageType.CANCELED, "");
        recalled.senderId = 62;
        assertEquals("\"李四\"" + text(R.string.string_canceled_one_message), recalled.getDisplayText(context));
        // Reading the summary of a CANCELED message leaves its canceled flag set.
        assertTrue(recalled.canceled);
    }

    private String callStatus(boolean outgoing, String ext) {
        // The call's end state comes from the extra JSON passed in, with a fixed other party of
        // user 900.
        Message2 call = message(MessageType.CALL, "{\"type\":\"audio\"}");
        call.outgoing = outgoing;
        call.callUserId = 900;
        call.setExtJson(ext);
        return call.getCallInfo().getStatusText(context);
    }

    @Test
    public void aCallShowsHowItEnded() {
        assertEquals(text(R.string.call_status_busy), callStatus(true, "{\"type\":\"busy\"}"));
        assertEquals(text(R.string.call_audio), callStatus(false, "{\"type\":\"call\"}"));
        // 65 seconds shows as "01:05", one minute and five seconds, after the duration label.
        assertEquals(text(R.string.call_status_time) + "01:05", callStatus(true, "{\"type\":\"hangup\",\"time\":65,\"sender\":" + me + "}"));
        // A hang-up with no time is a cancel: by the signed-in user on an outgoing call, and by
        // the other side on the incoming call below.
        assertEquals(text(R.string.call_status_my_cancel), callStatus(true, "{\"type\":\"hangup\",\"time\":0,\"sender\":" + me + "}"));
        assertEquals(text(R.string.call_status_target_cancel), callStatus(false, "{\"type\":\"hangup\",\"time\":0,\"sender\":7}"));
        // Extra JSON that does not parse shows as an ended call.
        assertEquals(text(R.string.call_status_end), callStatus(false, "not json"));
        // Setting the extra JSON to an empty string gives the plain audio label, while the dialing
        // call below, whose extra JSON is never set, shows as calling.
        assertEquals(text(R.string.call_audio), callStatus(true, ""));

        Message2 dialing = message(MessageType.CALL, "{\"type\":\"audio\"}");
        dialing.outgoing = true;
        assertEquals(text(R.string.call_status_calling), dialing.getCallInfo().getStatusText(context));
        dialing.failed = true;
        // The failed flag turns the calling text into an error.
        assertEquals(text(R.string.call_status_error), dialing.getCallInfo().getStatusText(context));
    }

    @Test
    public void aStatusUpdateMergesIntoTheMessageState() {
        Message2 m = message(MessageType.TEXT, "x");
        // Each merge adds its keys to the existing extra JSON: "S" going from 0 to 1 marks the
        // call started, and "k" stays in place.
        m.mergeExtJson("{\"S\":0,\"k\":\"v\"}");
        assertFalse(m.isCallStarted());
        m.mergeExtJson("{\"S\":1}");
        assertTrue(m.isCallStarted());
        assertTrue(m.extJson.contains("\"k\":\"v\""));
        // Text that is not JSON leaves the merged state as it was.
        m.mergeExtJson("garbage");
        assertTrue(m.isCallStarted());

        Message2 call = message(MessageType.CALL, "{\"type\":\"audio\"}");
        call.mergeExtJson("{\"type\":\"busy\"}");
        // On a call, a merged "type" also reaches the JSON that its call info reads.
        assertEquals("busy", call.getCallInfo().json.getString("type"));
    }

    @Test
    public void theServerIdOfAMessageComesFromSidForIncomingAndIdOtherwise() {
        Message2 m = message(MessageType.TEXT, "{\"ID\":5,\"SID\":6}");
        // An incoming user message reports SID (6), while an outgoing one and a team message
        // report ID (5).
        assertEquals(6, m.getRemoteId());
        m.outgoing = true;
        assertEquals(5, m.getRemoteId());
        m.outgoing = false;
        m.chatType = ChatType.TEAM_MESSAGE;
        assertEquals(5, m.getRemoteId());
    }
}
