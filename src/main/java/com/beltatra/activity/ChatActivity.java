/*
 * Keeps one chat open at a time, named by chatType and chatTarget from the intent.
 * loadChatFromIntent resets the message list and pages it in from MessageDao on the DAO's
 * executor. The list grows at both ends: loadOlder adds pages in front when the user drags to the
 * top, and refreshChatList appends rows newer than newestLocalId after each send and after
 * broadcasts. Both callbacks drop results for a chat that has changed meanwhile and match rows by
 * uuid. Media is copied into FileCache under its MD5 before MessageManager sends it, and
 * onActivityResult routes picker, camera, map, file, card and video results to those senders.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.api.VoicePlayer;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.LoadNewerTask;
import com.beltatra.db.LoadOlderTask;
import com.beltatra.db.MessageDao;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.ChatVoiceRecordingFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.AppInfo;
import com.beltatra.message.BadgeList;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Md5;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.UserPickerToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * One conversation with a user, a team or an app: the message list, paged from the local store,
 * and the input panel that sends every message kind through MessageManager.
 */
public class ChatActivity extends BaseFragmentActivity implements ListChatBubbleMessage.ChatBubbleListener {

    /**
     * These two extras name the chat. They are also sent to ChatInfoActivity, whose result intent
     * may replace this one.
     */
    public static final String EXTRA_CHAT_CATEGORY = "chatCategory";
    public static final String EXTRA_CHAT_ID = "categoryID";
    private static final String EXTRA_SHARE_URI = "shareUri";
    private static final String EXTRA_SHARE_TITLE = "shareTitle";
    private static final String EXTRA_SHARE_URL = "shareUrl";
    private static final String EXTRA_SHARE_CONTENT = "shareContent";
    private static final String EXTRA_SHARE_IMAGE_URL = "shareImageUrl";
    private static final String EXTRA_SHARE_TYPE = "shareType";

    /**
     * Request codes for the screens this chat starts; onActivityResult sorts their results by
     * these values.
     */
    static final int REQUEST_CODE_FULL_MESSAGE = ListChatBubbleMessage.ACTIVITY_REQUEST_CODE_FULL_MESSAGE;
    static final int REQUEST_CODE_IMAGE_PICKER = 11;
    static final int REQUEST_CODE_CAMERA = 12;
    static final int REQUEST_CODE_LOCATION = 13;
    static final int REQUEST_CODE_FILE = 14;
    static final int REQUEST_CODE_CARD = 18;
    static final int REQUEST_CODE_CHAT_INFO = 19;
    /**
     * The request code VideoRecorderActivity.start uses; its result carries videoPath and
     * ThumbnailPath.
     */
    public static final int REQUEST_CODE_VIDEO_RECORDER = 10002;

    /**
     * Stays a user chat until loadChatFromIntent reads the intent.
     */
    Message2.ChatType chatType = ChatType.USER_MESSAGE;
    /**
     * The user id, team id or app id, depending on chatType; 0 when the intent has none.
     */
    long chatTarget;
    ChatInputFragment inputFragment;
    /**
     * The camera result falls back to this when the returned intent carries no data uri; it is
     * cleared after use.
     */
    Uri cameraImageUri;
    ChatVoiceRecordingFragment voiceRecordingFragment;
    FragmentManager fragmentManager;
    /**
     * Set back to 0 by resetVoiceUi once a voice message is sent.
     */
    int voiceDuration;
    MessageAdapter messageAdapter;
    View menuProgressView;
    DelayedTrigger menuProgressTrigger;

    private PublicTitleFragment titleFragment;
    private ListView listView;
    private View loadingView;
    /**
     * Messages are shown oldest first, and adapter positions index straight into this list.
     */
    private final ArrayList<Message2> messages = new ArrayList<Message2>();
    /**
     * Allows only one older page at a time; noMoreOlder stops paging once a short page arrives.
     */
    private boolean loadingOlder = false;
    private boolean noMoreOlder = false;
    /**
     * The highest localId either loader has seen. refreshChatList asks the store only for rows
     * after it.
     */
    private long newestLocalId = 0;

    /**
     * Each starter below ends in the private open; the Context forms can also be called from
     * outside an activity.
     */
    public static void startForUser(Activity activity, User user) {
        openChat(activity, ChatType.USER_MESSAGE, user.id);
    }

    public static void startForTeam(Activity activity, TeamInfo team) {
        openChat(activity, ChatType.TEAM_MESSAGE, team.getId());
    }

    public static void start(Activity activity, TeamInfo team) {
        openChat(activity, ChatType.TEAM_MESSAGE, team.getId());
    }

