/*
 * Two end-to-end calls against the API and signalling server: zhangsan calls lisi, who joins the
 * room named in the call message and answers; then lisi calls zhangsan, who answers on screen
 * until lisi hangs up. Lisi gives each far end a real WebRTCAppClient and records its state, ICE
 * state, accept and drop for the tests to poll. callMessage and status read lisi's unread mailbox,
 * and callZhangsan places a call to uid 1 with or without a client waiting in the room.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.webrtckit.WebRTCAppClient;
import com.beltatra.webrtckit.WebRTCAppClientState;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnAppClientEvents;
import com.beltatra.webrtckit.WebRTCPeerConnectionParameters;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

import vos.hs.R;

/**
 * Calls between zhangsan (the app) and lisi: lisi's device is a Peer on the API plus its own
 * WebRTCAppClient on the same signalling server, as lisi's CallActivity would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /** lisi's call client with the room client and events CallManager and CallActivity give it. */
    public static final class Lisi implements WebRTCRoomClient, WebRTCOnAppClientEvents {
        /**
         * The API account this side uses; its uid forms the client id, and its calls go out
         * through ChatTest.call.
         */
        public final Peer peer;
        /**
         * One signalling channel per Lisi, returned each time the client asks for it.
         */
        final WebRTCWebSocketClientSignallingChannel channel = new WebRTCWebSocketClientSignallingChannel();
        public final WebRTCAppClient client;
        /**
         * Must be set before join, since joinRoom ignores the room it is given and answers with
         * this.
         */
        public String roomInfo;
        /**
         * state, ice, accepted and dropped are written by client callbacks and read by runUntil
         * conditions.
         */
        public WebRTCAppClientState state;
        public PeerConnection.IceConnectionState ice;
        public boolean accepted;
        public boolean dropped;

        public Lisi(Peer peer, boolean caller) {
            this.peer = peer;
            // A plain Robolectric activity serves as the client's context.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            client = new WebRTCAppClient(activity, this, "", new WebRTCPeerConnectionParameters(true, 640, 480, 25, 0, "VP9", true, 0, "ISAC", true), this);
            client.setClientId(peer.uid + "_1");
            client.setCaller(caller);
            // Audio only; the local stream is created before any join or call.
            client.setVideoEnabled(false);
            client.createLocalMediaStream();
        }

        @Override
        public void createRoom(WebRTCCreateRoomResult result) {
            // A fresh room from the API, stored so joinRoom and onInviteSomebody use the same one.
            roomInfo = ChatTest.call(peer, "/api/webrtc/createroom").getString("RoomInfo");
            result.onCreateRoom(new WebRTCRoomInformation(roomInfo), null);
        }

        @Override
        public void joinRoom(String room, WebRTCJoinRoomResult result) {
            // Gives back the stored roomInfo whatever room name is passed, such as the "" the
            // tests join with.
            result.onJoinRoom(new WebRTCRoomInformation(roomInfo), null);
        }

        @Override
        public void leaveRoom() {
        }

        @Override
        public WebRTCSignallingChannel getSignallingChannel() {
            return channel;
        }

        @Override
        public void onChangeAppClientState(WebRTCAppClientState newState) {
            state = newState;
        }

        @Override
        public void onChangeIceConnectionState(PeerConnection.IceConnectionState iceState) {
            ice = iceState;
        }

        @Override
        public void onAccept() {
            accepted = true;
        }

        @Override
        public void onInviteSomebody(String userId, WebRTCRoomInformation room) {
            // Sends the audio call to receiver 1, the uid the tests treat as zhangsan, naming the
            // stored room.
            ChatTest.call(peer, "/api/webrtc/call", "receiver", 1, "type", "audio", "roomInfo", roomInfo);
        }

        @Override
        public void onReceiveLocalVideoTrack(VideoTrack track) {
        }

        @Override
        public void onReceiveRemoteVideoTrack(VideoTrack track) {
        }

        @Override
        public void onRemoveLocalVideoTrack(VideoTrack track) {
        }

        @Override
        public void onRemoveRemoteVideoTrack(VideoTrack track) {
        }

        @Override
        public void onDrop() {
            dropped = true;
        }

        @Override
        public void onError(String error) {
        }
    }

    /** The call message between zhangsan and lisi, as lisi's mailbox holds it, or null. */
    static JSONObject callMessage(Peer lisi, long sender) {
        JSONArray messages = ChatTest.call(lisi, "/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages");
        // Walks the list from its end, so of several matches the one listed last wins; type 104 is
        // matched as given, together with the sender.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.getJSONObject(i).getIntValue("Type") == 104 && messages.getJSONObject(i).getLongValue("Sender") == sender) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }

    /** The last status given to the message, parsed, or null. */
    static JSONObject status(Peer lisi, long mid) {
        // Status entries hold their status as a JSON string, parsed here; the last entry listed
        // for the message ID wins.
        JSONArray statuses = ChatTest.call(lisi, "/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Status");
        for (int i = statuses.size() - 1; i >= 0; i--) {
            if (statuses.getJSONObject(i).getLongValue("MID") == mid) {
                return JSON.parseObject(statuses.getJSONObject(i).getString("Status"));
            }
        }
        return null;
    }

    /** caller calls zhangsan in a room of his own; waiting says whether his client waits in it. */
    static long callZhangsan(Peer caller, boolean waiting) throws Exception {
        // The room belongs to the caller; with waiting true, a Lisi for the caller that is not the
        // calling side joins it before the call goes out.
        String roomInfo = caller.call("/api/webrtc/createroom").getString("RoomInfo");
        if (waiting) {
            Lisi side = new Lisi(caller, false);
            side.roomInfo = roomInfo;
            side.client.join("");
        }
        // MyMID is the caller's own message ID, the one status() later looks up for the app's
        // reply.
        return caller.call("/api/webrtc/call", "receiver", 1, "type", "audio", "roomInfo", roomInfo).getJSONObject("MIDS").getLongValue("MyMID");
    }

    static String statusText(AppHost host) {
        return ((TextView) host.front().findViewById(R.id.text_status)).getText().toString();
    }

    @Before
    public void ringtones() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void zhangsanCallsLisiTalksAndHangsUp() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Lisi lisi = null;
        Peer lisiPeer = new Peer("lisi");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        host.front().findViewById(R.id.button_more_input_type).performClick();
        ChatTest.tap(host, "语音通话");
        assertTrue(host.runUntilFront(CallActivity.class, 10));
        assertEquals("李四", ((TextView) host.front().findViewById(R.id.text_target_name)).getText().toString());

        // lisi's phone rings with the room zhangsan made; he answers
        assertTrue(host.runUntil(() -> callMessage(lisiPeer, 1) != null, 15));
        JSONObject call = callMessage(lisiPeer, 1);
        assertEquals("audio", JSON.parseObject(call.getString("Content")).getString("type"));
        lisi = new Lisi(lisiPeer, false);
        lisi.roomInfo = JSON.parseObject(call.getString("Content")).getString("roomInfo");
        lisi.client.join("");
        lisi.client.answering();
        // A copy the lambdas below can capture, since lisi is assigned more than once.
        Lisi l = lisi;
        assertTrue(host.runUntil(() -> l.ice == PeerConnection.IceConnectionState.CONNECTED, 20));
        // zhangsan's screen counts the call's time once it is through
        assertTrue(host.runUntil(() -> statusText(host).equals("00:01"), 20));

        host.front().findViewById(R.id.button_hangup).performClick();
        assertTrue(host.runUntil(() -> l.state == WebRTCAppClientState.DISCONNECTED, 10));
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        JSONObject ended = status(lisiPeer, call.getLongValue("ID"));
        assertEquals("hangup", ended.getString("type"));
        // The duration recorded in the hangup status is at least the one second already seen on
        // screen.
        assertTrue(ended.getIntValue("time") >= 1);
        // The prefix "通话时长00:0" matches any duration shown from 00:00 to 00:09.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "通话时长00:0"), 10));
        host.close();
    }

    @Test
    public void lisiCallsZhangsanWhoAnswersUntilLisiHangsUp() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Lisi lisi = new Lisi(new Peer("lisi"), true);
        lisi.client.call("1");
        assertTrue(host.runUntilFront(CallActivity.class, 20));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "来电…"), 5));
        assertEquals("李四", ((TextView) host.front().findViewById(R.id.text_target_name)).getText().toString());

        host.front().findViewById(R.id.button_answering).performClick();
        assertTrue(host.runUntil(() -> lisi.accepted && lisi.ice == PeerConnection.IceConnectionState.CONNECTED, 20));
        // Any mm:ss timer counts here, since the exact second depends on timing.
        assertTrue(host.runUntil(() -> statusText(host).matches("\\d\\d:\\d\\d"), 10));

        // lisi hangs up: zhangsan's screen closes and says so to lisi's side
        lisi.client.hangup();
        assertTrue(host.runUntil(() -> !(host.front() instanceof CallActivity), 10));
        // The call message lisi sent, found in his own mailbox with his own uid as sender.
        long mid = callMessage(lisi.peer, lisi.peer.uid).getLongValue("ID");
        assertTrue(host.runUntil(() -> status(lisi.peer, mid) != null && status(lisi.peer, mid).getString("type").equals("hangup"), 10));
        // Sender 1 shows that the hangup status was written by zhangsan's side, not lisi's.
        assertEquals(1, status(lisi.peer, mid).getLongValue("sender"));
        host.close();
    }
}
