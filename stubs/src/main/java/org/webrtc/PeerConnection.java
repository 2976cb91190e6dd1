// Stand-in for the WebRTC media engine's org.webrtc.PeerConnection (2016 API; the served builds
// lack it). It writes and reads SDP text (offer, answer, ICE credentials, codecs, the streams each
// side sends) and runs a small ICE of its own on a loopback UDP socket: the candidate it gathers is
// that socket, and each side sends connectivity checks to the other's candidates (or to where the
// other's checks came from). A side answers a check only when it holds both its own and the
// checker's description, so ICE reaches CONNECTED once both sides hold each other's descriptions;
// it turns DISCONNECTED when the other side stops answering and FAILED when no check is answered
// for 30 seconds. No media flows. Observer and SdpObserver calls are posted to the main thread, in
// the order they happen.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signaling state, both sides' ICE credentials, remote streams and remote addresses all sit under
 * this object's lock. The API calls share that state with the ICE thread, which the first
 * setLocalDescription starts. Checks begin only once a local description has opened the socket and
 * a remote description has supplied the other side's ufrag. Unlike WebRTC, it never reaches
 * COMPLETED. It also never calls onIceConnectionReceivingChange, onRemoveStream, onDataChannel or
 * onRenegotiationNeeded.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int CHECK_INTERVAL_MS = 100;
    private static final int CONSENT_INTERVAL_MS = 1000;
    private static final int CONSENT_TIMEOUT_MS = 3000;
    private static final int CHECKING_TIMEOUT_MS = 30000;
    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String[] KINDS = {AUDIO, VIDEO};
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom random = new SecureRandom();

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /**
     * A STUN or TURN server. Only the loopback host candidate is gathered here, so none is asked.
     */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        // Only UDP candidates are gathered here, whatever the policy.
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final Set<InetSocketAddress> remoteAddresses = new LinkedHashSet<InetSocketAddress>();
    private final String sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String cname = randomToken(16);

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String localUfrag;
    private String localPwd;
    private String remoteUfrag;
    private String remotePwd;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private DatagramSocket socket;
    private long checkingSince;
    private long lastResponseMillis;
    private boolean closed;

    /**
     * The configuration is dropped, so its ICE servers and TCP policy change nothing here, unlike
     * WebRTC.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        // Adding or removing a stream posts no onRenegotiationNeeded here, unlike WebRTC, which
        // fires it on such a change.
        localStreams.add(stream);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Offers each kind of media that a local stream sends or that the constraints
     * OfferToReceiveAudio / OfferToReceiveVideo ask to receive.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            postCreateFailure(sdpObserver, "CreateOffer called on a closed PeerConnection.");
            return;
        }
        List<String> kinds = new ArrayList<String>();
        List<String> directions = new ArrayList<String>();
        for (String kind : KINDS) {
            boolean send = hasLocalTrack(kind);
            String offerToReceive = constraints == null ? null
                    : constraints.get(AUDIO.equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            boolean receive = offerToReceive != null ? Boolean.parseBoolean(offerToReceive) : send;
            if (send || receive) {
                kinds.add(kind);
                directions.add(direction(send, receive));
            }
        }
        postCreateSuccess(sdpObserver,
                new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds, directions, "actpass")));
    }

    /**
     * Answers the remote offer's media sections in their order, sending what the local streams
     * have.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            postCreateFailure(sdpObserver, "CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        List<String> kinds = new ArrayList<String>();
        List<String> directions = new ArrayList<String>();
        for (Map.Entry<String, String> section : sections(remoteDescription.description).entrySet()) {
            String remoteSection = section.getValue();
            boolean receive = remoteSection.contains("a=sendrecv") || remoteSection.contains("a=sendonly");
            kinds.add(section.getKey());
            directions.add(direction(hasLocalTrack(section.getKey()), receive));
        }
        postCreateSuccess(sdpObserver,
                new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(kinds, directions, "active")));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next;
        if (closed) {
            postSetFailure(sdpObserver, "SetLocalDescription called on a closed PeerConnection.");
            return;
        } else if (sdp.type == SessionDescription.Type.OFFER
                && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
            next = SignalingState.HAVE_LOCAL_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            next = SignalingState.STABLE;
        } else {
            // A PRANSWER always ends here. WebRTC instead takes a local one in HAVE_REMOTE_OFFER
            // and moves to HAVE_LOCAL_PRANSWER.
            postSetFailure(sdpObserver, "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
            return;
        }
        String ufrag = attribute(sdp.description, "ice-ufrag");
        String pwd = attribute(sdp.description, "ice-pwd");
        if (ufrag == null || pwd == null) {
            postSetFailure(sdpObserver, "Failed to set local " + sdp.type.canonicalForm() + " sdp: no ICE credentials.");
            return;
        }
        localDescription = sdp;
        localUfrag = ufrag;
        localPwd = pwd;
        changeSignalingState(next);
        postSetSuccess(sdpObserver);
        gatherCandidates(sdp.description);
        startChecksIfReady();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next;
        if (closed) {
            postSetFailure(sdpObserver, "SetRemoteDescription called on a closed PeerConnection.");
            return;
        } else if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            // Only STABLE takes a remote offer here, whereas WebRTC also takes a new one in
            // HAVE_REMOTE_OFFER.
            next = SignalingState.HAVE_REMOTE_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
            next = SignalingState.STABLE;
        } else {
            postSetFailure(sdpObserver, "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
            return;
        }
        String ufrag = attribute(sdp.description, "ice-ufrag");
        String pwd = attribute(sdp.description, "ice-pwd");
        if (ufrag == null || pwd == null) {
            postSetFailure(sdpObserver, "Failed to set remote " + sdp.type.canonicalForm() + " sdp: no ICE credentials.");
            return;
        }
        remoteDescription = sdp;
        remoteUfrag = ufrag;
        remotePwd = pwd;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("a=candidate:")) {
                addRemoteCandidate(line.substring(2));
            }
        }
        changeSignalingState(next);
        addRemoteStreams(sdp.description);
        postSetSuccess(sdpObserver);
        startChecksIfReady();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // This accepts a candidate before any remote description is set, unlike WebRTC, which
        // returns false then. Non-UDP candidates are refused.
        if (closed || !addRemoteCandidate(candidate.sdp)) {
            return false;
        }
        startChecksIfReady();
        return true;
    }

    public void close() {
        DatagramSocket closing;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            closing = socket;
            changeIceConnectionState(IceConnectionState.CLOSED);
            if (iceGatheringState != IceGatheringState.COMPLETE) {
                changeIceGatheringState(IceGatheringState.COMPLETE);
            }
            changeSignalingState(SignalingState.CLOSED);
        }
        if (closing != null) {
            closing.close();
        }
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (AUDIO.equals(kind) ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? "sendrecv" : "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private String buildSdp(List<String> kinds, List<String> directions, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        for (String kind : kinds) {
            sdp.append(' ').append(kind);
        }
        sdp.append("\r\n");
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label());
        }
        sdp.append("\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean audio = AUDIO.equals(kind);
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(audio ? "111 103 9 0 8" : "100 101 107").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            // No a=fingerprint line is written, unlike the DTLS-SRTP descriptions WebRTC produces.
            sdp.append("a=setup:").append(setup).append("\r\n");
            sdp.append("a=mid:").append(kind).append("\r\n");
            sdp.append("a=").append(directions.get(i)).append("\r\n");
            sdp.append("a=rtcp-mux\r\n");
            if (audio) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n");
                sdp.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
                sdp.append("a=rtpmap:103 ISAC/16000\r\n");
                sdp.append("a=rtpmap:9 G722/8000\r\n");
                sdp.append("a=rtpmap:0 PCMU/8000\r\n");
                sdp.append("a=rtpmap:8 PCMA/8000\r\n");
            } else {
                sdp.append("a=rtpmap:100 VP8/90000\r\n");
                sdp.append("a=rtpmap:101 VP9/90000\r\n");
                sdp.append("a=rtpmap:107 H264/90000\r\n");
                sdp.append("a=fmtp:107 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
            }
            if (directions.get(i).startsWith("send")) {
                for (MediaStream stream : localStreams) {
                    List<? extends MediaStreamTrack> tracks = audio ? stream.audioTracks : stream.videoTracks;
                    for (MediaStreamTrack track : tracks) {
                        long ssrc = random.nextInt() & 0xffffffffL;
                        sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
                        sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(stream.label())
                                .append(' ').append(track.id()).append("\r\n");
                    }
                }
            }
        }
        return sdp.toString();
    }

    /**
     * The media sections of sdp by kind, in order, each as its lines from its m= line on.
     */
    private static Map<String, String> sections(String sdp) {
        Map<String, String> sections = new LinkedHashMap<String, String>();
        String kind = null;
        StringBuilder section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    sections.put(kind, section.toString());
                }
                kind = line.substring(2).split(" ")[0];
                section = new StringBuilder();
            }
            if (section != null) {
                section.append(line).append("\r\n");
            }
        }
        if (kind != null) {
            sections.put(kind, section.toString());
        }
        return sections;
    }

    private static String attribute(String sdp, String name) {
        String prefix = "a=" + name + ":";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /**
     * Tells the observer of each stream that the remote side sends (its a=ssrc msid lines) and
     * that it hasn't been told of yet.
     */
    private void addRemoteStreams(String sdp) {
        // Streams that a later description no longer lists stay in remoteStreams with no
        // onRemoveStream, unlike WebRTC.
        List<MediaStream> added = new ArrayList<MediaStream>();
        for (Map.Entry<String, String> section : sections(sdp).entrySet()) {
            for (String line : section.getValue().split("\r\n")) {
                int msid = line.indexOf(" msid:");
                if (!line.startsWith("a=ssrc:") || msid < 0) {
                    continue;
                }
                String[] ids = line.substring(msid + " msid:".length()).trim().split(" ");
                if (ids.length < 2 || (remoteStreams.containsKey(ids[0]) && !added.contains(remoteStreams.get(ids[0])))) {
                    continue;
                }
                MediaStream stream = remoteStreams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    remoteStreams.put(ids[0], stream);
                    added.add(stream);
                }
                if (AUDIO.equals(section.getKey()) && !hasTrack(stream.audioTracks, ids[1])) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else if (VIDEO.equals(section.getKey()) && !hasTrack(stream.videoTracks, ids[1])) {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        for (final MediaStream stream : added) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onAddStream(stream);
                }
            });
        }
    }

    private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {
        for (MediaStreamTrack track : tracks) {
            if (track.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a UDP candidate line ("candidate:<foundation> <component> udp <priority> <address>
     * <port> typ <type> ...") as an address to check.
     */
    private boolean addRemoteCandidate(String candidate) {
        String[] fields = candidate.trim().split(" ");
        if (fields.length < 8 || !fields[0].startsWith("candidate:") || !"udp".equalsIgnoreCase(fields[2])) {
            return false;
        }
        try {
            remoteAddresses.add(new InetSocketAddress(InetAddress.getByName(fields[4]), Integer.parseInt(fields[5])));
        } catch (IOException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the loopback socket once and reports it as one host candidate for each media section.
     */
    private void gatherCandidates(String sdp) {
        if (socket != null) {
            return;
        }
        changeIceGatheringState(IceGatheringState.GATHERING);
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(CHECK_INTERVAL_MS);
        } catch (SocketException e) {
            Log.e(TAG, "can't open a UDP socket", e);
            socket = null;
            changeIceGatheringState(IceGatheringState.COMPLETE);
            return;
        }
        final DatagramSocket iceSocket = socket;
        Thread iceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runIce(iceSocket);
            }
        }, "ice-" + iceUfrag);
        iceThread.setDaemon(true);
        iceThread.start();
        // This line only reaches the observer. It is never added to localDescription, unlike
        // WebRTC, whose local description gains a=candidate lines as gathering goes on.
        String candidateLine = "candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " "
                + socket.getLocalPort() + " typ host generation 0 ufrag " + localUfrag;
        int index = 0;
        for (String kind : sections(sdp).keySet()) {
            final IceCandidate candidate = new IceCandidate(kind, index++, candidateLine);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onIceCandidate(candidate);
                }
            });
        }
        changeIceGatheringState(IceGatheringState.COMPLETE);
    }

    private void startChecksIfReady() {
        if (!closed && socket != null && localUfrag != null && remoteUfrag != null
                && iceConnectionState == IceConnectionState.NEW) {
            checkingSince = System.currentTimeMillis();
            changeIceConnectionState(IceConnectionState.CHECKING);
        }
    }

    /**
     * The ICE thread: sends checks (every 100 ms while checking, every second once connected),
     * answers the other side's checks and follows the answers.
     */
    private void runIce(DatagramSocket iceSocket) {
        byte[] buffer = new byte[1500];
        long nextCheck = 0;
        while (true) {
            long now = System.currentTimeMillis();
            String check = null;
            List<InetSocketAddress> targets = null;
            synchronized (this) {
                if (closed) {
                    return;
                }
                if (iceConnectionState == IceConnectionState.CHECKING && now - checkingSince > CHECKING_TIMEOUT_MS) {
                    changeIceConnectionState(IceConnectionState.FAILED);
                } else if (iceConnectionState == IceConnectionState.CONNECTED && now - lastResponseMillis > CONSENT_TIMEOUT_MS) {
                    changeIceConnectionState(IceConnectionState.DISCONNECTED);
                }
                boolean checking = iceConnectionState == IceConnectionState.CHECKING
                        || iceConnectionState == IceConnectionState.CONNECTED
                        || iceConnectionState == IceConnectionState.DISCONNECTED;
                if (checking && now >= nextCheck) {
                    check = "CHECK " + remoteUfrag + ":" + localUfrag + " " + remotePwd;
                    targets = new ArrayList<InetSocketAddress>(remoteAddresses);
                    nextCheck = now + (iceConnectionState == IceConnectionState.CONNECTED ? CONSENT_INTERVAL_MS : CHECK_INTERVAL_MS);
                }
            }
            if (check != null) {
                for (InetSocketAddress target : targets) {
                    send(iceSocket, check, target);
                }
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                iceSocket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // the socket was closed
                return;
            }
            String reply = handleIceMessage(new String(packet.getData(), 0, packet.getLength(), UTF_8),
                    packet.getSocketAddress());
            if (reply != null) {
                send(iceSocket, reply, packet.getSocketAddress());
            }
        }
    }

    /**
     * A check reads "CHECK <receiver ufrag>:<sender ufrag> <receiver pwd>" and is answered with
     * "OK <sender ufrag>:<receiver ufrag>" only by a side that holds both descriptions. Returns the
     * answer to send, if any.
     */
    private synchronized String handleIceMessage(String message, SocketAddress from) {
        String[] parts = message.split(" ");
        if (closed || localUfrag == null || remoteUfrag == null) {
            return null;
        }
        if (parts.length == 3 && "CHECK".equals(parts[0])) {
            if (!parts[1].equals(localUfrag + ":" + remoteUfrag) || !parts[2].equals(localPwd)) {
                return null;
            }
            // The check's source is an address of the other side too (a peer-reflexive candidate).
            remoteAddresses.add((InetSocketAddress) from);
            startChecksIfReady();
            return "OK " + remoteUfrag + ":" + localUfrag;
        }
        if (parts.length == 2 && "OK".equals(parts[0]) && parts[1].equals(localUfrag + ":" + remoteUfrag)) {
            lastResponseMillis = System.currentTimeMillis();
            if (iceConnectionState == IceConnectionState.CHECKING || iceConnectionState == IceConnectionState.DISCONNECTED
                    || iceConnectionState == IceConnectionState.FAILED) {
                changeIceConnectionState(IceConnectionState.CONNECTED);
            }
        }
        return null;
    }

    private static void send(DatagramSocket iceSocket, String message, SocketAddress target) {
        byte[] data = message.getBytes(UTF_8);
        try {
            iceSocket.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            Log.d(TAG, "ICE send to " + target + " failed: " + e);
        }
    }

    private void changeSignalingState(final SignalingState state) {
        if (signalingState == state) {
            return;
        }
        signalingState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(state);
            }
        });
    }

    private void changeIceConnectionState(final IceConnectionState state) {
        if (iceConnectionState == state) {
            return;
        }
        iceConnectionState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onIceConnectionChange(state);
            }
        });
    }

    private void changeIceGatheringState(final IceGatheringState state) {
        if (iceGatheringState == state) {
            return;
        }
        iceGatheringState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onIceGatheringChange(state);
            }
        });
    }

    private void postCreateSuccess(final SdpObserver sdpObserver, final SessionDescription sdp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(sdp);
            }
        });
    }

    private void postCreateFailure(final SdpObserver sdpObserver, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateFailure(error);
            }
        });
    }

    private void postSetSuccess(final SdpObserver sdpObserver) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
    }

    private void postSetFailure(final SdpObserver sdpObserver, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetFailure(error);
            }
        });
    }

    private static String randomToken(int length) {
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    public void dispose() {
        close();
    }
}