    public static void openUserChat(Activity activity, User user) {
        openChat(activity, ChatType.USER_MESSAGE, user.id);
    }

    public static void openTeamChat(Activity activity, TeamInfo team) {
        openChat(activity, ChatType.TEAM_MESSAGE, team.getId());
    }

    public static void openChat(Activity activity, User user) {
        openChat(activity, ChatType.USER_MESSAGE, user.id);
    }

    public static void startAppChat(Activity activity, AppInfo app) {
        openChat(activity, ChatType.APP_MESSAGE, app.getId());
    }

    public static void startChat(Context context, User user) {
        open(context, ChatType.USER_MESSAGE, user.id, null);
    }

    public static void startChat(Context context, TeamInfo team) {
        open(context, ChatType.TEAM_MESSAGE, team.getId(), null);
    }

    public static void startChat(Context context, AppInfo app) {
        open(context, ChatType.APP_MESSAGE, app.getId(), null);
    }

    public static void openChat(Activity activity, Message2.ChatType type, long targetId) {
        open(activity, type, targetId, null);
    }

    /**
     * Attaches the share extras to the intent; sendSharedContent sends them once the chat is
     * loaded.
     */
    public static void shareToUser(Activity activity, User user, Uri uri, String title, String url,
            String content, String imageUrl, String mimeType) {
        open(activity, ChatType.USER_MESSAGE, user.id,
                shareExtras(uri, title, url, content, imageUrl, mimeType));
    }

    public static void shareToTeam(Activity activity, TeamInfo team, Uri uri, String title, String url,
            String content, String imageUrl, String mimeType) {
        open(activity, ChatType.TEAM_MESSAGE, team.getId(),
                shareExtras(uri, title, url, content, imageUrl, mimeType));
    }

