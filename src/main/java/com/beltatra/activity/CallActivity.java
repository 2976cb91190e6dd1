/*
 * Runs one audio or video call screen, either placing an outgoing call or answering the incoming
 * call held by the call manager. onCreate reads the intent's call type, shows the remote user,
 * sets up audio and ringing, arms a 90-second no-answer timer and creates the WebRTC client. Once
 * the GL view is ready, the handler creates the renderers and starts call() or join(). Client
 * callbacks for ICE state, acceptance and video tracks move callState toward TargetAnswering,
 * start a duration timer and lay out the video. Hangups from buttons, broadcasts, errors, timeouts
 * and a disconnected client all lead to finishCall(), which tears down media and finishes the
 * activity; when the screen is stopped mid-call, an ongoing notification offers a way back to it.
 */
package com.beltatra.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.CallManager;
import com.beltatra.api.CallRequestCallback;
import com.beltatra.api.CallResultHandler;
import com.beltatra.api.HangupRequestCallback;
import com.beltatra.api.CallManager.MediaType;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.update.TimeFormatter;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.SwitchImageButton;
import com.beltatra.webrtckit.WebRTCAppClient;
import com.beltatra.webrtckit.WebRTCAppClientState;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;
import com.beltatra.webrtckit.WebRTCOnAppClientEvents;
import com.beltatra.webrtckit.WebRTCPeerConnectionParameters;
import com.beltatra.webrtckit.WebRTCRoomInformation;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

import vos.hs.R;

