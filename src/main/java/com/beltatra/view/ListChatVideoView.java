/*
 * Shows a short video message as a 120x160dp thumbnail with a centred play mark, and handles taps
 * on it. setMessage stores the message and loads the thumbnail from a local file or from the
 * upload server. onClick first asks the optional interceptor. It then plays the local file, or
 * downloads it and plays it once the download succeeds. Taps do nothing until setMessage has run,
 * because onClick returns while no message is stored.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltatra.api.LoginInformation;
import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.ImageDownloader;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;

import java.io.File;

import vos.hs.R;

/**
 * Short video content: the thumbnail with a play mark. A tap plays the local copy, fetching the
 * uploaded file first, unless the row's interceptor claims it.
 */
public class ListChatVideoView extends FrameLayout implements View.OnClickListener {

    /**
     * Returning true consumes the tap, so neither playback nor a download starts.
     */
    public interface VideoPlayInterceptor {
        boolean intercept();
    }

    private final ImageView thumbImage;
    private VideoPlayInterceptor interceptor;
    private Message2 message;
    private boolean autoPlay = true;

    public ListChatVideoView(Context context) {
        super(context);
        thumbImage = new ImageView(context);
        thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbImage.setBackgroundColor(0xff000000);
        addView(thumbImage, new LayoutParams(DisplayUtils.dpToPx(context, 120), DisplayUtils.dpToPx(context, 160)));
        ImageView playImage = new ImageView(context);
        playImage.setImageResource(R.drawable.chat_video_play);
        addView(playImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    public void setOnVideoEvent(VideoPlayInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setMessage(Message2 message, boolean async) {
        this.message = message;
        Message2.VideoInfo info = message.getVideoInfo();
        File thumb = info.getThumbFile();
        // The local thumbnail is decoded only when it exists and the caller asked for synchronous
        // binding. Otherwise the small image is fetched by its name from the upload URL, so async
        // callers always take the downloader path, even when the file is on disk.
        if (thumb.exists() && !async) {
            thumbImage.setImageBitmap(BitmapFactory.decodeFile(thumb.getPath()));
        } else {
            ImageDownloader.getInstance().displayImage(
                    LoginInformation.getInstance().buildPhotoUploadUrl(info.getSmallName()),
                    info.getSmallName(), thumbImage);
        }
    }

    @Override
    public void onClick(View v) {
        // With no bound message, or an interceptor that claims the tap, nothing happens.
        if (message == null || (interceptor != null && interceptor.intercept())) {
            return;
        }
        final File video = message.getVideoInfo().getFile();
        if (video.exists()) {
            VideoPlayerActivity.launch(getContext(), video.getPath());
            return;
        }
        // Both the download URL and the download key come from the video's md5. The file is
        // written to the same local path checked above, so a later tap finds it and plays without
        // downloading again.
        final String url = LoginInformation.getInstance().buildPhotoUploadUrl(message.getVideoInfo().md5);
        DownloadManager.getInstance().download(message.getVideoInfo().md5, video.getPath(), DownloadManager.DownloadType.FILE,
                new DownloadManager.DownloadCallback() {
                    @Override
                    public String getUrl() {
                        return url;
                    }

                    @Override
                    public void onSuccess() {
                        VideoPlayerActivity.launch(getContext(), video.getPath());
                    }
                });
    }
}