    private static Bundle shareExtras(Uri uri, String title, String url, String content,
            String imageUrl, String mimeType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SHARE_URI, uri);
        bundle.putString(EXTRA_SHARE_TITLE, title);
        bundle.putString(EXTRA_SHARE_URL, url);
        bundle.putString(EXTRA_SHARE_CONTENT, content);
        bundle.putString(EXTRA_SHARE_IMAGE_URL, imageUrl);
        bundle.putString(EXTRA_SHARE_TYPE, mimeType);
        return bundle;
    }

    /**
     * Packs the chat type value, target id and any share extras into one intent.
     */
    private static void open(Context context, Message2.ChatType type, long targetId, Bundle share) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_CATEGORY, type.value());
        intent.putExtra(EXTRA_CHAT_ID, targetId);
        if (share != null) {
            intent.putExtras(share);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already on the stack: it gets
        // onNewIntent instead of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // A transition can only be overridden on an activity, so other contexts skip it.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        fragmentManager = getSupportFragmentManager();

        titleFragment = (PublicTitleFragment) fragmentManager.findFragmentById(R.id.fragment_title);
        titleFragment.clickListener = titleListener;
        inputFragment = (ChatInputFragment) fragmentManager.findFragmentById(R.id.fragment_chat_input);
        listView = (ListView) findViewById(R.id.list_view_messages);
        loadingView = findViewById(R.id.progress_loading);
        menuProgressView = findViewById(R.id.progress_menu);
        menuProgressView.setVisibility(View.INVISIBLE);

        messageAdapter = new MessageAdapter();
        listView.setAdapter(messageAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // True only between a finger drag and the next idle state.
            private boolean userScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A smooth scroll to the bottom flings too; only a drag counts as the user's.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolling = true;
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling the list to its top pages in the next older messages.
                if (userScrolling && firstVisibleItem == 0 && totalItemCount > 0) {
                    loadOlder();
                }
            }
        });

        // The handler gets the input container and the fragment's view, alongside this activity.
        inputFragment.listener = new ChatInputHandler(this,
                (RelativeLayout) findViewById(R.id.layout_input_container), findViewById(R.id.fragment_chat_input));
        // Runs after the adapter and the fragments are in place, since it fills both.
        loadChatFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets loadChatFromIntent, and a later recreation of the screen, see
        // the new chat rather than the first one.
        setIntent(intent);
        loadChatFromIntent();
    }

    private void loadChatFromIntent() {
        Intent intent = getIntent();
        // A missing category means a user chat; a missing id reads as 0.
        chatType = ChatType.valueOf(intent.getIntExtra(EXTRA_CHAT_CATEGORY, ChatType.USER_MESSAGE.value()));
        chatTarget = intent.getLongExtra(EXTRA_CHAT_ID, 0);
        inputFragment.chatType = chatType;
        inputFragment.teamId = chatTarget;
        // Only app chats get an app session in the input panel.
        inputFragment.setSession(chatType == ChatType.APP_MESSAGE ? getAppInfo() : null);
        // The more button opens chat settings, which app chats do not have.
        titleFragment.setMoreVisible(chatType != ChatType.APP_MESSAGE);
        refreshTitle();

        // A page still loading for the previous chat is dropped when it returns.
        messages.clear();
        newestLocalId = 0;
        loadingOlder = false;
        noMoreOlder = false;
        messageAdapter.notifyDataSetChanged();
        // The list is empty here, so the first page's callback jumps to the bottom.
        loadOlder();
        // Runs after the reset, so shared content goes into the chat that was just loaded.
        sendSharedContent(intent);
    }

    private void refreshTitle() {
        String title = "";
        switch (chatType) {
            case USER_MESSAGE:
                User user = getChatUser();
                title = user != null ? user.getDisplayName() : getString(R.string.unknown_object);
                break;
            case TEAM_MESSAGE:
                TeamInfo team = getChatTeam();
                title = team != null ? team.getName() : getString(R.string.unknown_object);
                break;
            case APP_MESSAGE:
                AppInfo app = getAppInfo();
                title = app != null ? app.getName() : getString(R.string.unknown_object);
                break;
        }
        titleFragment.setTitle(title);
    }

    public User getChatUser() {
        return OnlineUserManager.getContactById(Long.valueOf(chatTarget), false, true);
    }

    public TeamInfo getChatTeam() {
        return TeamManager.getTeam(chatTarget, false);
    }

    public AppInfo getAppInfo() {
        return IMClientApplication.getAppRegistry().findApp(chatTarget);
    }

    /**
     * Content handed over by shareToUser or shareToTeam is sent once, then dropped from the
     * intent so a recreated screen does not send it again.
     */
    private void sendSharedContent(Intent intent) {
        // Nothing is shared unless a type or a url was handed in.
        if (!intent.hasExtra(EXTRA_SHARE_TYPE) && !intent.hasExtra(EXTRA_SHARE_URL)) {
            return;
        }
        Uri uri = intent.getParcelableExtra(EXTRA_SHARE_URI);
        String title = intent.getStringExtra(EXTRA_SHARE_TITLE);
        String url = intent.getStringExtra(EXTRA_SHARE_URL);
        String content = intent.getStringExtra(EXTRA_SHARE_CONTENT);
        String imageUrl = intent.getStringExtra(EXTRA_SHARE_IMAGE_URL);
        String type = intent.getStringExtra(EXTRA_SHARE_TYPE);
        // Removing the extras from the stored intent keeps onNewIntent or a recreated screen from
        // sending the same share twice.
        intent.removeExtra(EXTRA_SHARE_TYPE);
        intent.removeExtra(EXTRA_SHARE_URL);

        // The order of choice is link url, then file uri, then content text, then title. A share
        // with both a url and content sends one link message, with the content as its text.
        if (url != null && url.length() > 0) {
            IMClientApplication.getMessageManager().sendLinkMessage(chatType, chatTarget,
                    title, url, content, imageUrl);
            refreshChatList(this);
        } else if (uri != null) {
            String path = FileUtils.getPathFromUri(this, uri);
            if (path == null) {
                Toast.makeText(this, getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
            } else if (type != null && type.startsWith("image/")) {
                sendImageFile(path);
            } else {
                sendFile(path);
            }
        } else if (content != null && content.length() > 0) {
            inputFragment.setInputText(content);
        } else if (title != null && title.length() > 0) {
            // a plain text share (ActionSendActivity) carries its text as the title
            inputFragment.setInputText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
        // Whatever arrived while the screen was away counts as read once it is visible again.
        IMClientApplication.getMessageManager().clearUnreadMessages(chatType, chatTarget);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // a call's end, or a file's download, is saved while a screen above hides the chat, whose
        // receiver is off then
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).type == MessageType.CALL || messages.get(i).type == MessageType.FILE) {
                reloadMessage(messages.get(i).uuid);
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops any voice message that is playing before the screen leaves.
        VoicePlayer.getInstance().stop();
        super.onPause();
    }

    final void loadOlder() {
        if (loadingOlder || noMoreOlder) {
            return;
        }
        loadingOlder = true;
        // The query asks for rows before the oldest shown localId. An empty list, or a first row
        // without a positive localId, starts from Long.MAX_VALUE, which means the newest rows.
        long beforeId = messages.size() > 0 && messages.get(0).localId > 0 ? messages.get(0).localId : Long.MAX_VALUE;
        // The chat is captured at request time so the callback can tell whether the screen has
        // switched chats since.
        final ChatType loadType = chatType;
        final long loadTarget = chatTarget;
        MessageDao dao = MessageDao.getInstance();
        dao.executor.execute(new LoadOlderTask(dao, chatType, chatTarget, beforeId, dao.getDbHelper(),
                new MessageDao.MessageListCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message2> list) {
                        loadingOlder = false;
                        if (loadType != chatType || loadTarget != chatTarget) {
                            return;
                        }
                        // A page shorter than 15 rows ends paging for this chat; a page of 9 rows
                        // means no more older messages are requested.
                        if (list.size() < 15) {
                            noMoreOlder = true;
                        }
                        boolean first = messages.isEmpty();
                        int added = 0;
                        // Walking the page backwards while inserting at 0 keeps the page's own
                        // order: page [a, b, c] in front of shown [d] gives [a, b, c, d]. Rows
                        // whose uuid is already shown are skipped.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Message2 message = list.get(i);
                            if (indexOfUuid(message.uuid) < 0) {
                                messages.add(0, message);
                                added++;
                            }
                            // Raised even for skipped rows, so refreshChatList never asks again
                            // for rows this page covered.
                            newestLocalId = Math.max(newestLocalId, message.localId);
                        }
                        messageAdapter.notifyDataSetChanged();
                        // The first page jumps to the newest message. Later pages select position
                        // added so the row that was on top stays put: after 15 new rows it sits at
                        // index 15.
                        if (first) {
                            scrollToBottom(false);
                        } else {
                            listView.setSelection(added);
                        }
                        loadingView.setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Appends rows stored after the newest one shown; a row already shown (same uuid) is replaced
     * by its stored copy.
     */
    static void refreshChatList(final ChatActivity activity) {
        final ChatType loadType = activity.chatType;
        final long loadTarget = activity.chatTarget;
        MessageDao dao = MessageDao.getInstance();
        // Asks for rows stored after newestLocalId, for the chat as it was when this was called.
        dao.executor.execute(new LoadNewerTask(dao, activity.chatType, activity.chatTarget, activity.newestLocalId,
                dao.getDbHelper(), new MessageDao.MessageListCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message2> list) {
                        if (loadType != activity.chatType || loadTarget != activity.chatTarget) {
                            return;
                        }
                        boolean incoming = false;
                        // Rows are walked from the list's last element. A uuid already shown is
                        // updated in place; any other row is appended.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Message2 message = list.get(i);
                            int index = activity.indexOfUuid(message.uuid);
                            if (index >= 0) {
                                activity.messages.set(index, message);
                            } else {
                                activity.messages.add(message);
                                // Only new rows from the other side mark incoming; the user's own
                                // sends never do.
                                incoming |= !message.outgoing;
                            }
                            activity.newestLocalId = Math.max(activity.newestLocalId, message.localId);
                        }
                        activity.messageAdapter.notifyDataSetChanged();
                        // Scrolls only when the store returned something.
                        if (list.size() > 0) {
                            activity.scrollToBottom(true);
                        }
                        if (incoming) {
                            // New incoming messages seen on an open screen are cleared as read
                            // straight away.
                            IMClientApplication.getMessageManager().clearUnreadMessages(activity.chatType, activity.chatTarget);
                        }
                    }
                }));
    }

    private int indexOfUuid(String uuid) {
        // A null uuid matches nothing, so such rows are never deduplicated or updated.
        if (uuid == null) {
            return -1;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (uuid.equals(messages.get(i).uuid)) {
                return i;
            }
        }
        return -1;
    }

    /** Reloads one shown message from the store after its state changed. */
    private void reloadMessage(String uuid) {
        int index = indexOfUuid(uuid);
        // An unknown uuid means the message is not in the list yet, so newer rows are fetched
        // instead.
        if (index < 0) {
            refreshChatList(this);
            return;
        }
        Message2 message = MessageDao.getInstance().getMessageByUuid(uuid);
        // When the store no longer has the row, the old copy stays in place, but the list is still
        // redrawn.
        if (message != null) {
            messages.set(index, message);
        }
        messageAdapter.notifyDataSetChanged();
    }

    public void scrollToBottom(boolean smooth) {
        // For an empty list last is -1, and nothing scrolls.
        final int last = messageAdapter.getCount() - 1;
        if (last < 0) {
            return;
        }
        if (smooth) {
            listView.smoothScrollToPosition(last);
        } else {
            listView.setSelection(last);
        }
    }

    static void hideLoading(ChatActivity activity) {
        activity.loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /** Clears the recording state the voice panel left behind. */
    static void resetVoiceUi(ChatActivity activity) {
        activity.voiceDuration = 0;
        if (activity.voiceRecordingFragment != null) {
            activity.voiceRecordingFragment.reset();
        }
    }

    /** Recorded milliseconds to whole seconds, at least one. */
    static long computeDuration(int millis) {
        // Integer division drops the remainder: 2500 ms gives 2 and 400 ms gives 1, because the
        // floor is one second.
        return Math.max(1, millis / 1000);
    }

    public void sendTextMessage(String text) {
        // A blank or whitespace-only text is ignored; mentions come from the input panel's badges.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        BadgeList mentions = inputFragment.getMentionsData();
        IMClientApplication.getMessageManager().sendTextMessage(chatType, chatTarget, text, mentions);
        refreshChatList(this);
    }

    /**
     * The recording is stored under its MD5 in the voice cache, so the sent message plays from the
     * local copy, then uploaded and sent.
     */
    static void sendVoiceMessage(ChatActivity activity, String path, int millis) {
        File source = new File(path);
        if (!source.isFile()) {
            return;
        }
        // The cache file is named by the recording's MD5, so identical recordings share a single
        // cache file.
        String md5 = Md5.fileMd5(path);
        File voiceFile = FileCache.getInstance().getVoiceFile(md5);
        try {
            FileUtils.copyFile(source, voiceFile);
        } catch (Exception e) {
            // If the copy fails, the message points at the recording's own path.
            voiceFile = source;
        }
        IMClientApplication.getMessageManager().sendVoiceMessage(activity.chatType, activity.chatTarget,
                md5, computeDuration(millis), voiceFile);
        resetVoiceUi(activity);
        refreshChatList(activity);
    }

    /** Copies the picture into the image cache under its MD5 and sends it. */
    final void sendImageFile(String path) {
        File source = new File(path);
        if (!source.isFile()) {
            Toast.makeText(this, getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        String md5 = Md5.fileMd5(path);
        File imageFile = FileCache.getInstance().getImageFile(md5);
        // A copy, not FileUtils.copyFile: that moves the file, and the picture is the user's own.
        try (java.io.InputStream in = new java.io.FileInputStream(source);
                java.io.OutputStream out = new java.io.FileOutputStream(imageFile)) {
            com.beltatra.util.StreamUtils.copy(in, out);
        } catch (Exception e) {
            // If the copy fails, the picture is sent from its original path.
            imageFile = source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size and allocates no bitmap. For a file that cannot
        // be decoded, outWidth and outHeight stay -1.
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        IMClientApplication.getMessageManager().sendImageMessage(chatType, chatTarget, md5, md5,
                options.outWidth, options.outHeight, imageFile.length(), imageFile, null);
        refreshChatList(this);
    }

    final void sendFile(String path) {
        // Shows the loading view, then hands the path to SendFileTask.
        showLoading();
        new SendFileTask(this, path).execute();
    }

    final void sendVideoFile(String videoPath, String thumbPath) {
        File video = new File(videoPath);
        if (!video.isFile()) {
            return;
        }
        String md5 = Md5.fileMd5(videoPath);
        File videoFile = FileCache.getInstance().getVideoFile(md5);
        File thumbFile = null;
        try {
            FileUtils.copyFile(video, videoFile);
            if (thumbPath != null && new File(thumbPath).isFile()) {
                // The thumbnail goes into the image cache under the video's MD5 plus
                // SMALL_IMAGE_EXT. Without a thumbnail file, the message gets a null thumbnail id.
                thumbFile = FileCache.getInstance().getImageFile(md5 + Message2.SMALL_IMAGE_EXT);
                FileUtils.copyFile(new File(thumbPath), thumbFile);
            }
        } catch (Exception e) {
            // Any copy failure sends the video from its original path.
            videoFile = video;
        }
        IMClientApplication.getMessageManager().sendVideoMessage(chatType, chatTarget, md5, thumbFile == null ? null : md5, videoFile, thumbFile);
        refreshChatList(this);
    }

    /**
     * A map message holds the picked place as JSON: address, region, city, road and the
     * coordinates (Baidu and, lacking another source, the same for Google).
     */
    final void sendLocation(BaiduLocation location) {
        JSONObject json = new JSONObject();
        // The picked place's name is stored as region, road is left empty, and the Baidu
        // coordinates also fill the Google fields.
        json.put("address", location.getAddress());
        json.put("region", location.getName());
        json.put("city", location.getCity());
        json.put("road", "");
        json.put("baidu_lat", location.getBaiduLat());
        json.put("baidu_lng", location.getBaiduLng());
        json.put("google_lat", location.getBaiduLat());
        json.put("google_lng", location.getBaiduLng());
        IMClientApplication.getMessageManager().sendMapMessage(chatType, chatTarget, json.toString());
        refreshChatList(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The input panel starts the @ member picker on this activity's behalf.
        if (requestCode == ChatInputFragment.REQUEST_CODE_AT_PICKER) {
            inputFragment.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Handled before the RESULT_OK check, because quitting the chat comes back as
        // ChatInfoActivity.RESULT_CODE_QUIT.
        if (requestCode == REQUEST_CODE_CHAT_INFO) {
            if (resultCode == ChatInfoActivity.RESULT_CODE_QUIT) {
                finish();
            } else {
                if (resultCode == RESULT_OK && data != null) {
                    // A user chat that became a discussion continues in the new team.
                    setIntent(data);
                }
                // the chat shows what the store holds after its settings (a cleared history)
                loadChatFromIntent();
            }
            return;
        }
        // Every other result is acted on only when it is RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_FULL_MESSAGE:
                // The full-screen view can return a user id; that user's profile is opened.
                if (data != null && data.hasExtra(FullScreenMessageActivity.USER_ID)) {
                    ObjectInfoActivity.openUserInfoById(this, data.getLongExtra(FullScreenMessageActivity.USER_ID, 0), false);
                }
                break;
            case REQUEST_CODE_IMAGE_PICKER:
                @SuppressWarnings("unchecked")
                List<String> images = (List<String>) data.getSerializableExtra("photoPickerList");
                if (images != null) {
                    for (String image : images) {
                        sendImageFile(image);
                    }
                }
                break;
            case REQUEST_CODE_CAMERA:
                // The returned data uri is preferred, then the uri saved before the camera
                // started. A uri that cannot be resolved to a path is sent by its raw path.
                Uri uri = data != null && data.getData() != null ? data.getData() : cameraImageUri;
                if (uri != null) {
                    String path = FileUtils.getPathFromUri(this, uri);
                    sendImageFile(path != null ? path : uri.getPath());
                }
                cameraImageUri = null;
                break;
            case REQUEST_CODE_LOCATION:
                // The same key BaiduMapActivity uses for the place it returns.
                BaiduLocation location = (BaiduLocation) data.getSerializableExtra("baiduMapLocation");
                if (location != null) {
                    sendLocation(location);
                }
                break;
            case REQUEST_CODE_FILE:
                String filePath = data.getData() != null ? FileUtils.getPathFromUri(this, data.getData()) : null;
                if (filePath == null) {
                    Toast.makeText(this, getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
                } else {
                    sendFile(filePath);
                }
                break;
            case REQUEST_CODE_CARD:
                // The card picker leaves its picks in UserPickerToolbar, not in the intent. Only a
                // first pick that is a Long user id is sent, and the picks are cleared in every
                // case.
                List<?> picks = UserPickerToolbar.getObjects();
                if (picks.size() > 0 && picks.get(0) instanceof Long) {
                    User user = OnlineUserManager.getContactById((Long) picks.get(0), false, true);
                    if (user != null) {
                        IMClientApplication.getMessageManager().sendCardMessage(chatType, chatTarget, user);
                        refreshChatList(this);
                    }
                }
                UserPickerToolbar.clearObjects();
                break;
            case REQUEST_CODE_VIDEO_RECORDER:
                // The recorder's result uses the extras videoPath and ThumbnailPath.
                sendVideoFile(data.getStringExtra("videoPath"), data.getStringExtra("ThumbnailPath"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open input panel first, and leaves the chat only when no panel was open.
        if (inputFragment.hideAllPanels()) {
            return;
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDelayedAction() {
        // Reloads the rows after newestLocalId.
        refreshChatList(this);
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        // Message send, cancel and state changes reload single rows; the others refresh the list,
        // the title or just the rows' drawing, as sorted in onIntentReceived.
        filter.addAction(EventNames.getRecentMessagesChangedAction());
        filter.addAction(EventNames.getMessageSendAction());
        filter.addAction(EventNames.getMessageCanceledAction());
        filter.addAction(EventNames.getMessageStateChangedAction());
        filter.addAction(EventNames.getVoicePlayStoppedAction());
        filter.addAction(EventNames.getFileUploadProgressChangedAction());
        filter.addAction(EventNames.getTeamReadyAction());
        filter.addAction(EventNames.getFriendReadyAction());
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        // Send and cancel broadcasts carry the uuid under a different extra name than state-change
        // broadcasts.
        if (action.equals(EventNames.getMessageSendAction()) || action.equals(EventNames.getMessageCanceledAction())) {
            reloadMessage(intent.getStringExtra(EventNames.getMessageSendUuidAction()));
        } else if (action.equals(EventNames.getMessageStateChangedAction())) {
            reloadMessage(intent.getStringExtra(EventNames.getMessageUuidAction()));
        } else if (action.equals(EventNames.getRecentMessagesChangedAction())) {
            // A change to recent messages is not handled at once: a delay is scheduled instead.
            scheduleDefaultDelay();
        } else if (action.equals(EventNames.getTeamReadyAction()) || action.equals(EventNames.getFriendReadyAction())) {
            refreshTitle();
        } else {
            // The remaining actions, voice playback stopped and upload progress, only need the
            // rows drawn again.
            messageAdapter.notifyDataSetChanged();
        }
    }

    private final PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onBackClick() {
            onBackPressed();
        }

        @Override
        public void onCloseClick() {
        }

        @Override
        public void onActionClick() {
        }

        @Override
        public void onSlidingMenuClick() {
        }

        @Override
        public void onMoreClick() {
            // Chat settings get the same chat extras; their result is handled under
            // REQUEST_CODE_CHAT_INFO in onActivityResult.
            Intent intent = new Intent(ChatActivity.this, ChatInfoActivity.class);
            intent.putExtra(EXTRA_CHAT_CATEGORY, chatType.value());
            intent.putExtra(EXTRA_CHAT_ID, chatTarget);
            startActivityForResult(intent, REQUEST_CODE_CHAT_INFO);
        }

        @Override
        public void onSearchClick() {
        }
    };

    @Override
    public void onBubbleClicked(ListChatBubbleMessage sender) {
        Message2 message = sender.getMessage();
        if (message == null) {
            return;
        }
        switch (message.type) {
            case VOICE:
                // Tapping a voice bubble starts or stops playback. An incoming voice message that
                // is not canceled also gets its status updated and saved.
                message.toggleVoice(this, true, AudioManager.STREAM_MUSIC);
                if (!message.outgoing && !message.isCanceledOrExtended()) {
                    IMClientApplication.getMessageManager().updateStatusAndSave(message);
                }
                messageAdapter.notifyDataSetChanged();
                break;
            case IMAGE:
                openImageBrowser(message);
                break;
            case FILE:
                Intent fileIntent = new Intent(this, FileActivity.class);
                fileIntent.putExtra("fileMessageUUID", message.uuid);
                startActivity(fileIntent);
                break;
            case MAP:
                Message2.MapInfo map = message.getMapInfo();
                // A map message without Baidu coordinates does nothing. With them, the place is
                // shown with request code 0, so it is only displayed, not picked.
                if (map.baiduLocation != null) {
                    BaiduLocation location = new BaiduLocation();
                    location.setBaiduLat(map.baiduLocation.latitude);
                    location.setBaiduLng(map.baiduLocation.longitude);
                    location.setAddress(map.getAddressText());
                    location.setName(map.region);
                    BaiduMapActivity.open(this, location, 0);
                }
                break;
            case CALL:
                // Redialling works only in one-to-one chats, where chatTarget is the other user.
                if (message.chatType == ChatType.USER_MESSAGE) {
                    Intent callIntent = new Intent(getApplicationContext(), CallActivity.class);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra("call_type", "call");
                    callIntent.putExtra("call_media_type", message.getCallInfo().type);
                    callIntent.putExtra("call_target", chatTarget);
                    startActivity(callIntent);
                }
                break;
            case CARD:
                ObjectInfoActivity.openUserInfoById(this, message.getCardInfo().userId, false);
                break;
            case LINK:
                Message2.LinkInfo link = message.getLinkInfo();
                XWalkLauncher.open(this, null, link.url, null, link.title, true);
                break;
            case SUBSCRIPTION:
                AppInfo app = message.getApp();
                if (app != null) {
                    // A subscription opens its app's default page, and only when the message names
                    // an app.
                    XWalkLauncher.open(this, app, app.getDefaultURL(), null, app.getName(), true);
                }
                break;
            default:
                break;
        }
    }

    /** Opens every picture of the loaded chat in the browser, starting at the tapped one. */
    private void openImageBrowser(Message2 current) {
        // The url and thumbnail lists stay parallel. The start index counts images only: with
        // images at rows 2, 5 and 9, tapping row 5 opens at index 1.
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> thumbs = new ArrayList<String>();
        int index = 0;
        for (Message2 message : messages) {
            if (message.type != MessageType.IMAGE) {
                continue;
            }
            if (message == current) {
                index = urls.size();
            }
            urls.add(message.getOriginalImagePath());
            thumbs.add(FileCache.getInstance().getImagePath(message.getImageInfo().getDisplayPath(), false));
        }
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putStringArrayListExtra("imageBrowserImagesUrl", urls);
        intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbs);
        intent.putExtra("imageBrowserDefaultIndex", index);
        startActivity(intent);
    }

    @Override
    public void onBubbleLongClicked(ListChatBubbleMessage sender) {
        final Message2 message = sender.getMessage();
        if (message == null) {
            return;
        }
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        // The labels and the action codes grow together, so the tapped position maps to the right
        // action whatever is shown. A non-text message that was sent successfully and cannot be
        // recalled shows only delete, at position 0, with action 3.
        if (message.type == MessageType.TEXT) {
            labels.add(getString(R.string.chat_message_copy));
            actions.add(0);
        }
        if (message.isSendFailed()) {
            labels.add(getString(R.string.chat_message_resend));
            actions.add(1);
        }
        // Recall is offered only for the user's own messages that were sent and have a positive
        // callUserId.
        if (message.outgoing && message.sent && message.callUserId > 0) {
            labels.add(getString(R.string.chat_message_recall));
            actions.add(2);
        }
        labels.add(getString(R.string.chat_message_delete));
        actions.add(3);
        new AlertDialog.Builder(this).setItems(labels.toArray(new String[labels.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (actions.get(which)) {
                            case 0:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(message.content);
                                break;
                            case 1:
                                onResend(message);
                                break;
                            case 2:
                                recall(message);
                                break;
                            case 3:
                                // The message is removed from the store and from the shown list.
                                MessageDao.getInstance().deleteMessage(message, null);
                                messages.remove(message);
                                messageAdapter.notifyDataSetChanged();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * A recall is a CANCELING message naming the recalled message's server id; once it is sent,
     * MessageManager marks the original canceled.
     */
    private void recall(Message2 message) {
        // The canceling message goes to the same chat as the message it recalls.
        Message2 canceling = IMClientApplication.getMessageManager().newMessage(chatType, chatTarget, MessageType.CANCELING);
        JSONObject json = new JSONObject();
        // The recalled message's callUserId is written under both ID and SID.
        json.put("ID", message.callUserId);
        // the other side of a one-to-one chat reads the recalled id as SID (Message2.getRemoteId)
        json.put("SID", message.callUserId);
        canceling.setContent(json.toString());
        IMClientApplication.getMessageManager().sendMessage(canceling);
    }

    private void onResend(Message2 message) {
        // The failed copy leaves the list and the store. MessageManager then sends the message
        // again, and the refresh picks up the row it stores.
        messages.remove(message);
        MessageDao.getInstance().deleteMessage(message, null);
        IMClientApplication.getMessageManager().resendMessage(message, true);
        refreshChatList(this);
    }

    @Override
    public void onResendClicked(ListChatBubbleMessage sender) {
        if (sender.getMessage() != null) {
            onResend(sender.getMessage());
        }
    }

    @Override
    public void onMentionClicked(BadgeList.Badge mention) {
        // Only mentions with a positive user id open a profile.
        if (mention.userId > 0) {
            ObjectInfoActivity.openUserInfoById(this, mention.userId, false);
        }
    }

    /**
     * Rows: an incoming bubble, an outgoing bubble, or a centred line for tips, system notes and
     * recalled messages.
     */
    final class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types let the ListView recycle tips, incoming bubbles and outgoing
            // bubbles separately, so a recycled convertView is always the matching kind for the
            // casts in getView.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Message2 message = messages.get(position);
            // Tips, system notes and both canceled kinds are shown as a centred line, not as a
            // bubble.
            if (message.type == MessageType.TIP || message.type == MessageType.SYSTEM
                    || message.type == MessageType.CANCELED || message.type == MessageType.CANCELING) {
                return 2;
            }
            // Outgoing messages use the right-hand bubble layout and incoming ones the left.
            return message.outgoing ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message2 message = messages.get(position);
            int viewType = getItemViewType(position);
            if (viewType == 2) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_chat_tip, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.text_tip)).setText(message.getDisplayText(ChatActivity.this));
                return convertView;
            }
            ListChatBubbleMessage bubble = (ListChatBubbleMessage) convertView;
            if (bubble == null) {
                bubble = new ListChatBubbleMessage(ChatActivity.this,
                        viewType == 1 ? R.layout.list_chat_bubble_right : R.layout.list_chat_bubble_left) {
                };
                // The listeners are attached once, when the bubble is created. The long click asks
                // the bubble for its message at click time, so a recycled row acts on the message
                // it now shows.
                bubble.setOnEvent(ChatActivity.this);
                final ListChatBubbleMessage row = bubble;
                bubble.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onBubbleLongClicked(row);
                        return true;
                    }
                });
            }
            // The index and message are rebound on every call, for new and recycled bubbles alike.
            bubble.setIndex(position);
            bubble.setMessage(message);
            return bubble;
        }
    }
}