/**
 * This class is the click and touch listener for its buttons and the event sink passed to
 * WebRTCAppClient, so UI input and signalling events all read and write the same call fields
 * declared below.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, WebRTCOnAppClientEvents {
    private static final String TAG = "CallActivity";
    private RelativeLayout mainCallLayout;
    private RelativeLayout topLayout;
    private SwitchImageButton switchCameraButton;
    private SwitchImageButton switchScalingButton;
    private TextView targetNameText;
    private TextView statusText;
    private CircleImageView userImage;
    private ImageView userImageBorder;
    private RelativeLayout bottomLayout;
    private SwitchImageButton speakerButton;
    private SwitchImageButton muteButton;
    private LinearLayout hangupLayout;
    private LinearLayout answeringLayout;
    private ImageButton answeringButton;
    private ImageButton hangupButton;
    private TextView earphoneText;
    private GLSurfaceView glView;
    private ImageView noVideoImage;
    private WebRTCPeerConnectionParameters peerConnectionParameters;
    /**
     * Set in onCreate from the call_type extra: true for every value except "callMe". It chooses
     * callState's starting value, the client's caller role, the notification wording and whether
     * onInviteSomebody acts.
     */
    private Boolean isCaller;
    /**
     * Moves from MyCalling or CallMe, to MyAnswering when the local user taps answer, to
     * TargetAnswering in onCallConnected, and finally to MyHangup or TargetHangup. hangup() and
     * the hangup broadcast check for the two hangup values so that a call is not torn down twice.
     */
    private CallState callState;
    private WebRTCAppClient appClient;
    private VideoRenderer.Callbacks remoteRenderCallbacks;
    private VideoRenderer.Callbacks localRenderCallbacks;
    private VideoRenderer localRenderer;
    private VideoRenderer remoteRenderer;
    private ScalingType scalingType;
    private long startTime = 0;
    /**
     * Set to true once ICE reports CONNECTED or COMPLETED; onCallConnected will not treat the call
     * as connected before this.
     */
    private boolean iceConnected = false;
    private int cameraCount = 0;
    private long targetUserId;
    /**
     * True on the answering side. Combined with answered, it keeps the mute and speaker buttons
     * invisible until the user answers.
     */
    private boolean incoming = false;
    /**
     * The incoming call message taken from CallManager.currentCall. It is compared by callUserId
     * against later hangup broadcasts, and finishCall broadcasts its uuid.
     */
    private Message2 pendingCall;
    private IMClientApplication app;
    private CallManager callManager;
    private MediaPlayer ringtonePlayer;
    private boolean answered = false;
    private WebRTCAudioManager audioManager = null;
    /**
     * Holds -1 while the call is not connected. onCallConnected sets it to epoch milliseconds and
     * finishCall sets it back to -1; getCallDuration and the controls toggle depend on it being
     * positive.
     */
    private long callStartTime = -1;
    private Timer durationTimer;
    /**
     * controlsVisible decides where the top and bottom bars slide to and the y position of the
     * small local preview. controlsAnimating drops toggle requests while a slide is still running.
     */
    private boolean controlsVisible = true;
    private boolean controlsAnimating = false;
    private MediaType mediaType;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    /**
     * True only while a non-null remote track has a renderer attached; updateVideoViews needs it
     * before it shrinks the local preview.
     */
    private boolean remoteVideoReceived;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Asks the handler to pick the scaling type again for the new orientation; the handler
        // does nothing until a remote frame size is known.
        super.onConfigurationChanged(newConfig);

        int orientation = getResources().getConfiguration().orientation;
        Message msg = new Message();
        msg.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
        handler.sendMessage(msg);
    }

    @Override
    protected final void configureFilter(IntentFilter filter) {
        // Adds the hangup, calling and error call actions to the filter; only hangup and error
        // lead to any action in onBroadcastReceived.
        filter.addAction(EventNames.getCallHangupAction());
        filter.addAction(EventNames.getCallCallingAction());
        filter.addAction(EventNames.getCallErrorAction());
    }

    @Override
    protected final void onBroadcastReceived(Intent intent) {
        Logger2.logDebug(TAG, "onBroadcastReceiver " + intent);
        // When both this screen's pending call and the manager's current call exist and their
        // callUserId values differ, the broadcast is about another call and is ignored. Otherwise,
        // unless a hangup is already recorded, the state becomes TargetHangup and finishCall runs
        // directly, so no hangup message is sent back.
        if (EventNames.getCallHangupAction().equals(intent.getAction())) {
            Message2 message2 = CallManager.getInstance().currentCall;
            if (pendingCall != null && message2 != null && message2.callUserId != pendingCall.callUserId) {
                //忽略
            } else if (callState != CallState.MyHangup && callState != CallState.TargetHangup) {
                callState = CallState.TargetHangup;
                finishCall();
            }
        }

        if (EventNames.getCallCallingAction().equals(intent.getAction())) {
        }

        if (EventNames.getCallErrorAction().equals(intent.getAction())) {
            // The extra is a string resource id and defaults to 0; only positive ids are shown as
            // a toast. hangup() runs in every case, so any error broadcast ends the call.
            int errorId = intent.getIntExtra(EventNames.getCallErrorIdAction(), 0);
            if (errorId > 0) {
                Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show();
            }
            hangup();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stored intent is replaced. onCreate has already read the extras, so a new
        // intent does not change the running call.
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i(TAG, "onNewIntent" + intent);
    }

    /**
     * Fills the header avatar and display name from the contact, which must be non-null.
     */
    private void showRemoteUser(User contact) {
        userImage.setUserImage(contact);
        targetNameText.setText(contact.getDisplayName());
    }

    /**
     * Closes any earlier WebRTCAudioManager so that only one is open, then creates one with a
     * runnable that does nothing. It is initialised with the earpiece for audio calls and the
     * speakerphone for video calls. mediaType must already be set, which both onCreate branches do
     * before calling this.
     */
    private void setupAudio() {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
            }
        };

        audioManager = WebRTCAudioManager.create(this, r, null);

        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init(false,
                mediaType.equals(MediaType.Audio) ? WebRTCAudioDevice.EARPIECE :
                WebRTCAudioDevice.SPEAKER_PHONE,
                AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_RING,
                AudioManager.STREAM_RING, true);

        // The earphone hint shows only on audio calls. The speaker button starts off for audio and
        // on for video, and toggleSpeaker then reads that status, so the device applied is
        // earpiece for audio and speakerphone for video.
        earphoneText.setVisibility(!mediaType.equals(MediaType.Audio) ? View.INVISIBLE : View.VISIBLE);
        muteButton.setStatus(SwitchImageButton.Status.off);
        speakerButton.setStatus(mediaType.equals(MediaType.Audio) ? SwitchImageButton.Status.off : SwitchImageButton.Status.on);
        toggleSpeaker();
        // Audio calls are locked to portrait, while video calls follow the sensor, which can
        // trigger onConfigurationChanged and a new scaling choice.
        setRequestedOrientation(mediaType.equals(MediaType.Audio)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    private void startRingtone() {
        // Builds the looping player lazily from a raw resource: the incoming ring tone when
        // incoming is true, the outgoing tone otherwise. Later calls reuse the same player, which
        // lets onStart resume a tone that onStop paused. If openRawResourceFd returns null,
        // nothing plays.
        if (ringtonePlayer == null) {
            AssetFileDescriptor ringtoneStream = getResources().openRawResourceFd(incoming ? R.raw.phoneringincoming : R.raw.phone_ring_call);
            if (ringtoneStream != null) {
                ringtonePlayer = new MediaPlayer();
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // This local manager shadows the field. The ring stream's current volume index
                // becomes the player volume, so a ring volume of 0 plays the tone silently.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                ringtonePlayer.setVolume(volume, volume);
                try {
                    ringtonePlayer.setDataSource(ringtoneStream.getFileDescriptor(), ringtoneStream.getStartOffset(), ringtoneStream.getLength());
                    ringtonePlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The asset descriptor is closed once the player has its data source, even when
                // prepare threw an exception.
                try {
                    ringtoneStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ringtonePlayer.setLooping(true);
            } else {
                return;
            }
        }
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    private void stopRingtone() {
        // Releases the player and sets it to null so the next startRingtone builds a new one.
        // Vibration is cancelled only when the vibrating flag is set, that is, for the repeating
        // patterns; the single 800 ms buzz is not tracked.
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (vibrating) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.cancel();
            vibrating = false;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // These flags let the call screen show over the lock screen, dismiss the keyguard, turn
        // the display on, keep it on and run full screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        View decorView = getWindow().getDecorView();
        // Immersive sticky mode hides the navigation and status bars; a swipe from the edge shows
        // them only for a short time.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_call);

        mainCallLayout = (RelativeLayout) findViewById(R.id.main_call);
        topLayout = (RelativeLayout) findViewById(R.id.view_top);
        switchCameraButton = (SwitchImageButton) findViewById(R.id.button_switch_camera);
        switchScalingButton = (SwitchImageButton) findViewById(R.id.button_switch_scaling);
        switchScalingButton.setOnImage(R.drawable.collapse_video);
        switchScalingButton.setOffImage(R.drawable.expand_video);
        targetNameText = (TextView) findViewById(R.id.text_target_name);
        statusText = (TextView) findViewById(R.id.text_status);
        userImage = (CircleImageView) findViewById(R.id.image_user_image);
        userImage.setShowCircle(true);
        userImage.setShowCircleBySelf(true);
        userImage.setImageResource(R.drawable.headimage_male);
        userImageBorder = (ImageView) findViewById(R.id.image_user_image_border);
        bottomLayout = (RelativeLayout) findViewById(R.id.view_bottom);
        speakerButton = (SwitchImageButton) findViewById(R.id.button_switch_speaker);
        speakerButton.setOnImage(R.drawable.avtalk_speaker_on);
        speakerButton.setOffImage(R.drawable.avtalk_speaker_off);
        speakerButton.setStatus(SwitchImageButton.Status.on);
        muteButton = (SwitchImageButton) findViewById(R.id.button_switch_mute);
        muteButton.setOnImage(R.drawable.avtalk_mute_on);
        muteButton.setOffImage(R.drawable.avtalk_mute_off);
        hangupLayout = (LinearLayout) findViewById(R.id.view_hangup);
        answeringLayout = (LinearLayout) findViewById(R.id.view_answering);
        answeringButton = (ImageButton) findViewById(R.id.button_answering);
        hangupButton = (ImageButton) findViewById(R.id.button_hangup);
        earphoneText = (TextView) findViewById(R.id.text_use_earphone);

        mainCallLayout.setOnTouchListener(this);
        switchCameraButton.setOnClickListener(this);
        switchScalingButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        answeringButton.setOnClickListener(this);
        answeringButton.setOnTouchListener(this);
        hangupButton.setOnTouchListener(this);
        // Fill is the starting scaling. The handler's size-change case later picks fill or fit
        // from the frame shape and orientation.
        scalingType = ScalingType.SCALE_ASPECT_FILL;
        glView = (GLSurfaceView) findViewById(R.id.glview_call);
        noVideoImage = (ImageView) findViewById(R.id.noVideoView);

        String audioCodec = "ISAC";
        // The peer-connection settings are fixed here, with "VP9" as the video codec name and
        // "ISAC" as the audio codec name.
        peerConnectionParameters =
                new WebRTCPeerConnectionParameters(
                        true, 640, 480, 25, 0, "VP9", true, 0, audioCodec, true);

        Log.d(TAG, "Creating WebRTCAppClient, delay=" + (System.currentTimeMillis() - startTime) + "ms");


        app = (IMClientApplication) getApplication();
        callManager = IMClientApplication.getCallManager();
        Intent intent = getIntent();
        // The call_type extra must be present, since equals is called on it.
        String callTypeExtra = intent.getStringExtra("call_type");
        isCaller = !callTypeExtra.equals("callMe");
        callState = isCaller ? CallState.MyCalling : CallState.CallMe;
        // hangupTimer is a field, so any earlier trigger is reset before it is replaced. When the
        // new one fires after 90,000 ms, the call is hung up unless its state is MyAnswering or
        // TargetAnswering.
        if (hangupTimer != null) {
            hangupTimer.reset();
            hangupTimer = null;
        }
        hangupTimer = new DelayedTrigger() {
            @Override
            protected void onTimeout() {
                if (callState != CallState.MyAnswering && callState != CallState.TargetAnswering) {
                    hangup();
                }
            }
        };

        hangupTimer.scheduleTimeout(1000 * 90);
        switch (callState) {
            case MyCalling:
                //我主动呼叫别人
                incoming = false;
                // Outgoing call: the target comes from call_target, which defaults to 0. Only the
                // exact string "video" in call_media_type gives a video call; any other value
                // gives audio. The answer button is hidden, and the outgoing tone plays through
                // the device chosen for the media type.
                targetUserId = intent.getLongExtra("call_target", 0);
                IMClientApplication.initUserCache();
                showRemoteUser(OnlineUserManager.getContactById(targetUserId, false, true));
                statusText.setText(R.string.call_status_calling);
                String callMediaType = intent.getStringExtra("call_media_type");
                mediaType = callMediaType.equals("video") ? MediaType.Video : MediaType.Audio;
                answeringLayout.setVisibility(View.GONE);
                setupAudio();
                audioManager.setAudioDevice(
                        mediaType.equals(MediaType.Audio) ? WebRTCAudioDevice.EARPIECE :
                        WebRTCAudioDevice.SPEAKER_PHONE);
                startRingtone();
                break;
            case CallMe:
                //别人呼叫我
                incoming = true;
                // Incoming call: the call is taken from CallManager.currentCall, not from the
                // intent. With no current call the screen closes at once. When the sender is not
                // found as a contact, a Hangup call message is sent first. Both early returns skip
                // creating appClient, so a later hangup() does nothing.
                pendingCall = callManager.currentCall;
                if (pendingCall == null) {
                    finishCall();
                    return;
                }

                targetUserId = pendingCall.senderId;
                Message2.CallInfo callInfo = pendingCall.getCallInfo();
                IMClientApplication.initUserCache();
                User callTargetUser = OnlineUserManager.getContactById(targetUserId, false, true);
                if (callTargetUser == null) {
                    CallManager.sendCallMessage(pendingCall, CallManager.CallMessageType.Hangup, 0);
                    finishCall();
                    return;
                }
                showRemoteUser(callTargetUser);
                statusText.setText(R.string.call_status_calling_my);
                // The call info's type field decides the media type the same way, and the answer
                // button shows the video or audio answer image to match.
                mediaType = callInfo.type.equals("video") ? MediaType.Video : MediaType.Audio;
                answeringButton.setImageResource(
                        mediaType==MediaType.Video?R.drawable.answer_by_video:R.drawable.answer);
                setupAudio();
                // An incoming call rings through the speakerphone whatever the media type.
                // onCallConnected calls toggleSpeaker, which applies the speaker button's state
                // again.
                audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);
                AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                int volume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                        .getStreamVolume(AudioManager.STREAM_RING);
                // When the ringer mode is not normal, only a repeating vibration runs (repeat
                // index 0 loops the whole 800/1000 pattern). In normal mode the tone plays, and
                // the vibration repeats only when the ring volume index is 2 or less. For example,
                // volume 2 gives tone plus continuous vibration, while volume 5 gives tone plus
                // one 800 ms buzz.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    // 震动
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
                    vibrating = true;
                } else {
                    // 播放铃声
                    startRingtone();
                    // 震动
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (volume <= 2) {
                        vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
                        vibrating = true;
                    } else {
                        vibrator.vibrate(800);
                    }
                }
                break;
            default:
                break;
        }
        // The client is created after callState and mediaType are final, because setCaller and
        // setVideoEnabled read them. The client id is the logged-in user's id followed by "_1".
        appClient = new WebRTCAppClient(this, callManager, "", peerConnectionParameters, this);
        appClient.setClientId(IMClientApplication.getLoginInformation().userId + "_1");

        cameraCount = appClient.getNumberOfCameras();
        appClient.setCaller(isCaller);
        appClient.setVideoEnabled(mediaType == MediaType.Video);
        // The GL-ready callback is moved onto the UI thread and sent as HANDLE_WEBRTC_READY, so
        // renderer creation and call() or join() happen only after the GL view is set up.
        VideoRendererGui.setView(glView, new Runnable() {
            @Override
            public void run() {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = HANDLE_WEBRTC_READY;
                        handler.sendMessage(msg);
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The audio manager is closed before hangup(). hangup() does nothing when appClient is
        // already null or a hangup state is recorded, so a normal finish does not send a second
        // hangup.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        hangup();
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

    }


    /**
     * A partial wake lock held from onStart to onStop.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onStart() {
        // Acquires the wake lock, resumes a ringtone that onStop paused, and restarts the GL view
        // and camera source that onStop paused. It then removes the ongoing-call notification,
        // because the screen is visible again.
        super.onStart();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallActivity");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }

        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
        if (remoteRenderCallbacks != null) {
            glView.onResume();

        }
        if (null != appClient && null != localVideoTrack) {
            appClient.startVideoSource();
        }
        cancelNotification();
        Log.i(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (isFinishing()) {
            return;
        }


        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }

        if (null != appClient && null != localVideoTrack) {
            if (remoteRenderCallbacks != null) {
                glView.onPause();
            }
            appClient.stopVideoSource();
        }
        getRemoteUser();

        // The notification intent reopens this activity with "callMe" for the callee and "myCall"
        // for the caller. Both values keep the same isCaller result if onCreate reads them again.
        String callTypeExtra = !isCaller?"callMe":"myCall";
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("call_type", callTypeExtra);

        String callMediaType = "";
        // The title is the call_video string for video calls and the call_audio string for every
        // other media type.
        switch (mediaType) {
            case Video:
                callMediaType = getString(R.string.call_video);
                break;
            default:
                callMediaType = getString(R.string.call_audio);
                break;
        }

        User remoteUser = getRemoteUser();
        String callText =
                String.format(isCaller?getString(R.string.call_start_call):getString(R.string.call_start_call_me), remoteUser.getDisplayName());
        User user = getRemoteUser();
        // Uses the contact's photo, or the default head image when it cannot be loaded. It is then
        // rounded into an iconMaxSize square with a corner radius of half that size, which makes a
        // circle.
        Bitmap bitmap = IMClientApplication.getUtilsManager().loadImage(user.getPhoto(getApplicationContext()), false);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.headimage_male);
        }
        int iconMaxSize = DisplayUtils.dipToPx(getApplicationContext(), 48);
        bitmap = BitmapUtils.createRoundedBitmap(bitmap, iconMaxSize, iconMaxSize, iconMaxSize / 2);
        PendingIntent refIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = null;
        Notification notification;
        // Both branches build the same notification. API 16 and later use build(), while older
        // versions use getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            mBuilder = new Notification.Builder(getApplicationContext());
            notification = mBuilder.setAutoCancel(true).setContentTitle(callMediaType).setContentText(callText).setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(bitmap).setContentIntent(refIntent).setWhen(System.currentTimeMillis()).setOngoing(true).build();
        } else {
            mBuilder = new Notification.Builder(getApplicationContext());
            notification = mBuilder.setAutoCancel(true).setContentTitle(callMediaType).setContentText(callText).setContentIntent(refIntent).setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setOngoing(true).getNotification();
        }

        // Fields set after building add the ticker text, default vibration, and a red light
        // blinking 500 ms on and 200 ms off. The fixed id NOTIFY_ID_CALL lets cancelNotification
        // remove it.
        notification.tickerText = callText;

        notification.defaults = Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.RED;
        notification.ledOffMS = 200;
        notification.ledOnMS = 500;
        mNotifyManager.notify(NOTIFY_ID_CALL, notification);
        Log.i(TAG, "onStop");
    }

    DelayedTrigger hangupTimer;
    private static final int HANDLE_WEBRTC_READY = 0;
    private static final int HANDLE_HANGUP = 1;
    private static final int HANDLE_DELAY_HANGUP = 2;
    private static final int HANDLE_REMOTE_VIDEO_SIZE_CHANGED = 3;
    private static final int HANDLE_SHOW_OR_HIDE_CONTROLS = 4;
    /**
     * VideoRendererGui geometry is given as percentages of the GL view. The remote video fills the
     * view. The local preview also fills it while connecting; once connected it becomes a 25 by 25
     * box at x 72, y 8, or y 1 when the controls are hidden.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 8;
    private static final int LOCAL_Y_CONNECTED_FULL = 1;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    private static final int NOTIFY_ID_CALL = 10;

    // Handles renderer setup, delayed hangup, remote video resizing and showing/hiding the controls
    Handler handler = new Handler() {
        // The last remote frame size, already swapped for a 90 or 270 rotation. Both stay -1 until
        // the first resolution callback, and until then the size-change case does nothing.
        private int frameWidth = -1;
        private int frameHeight = -1;

        public final void handleMessage(Message paramMessage) {
            switch (paramMessage.what) {
                case HANDLE_DELAY_HANGUP:
                    if (callState != CallState.MyAnswering && callState != CallState.TargetAnswering) {
                        hangup();
                    }
                    break;
                case HANDLE_REMOTE_VIDEO_SIZE_CHANGED:
                    // In landscape, wide frames fill and tall frames fit; in portrait it is the
                    // reverse. For example, a 640x480 frame on a portrait screen gets FIT and the
                    // scaling button goes off. A square frame counts as tall.
                    if (frameHeight > 0 && frameWidth > 0) {
                        int orientation = getResources().getConfiguration().orientation;
                        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                        if (isLandscape) {
                            Logger2.logDebug(TAG, "landscape");
                            if (frameWidth > frameHeight) {
                                scalingType = ScalingType.SCALE_ASPECT_FILL;
                                switchScalingButton.setStatus(SwitchImageButton.Status.on);
                            } else {
                                scalingType = ScalingType.SCALE_ASPECT_FIT;
                                switchScalingButton.setStatus(SwitchImageButton.Status.off);
                            }
                        } else {
                            Logger2.logDebug(TAG, "portrait");
                            if (frameWidth > frameHeight) {
                                scalingType = ScalingType.SCALE_ASPECT_FIT;
                                switchScalingButton.setStatus(SwitchImageButton.Status.off);
                            } else {
                                scalingType = ScalingType.SCALE_ASPECT_FILL;
                                switchScalingButton.setStatus(SwitchImageButton.Status.on);
                            }
                        }
                        updateVideoViews();
                    }
                    break;
                case HANDLE_WEBRTC_READY:
                    Logger2.logInfo(TAG, "HANDLE_WEBRTC_READY");
                    // The remote renderer and the mirrored local renderer are both created
                    // full-view. Resolution events are registered on the remote renderer only.
                    // After createLocalMediaStream, MyCalling calls the target user's id and
                    // CallMe joins; any other state starts no signalling.
                    remoteRenderCallbacks =
                            VideoRendererGui.create(
                                    REMOTE_X, REMOTE_Y,
                                    REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
                    localRenderCallbacks =
                            VideoRendererGui.create(
                                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
                    VideoRendererGui.setRendererEvents(remoteRenderCallbacks, new RendererCommon.RendererEvents() {

                        @Override
                        public void onFirstFrameRendered() {
                        }

                        @Override
                        public void onFrameResolutionChanged(int width, int height, int rotation) {
                            // For a 90 or 270 rotation the width and height are swapped, so a
                            // 640x480 frame rotated by 90 is stored as 480 wide and 640 high.
                            if (rotation == 0 || rotation == 180) {
                                frameWidth = width;
                                frameHeight = height;
                            } else {
                                frameWidth = height;
                                frameHeight = width;
                            }
                            Logger2.logInfo(TAG, "onFrameResolutionChanged w=" + width + " h=" + height + " i2=" + rotation);
                            Message msg = new Message();
                            msg.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
                            handler.sendMessage(msg);
                        }
                    });
                    // Call initiator creates and sends offer and waits for answer.
                    if (appClient != null) {
                        appClient.createLocalMediaStream();
                        switch (callState) {
                            case MyCalling:
                                appClient.call(String.valueOf(targetUserId));
                                break;
                            case CallMe:
                                appClient.join("");
                                break;
                        }
                    }
                    break;
                case HANDLE_SHOW_OR_HIDE_CONTROLS:
                    // The controls toggle only after connection and when no slide is running. The
                    // top bar moves up by its own height and the bottom bar moves down by its own
                    // height over 200 ms, and fillAfter keeps them there. When the bottom slide
                    // ends, the flag is cleared and the views are laid out again, so the local
                    // preview moves between y 8 and y 1.
                    if (!controlsAnimating) {
                        if (callStartTime > 0) {
                            controlsAnimating = true;
                            controlsVisible = !controlsVisible;
                            final float fromXDelta = 0;
                            final float toXDelta = 0;
                            final float fromYDelta = controlsVisible ? -topLayout.getHeight() : 0;
                            final float toYDelta = controlsVisible ? 0 : -topLayout.getHeight();
                            TranslateAnimation ta = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
                            ta.setDuration(200);
                            ta.setFillAfter(true);
                            ta.setFillBefore(true);
                            topLayout.startAnimation(ta);
                            final float fromYDelta1 = controlsVisible ? bottomLayout.getHeight() : 0;
                            final float toYDelta1 = !controlsVisible ? bottomLayout.getHeight() : 0;
                            TranslateAnimation ta1 = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta1, toYDelta1);
                            ta1.setDuration(200);
                            ta1.setFillAfter(true);
                            ta1.setFillBefore(true);
                            ta1.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    controlsAnimating = false;
                                    updateVideoViews();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            bottomLayout.startAnimation(ta1);
                        }
                    }
                    break;

            }
        }
    };

    private long getCallDuration() {
        // Returns whole seconds since connection, or 0 before connection. For example, a call that
        // connected 65,400 ms ago gives 65.
        if (callStartTime == -1) {
            return 0;
        }

        // 返回通话时长：秒
        return (new Date().getTime() - this.callStartTime) / 1000;
    }

    private void hangup() {
        // The local hangup path. MyHangup is recorded first, so a later call from onDestroy, the
        // timer or a broadcast returns early. If a call is in progress, the current call message
        // gets the hangup extension JSON with the duration and is saved through MessageDao.
        // Otherwise a Hangup call message is sent. The manager is reset in both cases before
        // finishCall.
        if (null != appClient) {
            if (callState == CallState.MyHangup || callState == CallState.TargetHangup) {
                //防止重复挂断
                return;
            }
            callState = CallState.MyHangup;
            CallManager manager = callManager;
            CallManager.CallMessageType messageType = CallManager.CallMessageType.Hangup;
            long duration = getCallDuration();
            Log.i("Calls", "sendHangup:" + messageType.toString());
            if (manager.callInProgress) {
                if (manager.currentCall != null) {
                    manager.currentCall.setExtJson(CallManager.buildMessage(CallManager.CallMessageType.Hangup, duration));
                    MessageDao.getInstance().saveMessage(manager.currentCall, true, new HangupRequestCallback(manager));
                }
                manager.reset();
            } else {
                if (manager.currentCall != null) {
                    CallManager.sendCallMessage(manager.currentCall, messageType, duration);
                }
                manager.reset();
            }
            finishCall();
        }
    }

    private void finishCall() {
        // Tears the call down in order. Each step from the timer to appClient.hangup sits in its
        // own try block, so one failure does not skip the later steps. The last steps are the
        // pendingCall broadcast, the manager reset and finish().
        try {
            if (hangupTimer != null) {
                hangupTimer.reset();
                hangupTimer = null;
            }
        } catch (Exception e) {

        }

        try {
            //播放挂断音
            MediaPlayer playerHangup = MediaPlayer.create(getBaseContext(), R.raw.phone_hangup);
            playerHangup.setLooping(false);
            playerHangup.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            playerHangup.start();
        } catch (Exception e) {

        }
        try {
            cancelNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            stopRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (callStartTime != -1) {
                callStartTime = -1;
                if (durationTimer != null) {
                    durationTimer.cancel();
                }
                durationTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The local renderer is detached from its track and disposed. The remote renderer is
            // only detached, and only when a remote track is still held.
            if (localRenderer != null) {
                if (localVideoTrack != null) {
                    localVideoTrack.removeRenderer(localRenderer);
                }
                localRenderer.dispose();
                localRenderer = null;
                localVideoTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (remoteRenderer != null) {
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.removeRenderer(remoteRenderer);
                    remoteVideoTrack = null;
                    remoteRenderer = null;
                    remoteVideoReceived = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.i(TAG, "appClient.hangup");
            // If appClient is already null, the resulting exception is caught and printed, and the
            // teardown continues.
            appClient.hangup();
            appClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only incoming calls have pendingCall. A message-state-changed broadcast carries its
        // uuid.
        if (pendingCall != null) {
            Intent intent = new Intent(EventNames.getMessageStateChangedAction());

            Bundle args = new Bundle();
            args.putString(EventNames.getMessageUuidAction(), pendingCall.uuid);
            intent.putExtras(args);
            sendBroadcast(intent);

        }
        callManager.reset();
        finish();
    }


    @Override
    public void onClick(View view) {
        // Clicks do nothing once appClient is null, so buttons pressed after teardown have no
        // effect.
        if (null != appClient) {
            switch (view.getId()) {
                case R.id.button_switch_camera:
                    appClient.switchCamera();
                    switchCameraButton.toggle();
                    break;
                case R.id.button_switch_scaling:
                    // A manual switch between fill and fit holds only until the next remote size
                    // change or configuration change picks a scaling type again.
                    scalingType = (scalingType == ScalingType.SCALE_ASPECT_FILL) ? ScalingType.SCALE_ASPECT_FIT : ScalingType.SCALE_ASPECT_FILL;
                    updateVideoViews();
                    switchScalingButton.toggle();
                    break;
                case R.id.button_hangup:
                    hangup();
                    break;
                case R.id.button_answering:
                    // Answering sets MyAnswering, which keeps the 90-second timer from hanging up.
                    // It stops ringing, sends a Call message for pendingCall and tells the client.
                    // onCallConnected completes the connection only if ICE is already up;
                    // otherwise the later ICE or accept callback completes it.
                    if (null != appClient) {
                        answered = true;
                        callState = CallState.MyAnswering;
                        stopRingtone();
                        statusText.setText(R.string.call_connection);
                        answeringLayout.setVisibility(View.GONE);
                        //通知接通
                        CallManager.sendCallMessage(pendingCall, CallManager.CallMessageType.Call, 0);
                        appClient.answering();
                        onCallConnected();
                    }
                    break;
                case R.id.button_switch_speaker:
                    // The button is toggled first, because toggleSpeaker applies whatever status
                    // the button now shows.
                    speakerButton.toggle();
                    toggleSpeaker();
                    break;
                case R.id.button_switch_mute:
                    appClient.switchMuteRecord();
                    muteButton.toggle();
                    break;

            }
        }
    }

    private void toggleSpeaker() {
        // Maps the speaker button's current status to a device: on gives speakerphone, off gives
        // earpiece. audioManager must be non-null, which setupAudio ensures.
        if (speakerButton.getStatus() == SwitchImageButton.Status.on) {
            audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);
            speakerButton.setStatus(SwitchImageButton.Status.on);
            Logger2.logDebug(TAG, "openSpeaker");
        } else {
            audioManager.setAudioDevice(WebRTCAudioDevice.EARPIECE);
            speakerButton.setStatus(SwitchImageButton.Status.off);
            Logger2.logDebug(TAG, "closeSpeaker");
        }
    }

    private void updateVideoViews() {
        // The camera and scaling buttons show only while a local track exists. Mute and speaker
        // stay hidden on an unanswered incoming call. The avatar disappears once a video call has
        // connected.
        switchScalingButton.setVisibility(localVideoTrack != null ? View.VISIBLE : View.GONE);
        switchCameraButton.setVisibility(localVideoTrack != null ? View.VISIBLE : View.GONE);
        muteButton.setVisibility(incoming && !answered ? View.INVISIBLE : View.VISIBLE);
        speakerButton.setVisibility(incoming && !answered ? View.INVISIBLE : View.VISIBLE);
        userImage.setVisibility(callStartTime > 0 && mediaType != MediaType.Audio ? View.GONE : View.VISIBLE);
        userImageBorder.setVisibility(userImage.getVisibility());
        Log.d(TAG, "mediaType:" + mediaType);
        if (mediaType == MediaType.Video) {
            noVideoImage.setVisibility(View.GONE);
            glView.setVisibility(View.VISIBLE);
            VideoRendererGui.update(remoteRenderCallbacks,
                    REMOTE_X, REMOTE_Y,
                    REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            // The local preview shrinks only when remote video has arrived and the call is
            // answered; before that, the local preview fills the screen behind the controls. Audio
            // calls hide the GL view and show the no-video image instead.
            if (remoteVideoReceived && (callState == CallState.MyAnswering || callState == CallState.TargetAnswering)) {
                //本地视频最小化
                Log.d(TAG, "updateVideoView local full connected");
                VideoRendererGui.update(localRenderCallbacks,
                        LOCAL_X_CONNECTED, controlsVisible ? LOCAL_Y_CONNECTED : LOCAL_Y_CONNECTED_FULL, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                        ScalingType.SCALE_ASPECT_FIT, true);
            } else {
                //本地视频全屏
                Log.d(TAG, "updateVideoView local full");
                VideoRendererGui.update(localRenderCallbacks,
                        LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                        LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
            }
        } else {
            noVideoImage.setVisibility(View.VISIBLE);
            glView.setVisibility(View.GONE);
        }
    }

    private User getRemoteUser() {
        // Initialises the user cache, then looks up targetUserId with the same flags onCreate
        // uses. onStop relies on the result being non-null for the name and photo.
        boolean singleTalk = false;
        boolean anonymous = true;
        IMClientApplication.initUserCache();
        return OnlineUserManager.getContactById(targetUserId, singleTalk, anonymous);
    }

    private void cancelNotification() {
        NotificationManager mNotifyManager2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyManager2.cancel(NOTIFY_ID_CALL);
    }

    private void onCallConnected() {
        // Several events call this gate: ICE connection, acceptance and the answer tap. It passes
        // only when the client exists, ICE is connected, and either pre-connect is unsupported or
        // the call has been accepted. The last of these events to arrive gets through.
        if (!(appClient != null
                && iceConnected
                && (!appClient.isSupportPreConnect() || appClient.isAccepted()))) {
            return;
        }
        // A second successful entry stops here, so ringing, speaker setup and the timer run once
        // per call.
        if (callState == CallState.TargetAnswering) {
            return;
        }
        callState = CallState.TargetAnswering;
        stopRingtone();
        toggleSpeaker();
        answered = true;
        // Outgoing audio is enabled unless the mute button is on.
        appClient.setAudioEnabled(muteButton.getStatus() != SwitchImageButton.Status.on);

        // callStartTime returns to -1 only in finishCall, so the timer is created once per call.
        // It ticks every 1000 ms starting at once, and each tick writes the formatted duration to
        // the status text on the UI thread.
        if (callStartTime <= -1) {
            callStartTime = new Date().getTime();
            //更新通话时长
            durationTimer = new Timer();
            durationTimer.schedule(new TimerTask() {
                public void run() {
                    CallActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            long duration = getCallDuration();
                            statusText.setText(TimeFormatter.formatDuration(duration));
                        }
                    });
                }
            }, 0, 1000);
            updateVideoViews();
        }
    }

    @Override
    public void onChangeAppClientState(WebRTCAppClientState newState) {
        Log.d(TAG, "onChangeAppClientState " + newState);
        // When the client reports a disconnection, the call is ended through the local hangup
        // path.
        if (newState == WebRTCAppClientState.DISCONNECTED) {
            hangup();
        }
    }


    @Override
    public void onChangeIceConnectionState(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(TAG, "onChangeIceConnectionState " + iceConnectionState);
        // Only CONNECTED and COMPLETED change anything here; other ICE states leave the call as it
        // is.
        switch (iceConnectionState) {
            case CONNECTED:
            case COMPLETED:
                iceConnected = true;
                onCallConnected();
                break;
            default:
                break;
        }

    }

    @Override
    public void onAccept() {
        onCallConnected();
    }

    @Override
    public void onReceiveLocalVideoTrack(VideoTrack videoTrack) {

        // The old renderer is detached before the new track gets a VideoRenderer wrapping
        // localRenderCallbacks, which HANDLE_WEBRTC_READY must already have created.
        if (localRenderer != null && localVideoTrack != null) {
            Log.d(TAG, "onReceiveLocalVideoTrack remove");
            localVideoTrack.removeRenderer(localRenderer);
        }
        localVideoTrack = videoTrack;
        if (localVideoTrack != null) {
            Log.d(TAG, "onReceiveLocalVideoTrack add");
            localVideoTrack.addRenderer(localRenderer = new VideoRenderer(localRenderCallbacks));
        }
        updateVideoViews();
    }

    @Override
    public void onReceiveRemoteVideoTrack(VideoTrack videoTrack) {
        Log.d(TAG, "onReceiveRemoteVideoTrack");
        // remoteVideoReceived becomes true only when a non-null track gets a renderer, and that is
        // what allows the small local preview.
        remoteVideoReceived = false;
        if (remoteVideoTrack != null && remoteRenderer != null) {
            remoteVideoTrack.removeRenderer(remoteRenderer);
        }
        remoteVideoTrack = videoTrack;
        if (remoteVideoTrack != null) {
            remoteVideoTrack.addRenderer(remoteRenderer = new VideoRenderer(remoteRenderCallbacks));
            remoteVideoReceived = true;
        }
        updateVideoViews();

    }

    @Override
    public void onRemoveLocalVideoTrack(VideoTrack videoTrack) {
        Log.d(TAG, "onRemoveLocalVideoTrack");
        // Clears the local renderer and track only when both are set.
        if (localRenderer != null && localVideoTrack != null) {
            localVideoTrack.removeRenderer(localRenderer);
            localRenderer = null;
            localVideoTrack = null;
        }
    }

    @Override
    public void onRemoveRemoteVideoTrack(VideoTrack videoTrack) {
        Log.d(TAG, "onRemoveRemoteVideoTrack");
        // Clears the remote renderer and track, then lays the views out again, so the local
        // preview returns to full screen.
        if (remoteRenderer != null && remoteVideoTrack != null) {
            remoteVideoTrack.removeRenderer(remoteRenderer);
            remoteRenderer = null;
            remoteVideoTrack = null;
            remoteVideoReceived = false;
            updateVideoViews();
        }
    }

    @Override
    public void onError(String s) {
        Log.d(TAG, "onError " + s);
    }

    @Override
    public void onInviteSomebody(String userId, WebRTCRoomInformation roomInfo) {
        // Acts only for the caller while a call is in progress. Any current call message is
        // dropped with a Hangup message. A new CALL message to targetUserId is then saved with
        // content {"type": lowercased media type value} and posted to /api/webrtc/call along with
        // the manager's room info.
        if (isCaller) {
            CallManager manager = callManager;
            MediaType inviteMediaType = mediaType;
            long receiverId = targetUserId;
            if (manager.callInProgress) {
                manager.accepted = false;
                // Hang up a call that is still pending before inviting
                if (manager.currentCall != null) {
                    Message2 previousCall = manager.currentCall;
                    manager.currentCall = null;
                    CallManager.sendCallMessage(previousCall, CallManager.CallMessageType.Hangup, 0);
                }
                MessageManager messageManager = IMClientApplication.getMessageManager();
                Message2.ChatType chatType = Message2.ChatType.USER_MESSAGE;
                String callRoomInfo = manager.roomInfo;
                CallResultHandler inviteCallback = new CallResultHandler(manager);
                Message2 callMessage = messageManager.newMessage(chatType, receiverId, Message2.MessageType.CALL);
                String typeName = inviteMediaType.value().toLowerCase();
                callMessage.setContent("{\"type\":\"" + typeName + "\"}");
                messageManager.saveMessage(callMessage);
                HashMap<String, Object> params = new HashMap<>();
                params.put("receiver", receiverId);
                params.put("type", typeName);
                params.put("roomInfo", callRoomInfo);
                Logger2.logInfo("/api/webrtc/call", new JSONObject(params).toString());
                ApiHelper.getInstance().addRequest("/api/webrtc/call", params, true, false,
                        new CallRequestCallback(messageManager, callMessage, inviteCallback, callRoomInfo, inviteMediaType));
            }
        }
    }

    @Override
    public void onDrop() {
        // Recording MyHangup makes any hangup() call within the next 3000 ms return early, so
        // finishCall runs from this trigger and no hangup message is sent from here.
        callState = CallState.MyHangup;
        new DelayedTrigger() {
            @Override
            protected void onTimeout() {
                finishCall();
            }
        }.scheduleTimeout(3000);
    }

    /**
     * Only equality checks and switches use these values; their declared order has no effect.
     */
    enum CallState {
        MyCalling,
        CallMe,
        MyAnswering,
        TargetAnswering,
        MyHangup,
        TargetHangup
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch on the main layout asks the handler to show or hide the controls, except on
        // audio calls; requests during a slide are dropped. The answer and hangup buttons dim to
        // half opacity on press and return to full opacity on release. Returning false lets their
        // click listeners still fire.
        int action = event.getAction();
        Log.d(TAG, "onTouch " + action);
        switch (v.getId()) {
            case R.id.main_call:
                if (mediaType != MediaType.Audio) {
                    Message msg = new Message();
                    msg.what = HANDLE_SHOW_OR_HIDE_CONTROLS;
                    handler.sendMessage(msg);
                }
                break;
            case R.id.button_hangup:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        hangupButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        hangupButton.setAlpha(1.0f);
                        break;
                }
                break;
            case R.id.button_answering:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        answeringButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        answeringButton.setAlpha(1.0f);
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * True only while a repeating vibration pattern started in onCreate is running; stopRingtone
     * cancels it and clears the flag.
     */
    private boolean vibrating = false;

}
