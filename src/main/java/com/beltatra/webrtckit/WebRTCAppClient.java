/*
 * Runs one client's side of a multi-party WebRTC call. The constructor builds the peer connection
 * factory. call or join then gets room information from the room client and registers this client
 * on its signalling channel, and from there the signalling listener drives the session on the
 * Activity's UI thread. One peer connection per remote client id is created on first use and kept
 * in peerConnections, and every connection carries the single local media stream. Offers, answers
 * and ICE candidates travel through the signalling channel. Candidates wait in two lists until
 * this side is the caller, has answered, or the peer announced pre-connect, and hangup tears
 * everything down.
 */
package com.beltatra.webrtckit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRTCAppClient {

    private final static String TAG = "WebRTCAppClient";
    /**
     * Keyed by remote client id; filled lazily by peerConnectionForClient and emptied by
     * clearPeerConnections or clearPeerConnection.
     */
    private HashMap<String, PeerConnection> peerConnections = new HashMap<>();


    /**
     * A single listener instance is passed to every register call, so its inviteeId carries over
     * from one call or join to the next.
     */
    private final SignallingEventsListener onSignallingEvents = new SignallingEventsListener();
    private Context context;
    /**
     * Changed through setState, which reports a change only when the value differs; the
     * constructor assigns it directly.
     */
    private WebRTCAppClientState state;
    private PeerConnectionFactory factory;
    private WebRTCPeerConnectionParameters peerConnectionParameters;
    private WebRTCOnAppClientEvents onAppClientEvents;
    private MediaConstraints pcConstraints;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    private MediaStream mediaStream;
    private VideoCapturerAndroid videoCapturer;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    /**
     * Starts from the parameters but is forced to false by createMediaConstraintsInternal when no
     * camera is found; getSessionDescription reads it again, so that switch also stops the H264
     * preference and video bitrate edits.
     */
    private boolean videoCallEnabled;
    private boolean preferIsac;
    private boolean preferH264;
    private PeerConnectionFactory.Options peerConnectionFactoryOptions = null;
    private WebRTCRoomClient roomClient;
    /**
     * Boxed value set to true by call and false by join; the callbacks unbox it, so one of these
     * or setCaller has to run before signalling events arrive.
     */
    private Boolean isCaller;
    /**
     * Cached by getIceServers on first use and not cleared by hangup.
     */
    private List<PeerConnection.IceServer> iceServers;
    private int numberOfCameras;
    private String clientId;
    /**
     * Local candidates produced before this side may send them; sendICECandidates sends and clears
     * them.
     */
    private List<WebRTCSignallingMessageICECandidate> waitForSendICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
    /**
     * Remote candidates received before they can be applied; setICECandidates applies and clears
     * them.
     */
    private List<WebRTCSignallingMessageICECandidate> waitForSetICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
    /**
     * Set on the first REGISTERED channel state and not reset anywhere in this class, so later
     * REGISTERED states are skipped.
     */
    private boolean isRegistered = false;
    /**
     * Null until onRegister runs; then updated by client join, hangup and disconnect events.
     */
    private HashSet<String> clients;
    /**
     * Remote client ids that sent the preConnect custom message; only the keys are read, and every
     * stored value is true.
     */
    private HashMap<String, Boolean> supportPreConnect = new HashMap<>();
    /**
     * Set by answering on this side, or by an accept message when this side is the caller; read by
     * isAccepted and by the ICE state handling.
     */
    private boolean isAccepted = false;
    /**
     * Set once by answering; it allows sending candidates, sending offers, dropping sibling
     * sessions and unmuting audio.
     */
    private boolean isAnswering = false;
    /**
     * Makes hangup run its teardown only once per instance; no code in this class sets it back to
     * false.
     */
    private boolean isHangup = false;
    /**
     * When false at REGISTERED, the joining side sends offers at once; when true, the camera track
     * is created and offers wait for answering.
     */
    private boolean videoEnabled = true;
    private VideoSource videoSource;
    /**
     * Tracks whether stopVideoSource stopped the source, so repeated start or stop calls do
     * nothing.
     */
    private boolean videoSourceStopped;
    /**
     * Set true on the first CONNECTED or COMPLETED ICE state; while true, a client disconnect
     * event leaves the connections in place.
     */
    private boolean peerConnectionConnected = false;
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * The HD size is used when no size is given but VP8 hardware encoding is available; the max
     * values cap the requested size and frame rate.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int MAX_VIDEO_FPS = 30;
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    /**
     * Custom message names exchanged with other clients: preConnect goes out with each local
     * description, and accept goes to other users while answering.
     */
    private static final String CUSTOM_MESSAGE_PRE_CONNECT = "preConnect";
    private static final String CUSTOM_MESSAGE_ACCEPT = "accept";

    /**
     * Non-null while a delayed hangup is pending; created by delayHangup and cleared by
     * cancelDelayHangup or the handler.
     */
    Timer delayHangupTimer = null;

    /**
     * Only stores the inputs and builds the factory; local media and connections come later,
     * through createLocalMediaStream and the signalling callbacks.
     */
    public WebRTCAppClient(Context context, WebRTCRoomClient roomClient, String clientId, WebRTCPeerConnectionParameters peerConnectionParameters, WebRTCOnAppClientEvents events) {
        this.context = context;
        this.roomClient = roomClient;
        this.clientId = clientId;
        this.peerConnectionParameters = peerConnectionParameters;
        videoCallEnabled = peerConnectionParameters.videoCallEnabled;
        onAppClientEvents = events;
        // Assigned directly rather than through setState, so no state event is sent for the
        // initial value.
        state = WebRTCAppClientState.DISCONNECTED;
        createPeerConnectionFactory();
    }

    /**
     * Starts an outgoing call: any current session is hung up, a new room is created, and on
     * success this client registers in it; the invitee is reported once the channel reaches
     * REGISTERED.
     */
    public void call(String inviteeId) {
        // hangup also sets onAppClientEvents to null, so after this branch runs, errors and state
        // changes are no longer reported to the listener.
        if (state != WebRTCAppClientState.DISCONNECTED)
            hangup();
        isCaller = true;
        // Kept in the listener so the REGISTERED handler can pass it to onInviteSomebody.
        onSignallingEvents.inviteeId = inviteeId;
        setState(WebRTCAppClientState.REGISTERING);
        roomClient.createRoom(new WebRTCCreateRoomResult() {
            @Override
            public void onCreateRoom(WebRTCRoomInformation roomInfo, String error) {
                // A null error means success; any error string is reported and the session is torn
                // down.
                if (error == null) {
                    getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
                } else {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError(error);
                    }
                    hangup();
                }
            }
        });
    }

    /**
     * Same flow as call, but joins an existing room as the non-caller, with no invitee.
     */
    public void join(String roomId) {
        if (state != WebRTCAppClientState.DISCONNECTED)
            hangup();
        isCaller = false;
        onSignallingEvents.inviteeId = "";
        setState(WebRTCAppClientState.REGISTERING);
        roomClient.joinRoom(roomId, new WebRTCJoinRoomResult() {
            @Override
            public void onJoinRoom(WebRTCRoomInformation roomInfo, String error) {
                if (error == null) {
                    getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
                } else {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError(error);
                    }
                    hangup();
                }
            }
        });
    }

    /**
     * Closes every connection, first detaching the shared local stream; a failure on one
     * connection is printed and the loop goes on to the rest.
     */
    private void clearPeerConnections() {
        Log.d(TAG, "clearPeerConnections ");
        Collection<PeerConnection> pcs = peerConnections.values();
        for (PeerConnection pc : pcs) {
            try {
                if (mediaStream != null) {
                    pc.removeStream(mediaStream);
                }
                pc.close();
                pc.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "clearPeerConnection:" + pc.toString());
        }
        // Cleared after the loop, because removing entries from the map while iterating its values
        // view would throw ConcurrentModificationException.
        peerConnections.clear();
    }

    /**
     * Client ids are split on "_". Another id is treated as a session of the same user when our
     * own id starts with its first part plus "_". For example, own "42_b" against "42_a" drops
     * "42_a". Every other client gets "accept" while answering.
     */
    private void dropOtherClient() {
        String deleteClient = null;
        // Iterates clients directly, so onRegister must have filled it first.
        for (String cid : clients) {
            if (cid.equals(this.clientId))
                continue;
            String[] sids = cid.split("_");
            // another session of the same user: drop it
            if (clientId.startsWith(sids[0] + "_")) {
                getSignallingChannel().drop(cid);
                // Only the last matching id is remembered, so with several sibling sessions drop
                // is sent to each but only that last one is removed from clients.
                deleteClient = cid;
            } else {
                if (isAnswering) {
                    getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_ACCEPT, cid);
                }
            }
        }
        // Removal waits until after the loop, because changing the set inside the for-each would
        // throw ConcurrentModificationException.
        if (deleteClient != null) {
            clients.remove(deleteClient);
        }
    }

    /**
     * With no connections at all, the whole call is hung up. Otherwise the id's connection is
     * taken out of the map before hangup can run, so clearPeerConnections does not close it a
     * second time; it is closed and disposed before hangup disposes the factory. An unknown id is
     * ignored while other connections exist.
     */
    private void clearPeerConnection(String cid) {
        if (peerConnections.size() == 0) {
            try {
                hangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (peerConnections.containsKey(cid)) {
                PeerConnection pc = peerConnections.get(cid);
                peerConnections.remove(cid);
                try {
                    if (mediaStream != null) {
                        pc.removeStream(mediaStream);
                    }
                    pc.close();
                    pc.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: once the last connection is removed and clients holds one entry or
                // none, the whole call is hung up.
                if (peerConnections.size() == 0 && clients.size() <= 1) {
                    try {
                        hangup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the video source from the capturer under videoConstraints, gives the enabled track to
     * the listener, and marks the source as running for startVideoSource and stopVideoSource.
     */
    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        videoSource = factory.createVideoSource(capturer, videoConstraints);
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        if (onAppClientEvents != null) {
            onAppClientEvents.onReceiveLocalVideoTrack(localVideoTrack);
        }
        videoSourceStopped = false;
        return localVideoTrack;
    }

    /**
     * The caller's audio starts enabled and the answerer's starts muted; answering, an accept
     * message, or the first ICE connection without pre-connect turns it on later.
     */
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(isCaller);
        return localAudioTrack;
    }

    /**
     * Builds all four constraint sets once; pcConstraints serves as the done marker, so later
     * calls change nothing even if the parameters have changed.
     */
    private void createMediaConstraintsInternal() {
        if (pcConstraints == null) {
            pcConstraints = new MediaConstraints();
            pcConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
            // The camera count taken here is reused by createLocalMediaStream and switchCamera.
            numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
            if (numberOfCameras == 0) {
                Log.w(TAG, "No camera on device. Switch to audio only call.");
                videoCallEnabled = false;
            }
            if (videoCallEnabled) {
                videoConstraints = new MediaConstraints();
                int videoWidth = peerConnectionParameters.videoWidth;
                int videoHeight = peerConnectionParameters.videoHeight;
                // Example: width 0 with hardware acceleration on and VP8 hardware support gives
                // 1280x720; without them, a zero size adds no size constraints at all.
                if ((videoWidth == 0 || videoHeight == 0) && peerConnectionParameters.videoCodecHwAcceleration
                        && MediaCodecVideoEncoder.isVp8HwSupported()) {
                    videoWidth = HD_VIDEO_WIDTH;
                    videoHeight = HD_VIDEO_HEIGHT;
                }
                // Requested sizes are capped at 1280 each, and the max constraints use the caps
                // rather than the request: 1920x1080 becomes min 1280x1080, max 1280x1280.
                if (videoWidth > 0 && videoHeight > 0) {
                    videoWidth = Math.min(videoWidth, MAX_VIDEO_WIDTH);
                    videoHeight = Math.min(videoHeight, MAX_VIDEO_HEIGHT);
                    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(videoWidth)));
                    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(MAX_VIDEO_WIDTH)));
                    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(videoHeight)));
                    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(MAX_VIDEO_HEIGHT)));
                }
                int videoFps = peerConnectionParameters.videoFps;
                // Example: 60 fps gives min 8 and max 30; a value of 0 or less leaves the frame
                // rate unconstrained.
                if (videoFps > 0) {
                    videoFps = Math.min(videoFps, MAX_VIDEO_FPS);
                    videoConstraints.mandatory.add(
                            new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(8)));
                    videoConstraints.mandatory.add(
                            new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(videoFps)));
                }
            }
            // The audio processing constraints are added for every call, audio-only ones included.
            audioConstraints = new MediaConstraints();
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            sdpMediaConstraints = new MediaConstraints();
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveAudio", "true"));
            // Offers and answers always ask for audio; receiving video follows videoCallEnabled as
            // it stands after the camera check.
            if (videoCallEnabled) {
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", "true"));
            } else {
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }
        }
    }

    /**
     * Options are created only if absent; a networkIgnoreMask of 0 excludes no network adapter
     * types.
     */
    private void createPeerConnectionFactory() {
        if (peerConnectionFactoryOptions == null) {
            peerConnectionFactoryOptions = new PeerConnectionFactory.Options();
            peerConnectionFactoryOptions.networkIgnoreMask = 0;
        }
        createPeerConnectionFactoryInternal();
    }

    /**
     * Sets the audio flags, field trials and codec preferences, initializes the Android globals,
     * then builds the factory; a failed global initialization is reported, but the factory is
     * still created.
     */
    private void createPeerConnectionFactoryInternal() {
        webRecInit();
        Log.d(TAG, "Create peer connection factory Use video: " +
                peerConnectionParameters.videoCallEnabled);
        // VP9 gets its field trial string; any other codec choice passes null for the field
        // trials.
        if (videoCallEnabled && peerConnectionParameters.videoCodec != null
                && peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
            PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_VP9);
        } else {
            PeerConnectionFactory.initializeFieldTrials(null);
        }
        // These preferences use videoCallEnabled as it is at construction, before the camera
        // check; getSessionDescription checks videoCallEnabled again when it applies them.
        preferH264 = false;
        if (videoCallEnabled && peerConnectionParameters.videoCodec != null
                && peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
            preferH264 = true;
        }
        preferIsac = false;
        if (peerConnectionParameters.audioCodec != null
                && peerConnectionParameters.audioCodec.equals(AUDIO_CODEC_ISAC)) {
            preferIsac = true;
        }
        if (!PeerConnectionFactory.initializeAndroidGlobals(
                context, true, true, peerConnectionParameters.videoCodecHwAcceleration)) {
            if (onAppClientEvents != null)
                onAppClientEvents.onError("PeerConnectionFactory Failed to initializeAndroidGlobals");
        }
        factory = new PeerConnectionFactory();
        if (peerConnectionFactoryOptions != null) {
            Log.d(TAG, "Factory networkIgnoreMask option: " +
                    peerConnectionFactoryOptions.networkIgnoreMask);
            factory.setOptions(peerConnectionFactoryOptions);
        }
        Log.d(TAG, "Peer connection factory created.");
    }

    /**
     * Builds one connection for a remote client: ICE servers come from the room info, TCP
     * candidates are disabled, and the local stream is attached so every peer gets the same
     * tracks.
     */
    private PeerConnection createPeerConnectionInternal(String cid) {
        if (factory == null) {
            Log.e(TAG, "PeerConnection factory is not created");
            return null;
        }
        PeerConnection pc;
        Log.d(TAG, "Create peer connection");
        // pcConstraints is created by createMediaConstraintsInternal, so createLocalMediaStream
        // has to run before the first connection is made.
        Log.d(TAG, "PCConstraints: " + pcConstraints.toString());
        if (videoConstraints != null) {
            Log.d(TAG, "VideoConstraints: " + videoConstraints.toString());
        }
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(getIceServers());
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // The observer needs the connection and client id, which exist only after
        // createPeerConnection returns, so they are set afterwards; onAddStream and onRemoveStream
        // ignore events while connection is still null.
        PeerConnectionObserver pco = new PeerConnectionObserver();
        pc = factory.createPeerConnection(rtcConfig, pcConstraints, pco);
        pco.connection = pc;
        pco.clientId = cid;
        pc.addStream(mediaStream);
        Log.d(TAG, "Peer connection created.");
        return pc;
    }

    /**
     * Does nothing if a stream already exists or the factory was released by hangup; otherwise it
     * builds the constraints, the audio track and, when video is allowed, a camera track.
     */
    public void createLocalMediaStream() {
        if (mediaStream != null || factory == null)
            return;
        webRecInit();
        createMediaConstraintsInternal();
        mediaStream = factory.createLocalMediaStream("ARDAMS");
        mediaStream.addTrack(createAudioTrack());
        if (videoCallEnabled && videoEnabled) {
            // Device 0 is the default; with more than one camera, the front-facing one is used
            // when it has a name.
            String cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
            String frontCameraDeviceName =
                    CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            if (numberOfCameras > 1 && frontCameraDeviceName != null) {
                cameraDeviceName = frontCameraDeviceName;
            }
            Log.d(TAG, "Opening camera: " + cameraDeviceName);
            videoCapturer = VideoCapturerAndroid.create(cameraDeviceName);
            // A camera failure is reported, but the stream keeps its audio track, so the call goes
            // on audio-only.
            if (videoCapturer == null && onAppClientEvents != null) {
                onAppClientEvents.onError("Failed to open camera");
            }
            if (videoCapturer != null) {
                mediaStream.addTrack(createVideoTrack(videoCapturer));
            }
        }
    }

    /**
     * Closes any remaining connections when the object is collected; the superclass finalizer runs
     * first, and its failure is only printed.
     */
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "finalize");
        try {
            clearPeerConnections();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Boolean getCaller() {
        return isCaller;
    }

    public void setCaller(Boolean caller) {
        isCaller = caller;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    /**
     * Finds the first rtpmap line for the codec to get its payload type. It then appends a bitrate
     * to that type's first fmtp line with a key=value pair, or inserts a new fmtp line right after
     * the rtpmap when there is none. Video uses kbps under the start-bitrate key; audio is
     * converted to bps.
     */
    private static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Example: "a=rtpmap:100 VP8/90000" matches for VP8, with group 1 giving payload type 100.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        // With no payload type for the codec, the SDP is returned unchanged, so
        // getSessionDescription can call this for codecs the SDP does not contain.
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);
        // Only an fmtp line that starts with a word=digits pair matches, for example "a=fmtp:111
        // minptime=10;useinbandfec=1" for payload 111.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        Pattern fmtpPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher fmtpMatcher = fmtpPattern.matcher(lines[i]);
            if (fmtpMatcher.matches()) {
                sdpFormatUpdated = true;
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    // Example: an audio value of 32 appends "; maxaveragebitrate=32000".
                    lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                break;
            }
        }
        StringBuilder newSdpDescription = new StringBuilder();
        // Lines are rejoined with CRLF, so the result always ends in CRLF, even if the input did
        // not.
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // no fmtp line for the codec yet: add one right after its rtpmap line
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    /**
     * Idempotent through isHangup, but peerConnectionConnected is reset on every call. The order
     * is: signalling hangup, close connections, leave the room, release local media, then drop the
     * factory, report DISCONNECTED and drop the listener. Each external step is wrapped so that one
     * failure does not stop the rest. No listener events are delivered after this.
     */
    public void hangup() {
        // Cleared before the guard, so even a repeated call leaves the connected flag false.
        peerConnectionConnected = false;
        if (isHangup) {
            return;
        }
        isHangup = true;
        Log.d(TAG, "hangup");
        try {
            // The signalling hangup goes out before the connections are closed and the room is
            // left.
            getSignallingChannel().hangup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearPeerConnections();
        try {
            roomClient.leaveRoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaStream != null) {
            if (localVideoTrack != null) {
                mediaStream.removeTrack(localVideoTrack);
            }
            if (localAudioTrack != null) {
                mediaStream.removeTrack(localAudioTrack);
            }
            mediaStream = null;
        }
        // The capturer and the tracks are only dropped as references; the audio and video sources
        // are the ones disposed.
        if (videoCapturer != null) {
            videoCapturer = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack = null;
        }
        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioSource = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack = null;
        }
        if (videoSource != null) {
            try {
                videoSource.stop();
                videoSource.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoSource = null;
        }
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            factory = null;
        }
        // Nulled so that createPeerConnectionFactory would build fresh options.
        peerConnectionFactoryOptions = null;
        // The DISCONNECTED event is sent before the listener is removed, so it is the last one
        // delivered.
        setState(WebRTCAppClientState.DISCONNECTED);
        onAppClientEvents = null;
    }

    /**
     * Marks this side as answering and accepted, once. If it is already registered or connected,
     * setOrSendICECandidate runs now to unmute audio, send offers, drop sibling sessions and flush
     * the candidates; otherwise the REGISTERED handler does it later.
     */
    public void answering() {
        if (!isAnswering) {
            isAnswering = true;
            isAccepted = true;
            if (state == WebRTCAppClientState.REGISTERED || state == WebRTCAppClientState.CONNECTED) {
                setOrSendICECandidate();
            }
        }
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    /**
     * Sends each queued local candidate to the client it was made for; the target id is looked up
     * back from the connection.
     */
    private void sendICECandidates() {
        for (WebRTCSignallingMessageICECandidate candidate : waitForSendICECandidates) {
            // peerConnectionForClient creates a connection if the id has none; if creation fails,
            // clientIdByPeerConnection(null) yields an empty id.
            PeerConnection pc = peerConnectionForClient(candidate.getClientId());
            getSignallingChannel().sendSignallingMessage(candidate, clientIdByPeerConnection(pc));
        }
        waitForSendICECandidates.clear();
    }

    /**
     * Creating the offer starts the chain in SessionObserver: on success it is set as the local
     * description, and onSetSuccess then sends it.
     */
    private void sendOfferToClient(String cid) {
        PeerConnection pc = peerConnectionForClient(cid);
        if (pc != null) {
            Log.d(TAG, "PC Create OFFER");
            pc.createOffer(new SessionObserver(pc), sdpMediaConstraints);
        }
    }

    /**
     * Offers go to every other client except sessions of the same user, by the same id-prefix rule
     * as dropOtherClient; for example, own "42_b" skips "42_a" but offers to "7_x".
     */
    private void sendOfferToClients() {
        if (clients != null) {
            for (String cid : clients) {
                if (cid.equals(this.clientId))
                    continue;
                String[] sids = cid.split("_");
                if (!clientId.startsWith(sids[0] + "_")) {
                    Log.d(TAG, "sendOfferToClients:" + cid);
                    sendOfferToClient(cid);
                }
            }
        }
    }

    /**
     * Applies each buffered remote candidate to its client's connection, creating the connection
     * if needed, then empties the buffer; a candidate whose connection could not be made is
     * discarded.
     */
    private void setICECandidates() {
        for (WebRTCSignallingMessageICECandidate candidate : waitForSetICECandidates) {
            PeerConnection pc = peerConnectionForClient(candidate.getClientId());
            if (pc != null) {
                pc.addIceCandidate(candidate.getCandidate());
            }
        }
        waitForSetICECandidates.clear();
    }

    /**
     * Once answering, this side unmutes audio, sends offers when video is enabled (with video off
     * they already went out at REGISTERED), and drops or accepts other clients. Both candidate
     * buffers are flushed whether or not it is answering.
     */
    private void setOrSendICECandidate() {
        if (isAnswering) {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(true);
            }
            if (videoEnabled) {
                sendOfferToClients();
            }
            dropOtherClient();
        }
        setICECandidates();
        sendICECandidates();
    }

    /**
     * Rewrites the remote SDP with the same codec and bitrate edits as the local SDP, applies it,
     * and on the caller side creates an answer at once with the same observer.
     */
    private void setRemoteDescription(PeerConnection pc, SessionDescription sdp) {
        if (pc == null)
            return;
        String sdpDescription = sdp.description;
        sdpDescription = getSessionDescription(sdpDescription);
        Log.d(TAG, "Set remote SDP.");
        SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
        SessionObserver sessionObserver = new SessionObserver(pc);
        pc.setRemoteDescription(sessionObserver, sdpRemote);
        // The caller receives offers from the joining side, so it is the side that answers; the
        // answer goes to onCreateSuccess and is sent once onSetSuccess sees the local description.
        if (isCaller) {
            Log.d(TAG, "PC create ANSWER");
            pc.createAnswer(sessionObserver, sdpMediaConstraints);
        }
    }

    /**
     * Turns on the WebRTC-based echo canceller, noise suppressor and gain control; it is called
     * before the factory is created and again before local media is created.
     */
    private void webRecInit() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
        WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl();
        WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Read later, at REGISTERED, in setOrSendICECandidate and in createLocalMediaStream; an
     * existing video track is not changed.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setAudioEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    /**
     * Restarts only a source that stopVideoSource stopped; repeated calls do nothing.
     */
    public void startVideoSource() {
        if (videoSource != null && videoSourceStopped) {
            Log.d(TAG, "Restart video source.");
            videoSource.restart();
            videoSourceStopped = false;
        }
    }

    public void stopVideoSource() {
        if (videoSource != null && !videoSourceStopped) {
            Log.d(TAG, "Stop video source.");
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    /**
     * Needs video, at least two cameras and an open capturer; the switch is requested with no
     * result handler.
     */
    public void switchCamera() {
        if (!videoCallEnabled || numberOfCameras < 2 || videoCapturer == null) {
            Log.e(TAG, "Failed to switch camera. Video: " + videoCallEnabled + ". Number of cameras: " + numberOfCameras);
            return;
        }
        Log.d(TAG, "Switch camera");
        videoCapturer.switchCamera(null);
    }

    /**
     * Toggles from the track's current state, so it also undoes a mute made by the pre-connect or
     * answering logic.
     */
    public void switchMuteRecord() {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!localAudioTrack.enabled());
        }
    }

    /**
     * True only if at least one connection exists and every connected client id has announced
     * preConnect; for example, connections to A and B with only A announced give false.
     */
    public boolean isSupportPreConnect() {
        if (supportPreConnect.size() == 0 || peerConnections.size() == 0) {
            return false;
        }
        Iterator iter = peerConnections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PeerConnection> entry = (Map.Entry<String, PeerConnection>) iter.next();
            if (!supportPreConnect.containsKey(entry.getKey()))
                return false;
        }
        return true;
    }

    /**
     * Remembers the SDP it created, so a second creation on the same observer is rejected, and
     * sets it as the local description. After each successful set, it decides from the role and
     * the descriptions present whether to send the local SDP or apply queued candidates.
     */
    private final class SessionObserver implements SdpObserver {

        private SessionDescription localDescription;
        private PeerConnection connection;

        public SessionObserver(PeerConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // A second create on this observer is reported and ignored; setRemoteDescription
            // reuses one observer for the remote set and the answer, and only the answer reaches
            // this method.
            if (localDescription != null) {
                if (onAppClientEvents != null)
                    onAppClientEvents.onError("Multiple SDP create.");
                return;
            }
            // The local SDP gets the same codec and bitrate edits as the remote SDP. The cast
            // needs an Activity context; every callback is posted to its UI thread, which puts
            // them in one sequence with the signalling handlers.
            String sdpDescription = sdp.description;
            sdpDescription = getSessionDescription(sdpDescription);
            final SessionDescription sessionDescription = new SessionDescription(sdp.type, sdpDescription);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localDescription = sessionDescription;
                    if (connection != null) {
                        Log.d(TAG, "Set local SDP from " + sessionDescription.type);
                        connection.setLocalDescription(SessionObserver.this, sessionDescription);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Does nothing after hangup; otherwise the role and the descriptions present
                    // show which set just finished.
                    if (isHangup || connection == null) {
                        return;
                    }
                    // Caller side: a local description present means the answer it created was
                    // just set, so preConnect and then the answer are sent. Otherwise the remote
                    // offer was set, and the buffered candidates can be applied.
                    if (isCaller) {
                        if (connection.getLocalDescription() != null) {
                            Log.d(TAG, "Local SDP set successfully");
                            getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT, clientIdByPeerConnection(connection));
                            WebRTCSignallingMessageSessionDescription message =
                                    new WebRTCSignallingMessageSessionDescription(connection.getLocalDescription());
                            getSignallingChannel().sendSignallingMessage(message, clientIdByPeerConnection(connection));
                        } else {
                            Log.d(TAG, "Remote Offer SDP set successfully");
                            setICECandidates();
                        }
                    } else {
                        // Joining side: no remote description yet means its own offer was just
                        // set, so preConnect and the offer are sent. Once the caller's answer is
                        // set, candidates are applied only if this side is answering or the peer
                        // announced preConnect.
                        if (connection.getRemoteDescription() == null) {
                            Log.d(TAG, "Local SDP set successfully");
                            getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT, clientIdByPeerConnection(connection));
                            WebRTCSignallingMessageSessionDescription message =
                                    new WebRTCSignallingMessageSessionDescription(connection.getLocalDescription());
                            getSignallingChannel().sendSignallingMessage(message, clientIdByPeerConnection(connection));
                        } else {
                            Log.d(TAG, "Remote Answer SDP set successfully");
                            if (isAnswering || supportPreConnect.containsKey(clientIdByPeerConnection(connection))) {
                                setICECandidates();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Creation and set failures are only reported; the connection is left as it is.
         */
        @Override
        public void onCreateFailure(final String error) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError("createSDP error: " + error);
                    }
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError("setSDP error: " + error);
                    }
                }
            });
        }
    }

    /**
     * Receives the channel's events; most handlers post their work to the UI thread, while
     * onReceiveCustomMessage and onRegister run directly on the calling thread.
     */
    private final class SignallingEventsListener implements WebRTCSignallingChannel.OnSignallingChannelEvents {
        String inviteeId;

        @Override
        public void onChangeSignallingChannelState(final WebRTCSignallingChannel.WebRTCSignallingChannelState channelState) {
            Log.d(TAG, "Signaling state changed:" + channelState);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // REGISTERED is handled once: the caller reports the invitee, and the joining
                    // side sends offers at once if video is off and catches up if it already
                    // answered. CLOSED hangs up.
                    switch (channelState) {
                        case REGISTERED:
                            if (isRegistered)
                                break;
                            isRegistered = true;
                            // The caller passes through REGISTERED to CALLING, so the listener
                            // gets both state changes in that order.
                            setState(WebRTCAppClientState.REGISTERED);
                            if (isCaller) {
                                setState(WebRTCAppClientState.CALLING);
                                if (onAppClientEvents != null)
                                    onAppClientEvents.onInviteSomebody(inviteeId, getSignallingChannel().getRoomInfo());
                            } else {
                                if (!videoEnabled) {
                                    sendOfferToClients();
                                }
                                if (isAnswering) {
                                    setOrSendICECandidate();
                                }
                            }
                            break;
                        case CLOSED:
                            hangup();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onReceiveSignallingMessage(final WebRTCSignallingMessage message, final String cid) {
            if (message == null)
                return;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Offers and answers take the same path; setRemoteDescription uses the role to
                    // decide whether an answer follows.
                    switch (message.getType()) {
                        case OFFER:
                            setRemoteDescription(peerConnectionForClient(cid),
                                    ((WebRTCSignallingMessageSessionDescription) message).getSessionDescription());
                            break;
                        case ANSWER:
                            setRemoteDescription(peerConnectionForClient(cid),
                                    ((WebRTCSignallingMessageSessionDescription) message).getSessionDescription());
                            break;
                        case CANDIDATE:
                            WebRTCSignallingMessageICECandidate candidate = (WebRTCSignallingMessageICECandidate) message;
                            // The sender id is stored on the candidate so setICECandidates can
                            // find its connection later.
                            candidate.setClientId(cid);
                            // A candidate is applied now only if this side may take part and the
                            // connection already has a remote description; every other candidate
                            // waits in waitForSetICECandidates.
                            if (isCaller || isAnswering || supportPreConnect.containsKey(cid)) {
                                PeerConnection pc = peerConnectionForClient(cid);
                                if (pc != null && pc.getRemoteDescription() != null) {
                                    pc.addIceCandidate(candidate.getCandidate());
                                } else {
                                    waitForSetICECandidates.add(candidate);
                                }
                            } else {
                                waitForSetICECandidates.add(candidate);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onDrop() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onDrop();
                    }
                }
            });
        }

        @Override
        public void onClientJoin(final String cid) {
            Log.d(TAG, "Signaling onClientJoin:" + cid);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A set, so a repeated join for the same id adds nothing.
                    clients.add(cid);
                }
            });
        }

        @Override
        public void onClientHangup(final String cid) {
            Log.d(TAG, "Signaling onClientHangup:" + cid);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The id leaves clients before clearPeerConnection runs, so that method's
                    // clients.size check sees the reduced count.
                    clients.remove(cid);
                    clearPeerConnection(cid);
                }
            });
        }

        @Override
        public void onClientDisconnect(final String cid) {
            Log.d(TAG, "Signaling onClientDisconnect:" + cid);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clients.remove(cid);
                    // Once any peer has reached ICE connected, a disconnect event leaves the
                    // connections alone, and ICE state changes decide about hangup.
                    if (!peerConnectionConnected)
                        clearPeerConnection(cid);
                }
            });
        }

        @Override
        public void onReceiveCustomMessage(String messageType, String cid) {
            // preConnect mutes local audio, marks the sender as pre-connected, and flushes both
            // candidate buffers; audio comes back on with answering or an accept message.
            if (messageType.equals(CUSTOM_MESSAGE_PRE_CONNECT)) {
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(false);
                }
                supportPreConnect.put(cid, true);
                setOrSendICECandidate();
            } else if (messageType.equals(CUSTOM_MESSAGE_ACCEPT)) {
                // accept matters only on the caller side: it marks the call accepted, unmutes
                // audio and tells the listener.
                if (isCaller) {
                    isAccepted = true;
                    if (localAudioTrack != null) {
                        localAudioTrack.setEnabled(true);
                    }
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onAccept();
                    }
                }
            }
        }

        @Override
        public void onRegister(ArrayList<String> clients) {
            // Copied into a new HashSet, replacing any earlier set.
            WebRTCAppClient.this.clients = new HashSet<>(clients);
        }
    }

    /**
     * Reports only real changes, and only while a listener is set.
     */
    public void setState(WebRTCAppClientState state) {
        if (this.state != state) {
            this.state = state;
            if (onAppClientEvents != null) {
                onAppClientEvents.onChangeAppClientState(state);
            }
        }
    }

    // message 1: the delayed hangup timer fired
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // The Handler is built with the no-argument constructor, so it uses the looper of the
            // thread that constructs this object; a null timer means the delayed hangup was
            // cancelled meanwhile, and nothing happens.
            switch (msg.what) {
                case 1:
                    if (delayHangupTimer != null) {
                        delayHangupTimer.cancel();
                        delayHangupTimer = null;
                        hangup();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Starts a five-second countdown to hangup unless one is already pending. The task repeats
     * every five seconds, but the first message handled cancels the timer and clears the field, so
     * any later message does nothing.
     */
    private void delayHangup() {
        if (delayHangupTimer == null) {
            delayHangupTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            delayHangupTimer.schedule(task, 5000, 5000);
        }
    }

    /**
     * Called on ICE CONNECTED or COMPLETED, so a connection that recovers within five seconds
     * keeps the call.
     */
    private void cancelDelayHangup() {
        if (delayHangupTimer != null) {
            delayHangupTimer.cancel();
            delayHangupTimer = null;
        }
    }

    /**
     * One observer per connection; it turns ICE states into hangup decisions and forwards local
     * candidates and remote streams for its client id.
     */
    private final class PeerConnectionObserver implements PeerConnection.Observer {

        private PeerConnection connection;
        private String clientId;

        @Override
        public void onSignalingChange(final PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "IceConnectionState: " + newState);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newState == PeerConnection.IceConnectionState.CLOSED) {
                        // A pre-connected peer that has not been accepted, in a room with more
                        // than one client, may close or drop without ending the call.
                        if (supportPreConnect.containsKey(clientId) && !isAccepted && clients.size() > 1) {
                            return;
                        }
                        hangup();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED || newState == PeerConnection.IceConnectionState.FAILED) {
                        if (supportPreConnect.containsKey(clientId) && !isAccepted && clients.size() > 1) {
                            return;
                        }
                        // Disconnected or failed starts the delayed hangup instead of ending the
                        // call at once.
                        delayHangup();
                    } else if (newState == PeerConnection.IceConnectionState.CONNECTED ||
                            newState == PeerConnection.IceConnectionState.COMPLETED) {
                        // First connection only: audio is unmuted unless this peer announced
                        // preConnect, in which case it waits for accept or answering.
                        if (!peerConnectionConnected) {
                            if (!supportPreConnect.containsKey(clientId) && localAudioTrack != null) {
                                localAudioTrack.setEnabled(true);
                            }
                            peerConnectionConnected = true;
                        }
                        cancelDelayHangup();
                    }
                    // The listener hears every ICE state unless hangup has already removed it, as
                    // happens in the CLOSED branch.
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onChangeIceConnectionState(newState);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceivingChange: " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebRTCSignallingMessageICECandidate messageICECandidate = new WebRTCSignallingMessageICECandidate(candidate);
                    messageICECandidate.setClientId(clientId);
                    // Same rule as for remote candidates: send now if this side may take part,
                    // otherwise queue for sendICECandidates.
                    if (isCaller || isAnswering || supportPreConnect.containsKey(clientId)) {
                        getSignallingChannel().sendSignallingMessage(messageICECandidate, clientId);
                    } else {
                        waitForSendICECandidates.add(messageICECandidate);
                    }
                }
            });
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            Log.d(TAG, "onAddStream");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connection == null) {
                        return;
                    }
                    // A stream with more than one audio or video track is rejected; a single video
                    // track is enabled and handed to the listener, and audio needs no handling
                    // here.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        if (onAppClientEvents != null) {
                            onAppClientEvents.onError(
                                    "Weird-looking stream: " + stream);
                        }
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        stream.videoTracks.get(0).setEnabled(true);
                        if (onAppClientEvents != null)
                            onAppClientEvents.onReceiveRemoteVideoTrack(stream.videoTracks.get(0));
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            Log.d(TAG, "onRemoveStream");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connection == null || stream.videoTracks.isEmpty()) {
                        return;
                    }
                    if (onAppClientEvents != null)
                        onAppClientEvents.onRemoveRemoteVideoTrack(stream.videoTracks.get(0));
                    // The track is disposed after the listener is told, so the listener cannot go
                    // on using it.
                    stream.videoTracks.get(0).dispose();
                }
            });
        }
    }

    /**
     * Moves the codec's payload type to the front of the first audio or video m-line, which marks
     * it as preferred; the SDP is returned unchanged when the m-line or the codec is missing.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The scan stops once both the m-line and a codec rtpmap are found; the rtpmap may come
        // from any media section, before or after that m-line.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m-line needs more than three parts to list any payload type; a shorter one is logged
        // and left as it is.
        if (origLineParts.length > 3) {
            // keep media, port and protocol, then put the preferred payload type first
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            // Example: "m=video 9 RTP/SAVPF 100 101 107" with H264 at 107 becomes "m=video 9
            // RTP/SAVPF 107 100 101".
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        // Lines are rejoined with CRLF, as in setStartBitrate.
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Filled from the room information only when empty, then reused for every connection; if the
     * room lists no servers, it is asked again on each call.
     */
    private List<PeerConnection.IceServer> getIceServers() {
        if (iceServers == null)
            iceServers = new ArrayList<>();
        if (iceServers.size() == 0) {
            // The local variable hides the field, which is why the adds go through
            // this.iceServers.
            List<WebRTCRoomInformation.ICEServer> iceServers = getSignallingChannel().getRoomInfo().getIceServers();
            for (WebRTCRoomInformation.ICEServer iceServer : iceServers) {
                this.iceServers.add(new PeerConnection.IceServer(iceServer.getUri(),
                        iceServer.getUser(),
                        iceServer.getPass()));
            }
        }
        return iceServers;
    }

    /**
     * Fetched from the room client on each use instead of being stored here.
     */
    private WebRTCSignallingChannel getSignallingChannel() {
        return roomClient.getSignallingChannel();
    }

    /**
     * Applies the SDP edits in a fixed order, to local and remote descriptions alike: codec
     * preference, video start bitrate for each known video codec, audio bitrate, then removal of
     * "UDP/TLS/".
     */
    private String getSessionDescription(String sdp) {
        if (preferIsac) {
            sdp = preferCodec(sdp, AUDIO_CODEC_ISAC, true);
        }
        if (videoCallEnabled && preferH264) {
            sdp = preferCodec(sdp, VIDEO_CODEC_H264, false);
        }
        if (videoCallEnabled && peerConnectionParameters.videoStartBitrate > 0) {
            sdp = setStartBitrate(VIDEO_CODEC_VP8, true, sdp, peerConnectionParameters.videoStartBitrate);
            sdp = setStartBitrate(VIDEO_CODEC_VP9, true, sdp, peerConnectionParameters.videoStartBitrate);
            sdp = setStartBitrate(VIDEO_CODEC_H264, true, sdp, peerConnectionParameters.videoStartBitrate);
        }
        if (peerConnectionParameters.audioStartBitrate > 0) {
            // The audio bitrate goes to ISAC when ISAC is preferred, otherwise to opus.
            String audioCodecName = preferIsac ? AUDIO_CODEC_ISAC : AUDIO_CODEC_OPUS;
            sdp = setStartBitrate(audioCodecName, false, sdp, peerConnectionParameters.audioStartBitrate);
        }
        // replaceAll takes a regex; for example, "UDP/TLS/RTP/SAVPF" becomes "RTP/SAVPF".
        sdp = sdp.replaceAll("UDP\\/TLS\\/", "");
        Log.d(TAG, "sdpDescription->" + sdp);
        return sdp;
    }

    /**
     * Reverse lookup by identity over the map; returns an empty string when the connection is not
     * stored, for example after clearPeerConnection removed it.
     */
    private String clientIdByPeerConnection(PeerConnection pc) {
        Iterator iter = peerConnections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PeerConnection> entry = (Map.Entry<String, PeerConnection>) iter.next();
            if (entry.getValue() == pc) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Creates and stores a connection for an unknown id; a null from createPeerConnectionInternal
     * is returned without being stored, so the next call tries again.
     */
    private PeerConnection peerConnectionForClient(String cid) {
        PeerConnection pc;
        if (peerConnections.containsKey(cid)) {
            pc = peerConnections.get(cid);
        } else {
            pc = createPeerConnectionInternal(cid);
            if (pc != null) {
                peerConnections.put(cid, pc);
            }
        }
        return pc;

    }
}
