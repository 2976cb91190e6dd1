package com.beltatra.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.message.Message2;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.photo.ImagePickerActivity;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import vos.hs.R;

/** A picture, a voice, a video and a file sent to lisi through the upload server; lisi's voice and video played, his file downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    private static byte[] stored(String key) {
        StandInState state = StandInServer.start().state;
        synchronized (state) {
            return state.files.get(key);
        }
    }

    /** The device's media store, holding one picture. */
    public static final class Gallery extends ContentProvider {
        /**
         * Path of the single picture the provider reports; the test must set it before the picker
         * queries, since query reads it on each call.
         */
        static String picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order: every query gets one row with only
            // the DATA column, so the picker sees exactly one picture.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureAndAFileGoUpAndOpen() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer lisi = new Peer("lisi");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        ChatActivity chat = (ChatActivity) host.front();

        // 照片: the picker lists the pictures of the device's media store (played by Gallery)
        File picture = new File(chat.getCacheDir(), "photo.jpg");
        // A 64 by 48 image; these dimensions come back as the {64,48} checked in the sent message
        // content.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Gallery.picture = picture.getPath();
        // Registers Gallery under the media store authority, so the picker's media store queries
        // reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.button_more_input_type).performClick();
        ChatTest.tap(host, "照片");
        assertTrue(host.runUntilFront(ImagePickerActivity.class, 10));
        GridView grid = (GridView) host.front().findViewById(R.id.grid_view_images);
        // Grid children are created only once the picker has loaded its rows, so the test waits
        // for the single row before clicking it.
        assertTrue(host.runUntil(() -> grid.getChildCount() == 1, 5));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.front().findViewById(R.id.button_confirm).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // Sender 1 is the signed-in app and type 0 is what the picture arrives as here; received
        // scans lisi's unread messages for a content containing the prefix.
        assertTrue(host.runUntil(() -> ChatTest.received(lisi, 1, 0, "[IMG:") != null, 15));
        String image = ChatTest.received(lisi, 1, 0, "[IMG:").getString("Content");
        // The content begins with the five characters of "[IMG:", so the md5 runs from index 5 up
        // to the first '?'.
        String md5 = image.substring(5, image.indexOf('?'));
        assertTrue(image, image.contains("{64,48}"));
        assertNotNull(stored(md5));

        // the picture's bubble opens the image browser (lisi's voice and video may stand below it)
        android.widget.ListView list = (android.widget.ListView) chat.findViewById(R.id.list_view_messages);
        // bubbleOfType only walks the list's current child rows, so the list is scrolled to its
        // end first to bring the newest picture into view.
        list.setSelection(list.getCount() - 1);
        host.pump();
        ChatTest.bubbleOfType(host, chat, Message2.MessageType.IMAGE).performClick();
        assertTrue(host.runUntilFront(ImageBrowserActivity.class, 10));
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));

        // hold to talk: the recording panel shows while the button is held; the test plays the
        // microphone, whose recording the recorder writes to its file
        chat.findViewById(R.id.button_switch_to_voice_mode).performClick();
        host.pump();
        android.view.View talk = chat.findViewById(R.id.button_voice_record);
        // One timestamp serves as the down time of both events; the release is stamped 1300 ms
        // later.
        long t = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.pump();
        // The recording panel exists only while the button is held; it is checked again as removed
        // once the finger lifts.
        assertTrue(chat.voiceRecordingFragment.isAdded());
        // The AMR header followed by a random UUID makes the bytes, and so their md5 key, new on
        // each run, so stored() cannot find an earlier run's upload.
        byte[] voice = ("#!AMR\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(chat.voiceRecordingFragment.recordPath).toPath(), voice);
        // The release waits until the recorder has counted more than 1200 ms, matching the up
        // event's t + 1300 stamp.
        assertTrue(host.runUntil(() -> chat.voiceRecordingFragment.recordedMillis > 1200, 10));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // The md5 is taken from the recorded file after release; the voice arrives as type 100
        // with that md5 in its content.
        String voiceMd5 = com.beltatra.utils.Md5.fileMd5(chat.voiceRecordingFragment.recordPath);
        assertTrue(host.runUntil(() -> ChatTest.received(lisi, 1, 100, voiceMd5) != null, 15));
        assertArrayEquals(voice, stored(voiceMd5));
        assertFalse(chat.voiceRecordingFragment.isAdded());

        // 小视频: the test plays the recorder, whose camera records nothing here; no thumbnail came of it
        chat.findViewById(R.id.button_more_input_type).performClick();
        ChatTest.tap(host, "小视频");
        assertTrue(host.runUntilFront(VideoRecorderActivity.class, 10));
        Activity recorder = host.front();
        // a tap on the preview before its camera is set up
        recorder.findViewById(R.id.camera_view).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The recorder's intent names the file it would write; the test writes its own bytes there
        // instead.
        String videoPath = recorder.getIntent().getStringExtra("videoPath");
        byte[] video = ("video " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(videoPath).toPath(), video);
        String videoMd5 = com.beltatra.utils.Md5.fileMd5(videoPath);
        // The result intent copies the recorder's intent, so the chat gets back the same videoPath
        // extra it sent.
        recorder.setResult(Activity.RESULT_OK, new Intent(recorder.getIntent()));
        recorder.finish();
        // The video arrives as type 107 carrying the md5 of the bytes written at videoPath.
        assertTrue(host.runUntil(() -> ChatTest.received(lisi, 1, 107, videoMd5) != null, 15));
        assertArrayEquals(video, stored(videoMd5));
        chat.onBackPressed(); // closes the panel
        // The back press only closed the panel, so the chat must still be in front and not
        // finishing.
        assertTrue(host.front() == chat && !chat.isFinishing());

        // 文件: the test plays the file chooser
        File file = new File(chat.getCacheDir(), "周报" + UUID.randomUUID().toString().substring(0, 4) + ".txt");
        byte[] content = "本周完成了登录和聊天".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        // Calls the result handler directly with a file Uri, standing in for the chooser returning
        // a pick.
        chat.onActivityResult(ChatActivity.REQUEST_CODE_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(host.runUntil(() -> ChatTest.received(lisi, 1, 102, file.getName()) != null, 15));
        // The file message content is JSON whose size and md5 fields are checked against the
        // written bytes.
        JSONObject info = JSON.parseObject(ChatTest.received(lisi, 1, 102, file.getName()).getString("Content"));
        assertEquals(content.length, info.getIntValue("size"));
        assertArrayEquals(content, stored(info.getString("md5")));

        // its bubble opens the file screen with its name and size
        assertTrue(host.runUntil(() -> ChatTest.shows(chat, file.getName()), 10));
        ChatTest.tapBubble(host, file.getName());
        assertTrue(host.runUntilFront(FileActivity.class, 10));
        assertEquals(file.getName(), ((TextView) host.front().findViewById(R.id.text_file_name)).getText().toString());
        host.close();
    }

    @Test
    public void lisisVoiceAndVideoArePlayed() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so the voice
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StandInState state = StandInServer.start().state;
        Peer lisi = new Peer("lisi");
        // lisi's client has uploaded a voice, a video and a file under their keys
        String voiceKey = com.beltatra.utils.Md5.hash(UUID.randomUUID().toString());
        String videoKey = com.beltatra.utils.Md5.hash(UUID.randomUUID().toString());
        byte[] video = ("video " + videoKey).getBytes(StandardCharsets.UTF_8);
        // The file name carries the first four characters of its key so the chat can be searched
        // for this run's name.
        String fileKey = com.beltatra.utils.Md5.hash(UUID.randomUUID().toString()), file = "值班表" + fileKey.substring(0, 4) + ".txt";
        synchronized (state) {
            state.files.put(voiceKey, ("#!AMR\n" + voiceKey).getBytes(StandardCharsets.UTF_8));
            state.files.put(videoKey, video);
            state.files.put(fileKey, video);
        }
        // LEN 7 is what the bubble later shows as 7"; the returned ID is kept to find the voice's
        // status record.
        long voiceId = lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 100,
                "Content", "{\"MD5\":\"" + voiceKey + "\",\"LEN\":7}").getLongValue("ID");
        lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 107,
                "Content", "{\"md5\":\"" + videoKey + "\",\"size\":" + video.length + "}");
        lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 102,
                "Content", "{\"md5\":\"" + fileKey + "\",\"size\":" + video.length + ",\"file\":\"" + file + "\"}");
        AppHost host = AppHost.signIn("zhangsan");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        ChatActivity chat = (ChatActivity) host.front();

        // the played voice hides its red dot, and the server holds its status for lisi
        assertTrue(host.runUntil(() -> ChatTest.shows(chat, "7\""), 15));
        // The dot is shown before playback and must disappear after the tap.
        assertTrue(ChatTest.bubble(host, "7\"").findViewById(R.id.image_unclick).isShown());
        ChatTest.tapBubble(host, "7\"");
        assertTrue(host.runUntil(() -> !ChatTest.bubble(host, "7\"").findViewById(R.id.image_unclick).isShown(), 10));
        // The status record must name the voice's message ID and carry a Status JSON whose S field
        // is 1.
        assertTrue(host.runUntil(() -> {
            synchronized (state) {
                return state.statuses.stream().anyMatch(s -> s.getLongValue("MID") == voiceId
                        && JSON.parseObject(s.getString("Status")).getIntValue("S") == 1);
            }
        }, 10));

        // the file downloaded on the file screen reads 已下载 back in the chat
        assertTrue(host.runUntil(() -> ChatTest.shows(chat, file), 10));
        assertTrue(ChatTest.find(ChatTest.bubble(host, file), "未下载") != null);
        ChatTest.tapBubble(host, file);
        assertTrue(host.runUntilFront(FileActivity.class, 10));
        host.front().findViewById(R.id.button_open_file).performClick();
        // The download has finished once the latest toast reads 文件下载成功.
        assertTrue(host.runUntil(() -> "文件下载成功".equals(ShadowToast.getTextOfLatestToast()), 15));
        host.front().findViewById(R.id.button_back).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.find(ChatTest.bubble(host, file), "已下载") != null, 5));

        // the video is fetched and played from its local file
        android.view.ViewGroup frame = (android.view.ViewGroup) ChatTest.bubbleOfType(host, chat, Message2.MessageType.VIDEO);
        frame.getChildAt(frame.getChildCount() - 1).performClick(); // the thumbnail
        assertTrue(host.runUntilFront(VideoPlayerActivity.class, 15));
        String played = host.front().getIntent().getStringExtra("videoPath");
        // The player is given the cache's video file for the key, and that file holds the bytes
        // the server stored.
        assertEquals(FileCache.getInstance().getVideoFile(videoKey).getPath(), played);
        assertArrayEquals(video, Files.readAllBytes(new File(played).toPath()));
        host.close();
    }
}
