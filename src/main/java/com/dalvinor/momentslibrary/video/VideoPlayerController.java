package com.dalvinor.momentslibrary.video;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Plays a moment's video muted and looping on a list cell's TextureView, over its thumbnail. The
 * FrameFilter listener is asked whether the cell may play (isEnabled), hears release() (after a
 * progress of 1) once the file is on disk and opened, and reset() when it cannot be played.
 */
public final class VideoPlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    final Context context;
    public FrameFilter listener;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private ImageView thumbnailView;
    private String videoPath;
    private boolean ready;
    private Surface surface;
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (mediaPlayer != null && surface == null && textureView != null && textureView.getSurfaceTexture() == texture) {
                attachSurface(texture);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    public VideoPlayerController(Context context) {
        this.context = context;
    }

    /**
     * True once the file of the last prepare() is on disk and opened.
     */
    public final boolean isReady() {
        return ready && videoPath != null && new File(videoPath).isFile();
    }

    /**
     * Binds the views and opens the file when it is there; a missing file leaves the player not
     * ready until prepare() is called again after its download. cacheDir holds decoding scratch
     * files, which this player needs none of.
     */
    public final void prepare(TextureView textureView, ImageView thumbnailView, String videoPath, String thumbPath, String cacheDir) {
        stop();
        this.textureView = textureView;
        this.thumbnailView = thumbnailView;
        this.videoPath = videoPath;
        this.ready = false;
        if (thumbnailView.getDrawable() == null && new File(thumbPath).isFile()) {
            thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbPath));
        }
        if (!new File(videoPath).isFile()) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            if (texture != null) {
                attachSurface(texture);
            } else {
                textureView.setSurfaceTextureListener(surfaceListener);
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.prepareAsync();
            // The file is complete on disk, so the full-screen player can open it at once.
            ready = true;
            if (listener != null) {
                listener.setProgress(1f);
                listener.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            release();
            if (listener != null) {
                listener.reset();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (listener == null || listener.isEnabled()) {
            mp.start();
            textureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        if (listener != null) {
            listener.reset();
        }
        return true;
    }

    /**
     * Stops inline playback and shows the thumbnail again; the file stays ready to open.
     */
    public final void stop() {
        release();
        if (textureView != null) {
            textureView.setVisibility(View.INVISIBLE);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void attachSurface(SurfaceTexture texture) {
        surface = new Surface(texture);
        mediaPlayer.setSurface(surface);
    }
}
