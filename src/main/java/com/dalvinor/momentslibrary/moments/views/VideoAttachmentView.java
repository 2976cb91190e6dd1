/*
 * Shows a video attachment as a clickable tile made of a thumbnail, a TextureView preview driven
 * by VideoPlayerController, and round progress bars for download and decoding. setVideo binds an
 * attachment: it loads the thumbnail, paints it onto the texture and prepares the controller
 * through bindVideo. A click opens VideoPlayerActivity on the cached file when the controller is
 * ready. Otherwise it records pendingPlay and, if the file is not cached, downloads it through
 * CacheContextHolder with a VideoDownloadListener. That listener rebinds on completion, and the
 * controller's FrameFilter callbacks update progress and open the player on release when a play is
 * pending.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.ImageDownloader;
import com.dalvinor.momentslibrary.utils.CacheContextHolder;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.views.RoundProgressBar;
import com.dalvinor.momentslibrary.video.FrameFilter;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;
import com.dalvinor.momentslibrary.video.VideoPlayerController;

public class VideoAttachmentView extends RelativeLayout implements
TextureView.SurfaceTextureListener
{
	VideoAttachment momentVideo;
	/**
	 * Created once in setVideo and reused across attachments.
	 */
	VideoPlayerController videoPlayer;
	FrameLayout progressLayout;
	RoundProgressBar downloadProgressBar;

	/**
	 * URL of the thumbnail being shown, compared in setVideo to skip reloading the same image.
	 */
	private String currentUrl;

	public String getCurrentUrl()
	{
		// Lazily replaced by an empty string so callers can use equals without a null check.
		if(currentUrl == null) currentUrl = "";
		return currentUrl;
	}
	public void setCurrentUrl(String currentUrl)
	{
		this.currentUrl = currentUrl;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2)
	{
		Logger2.logDebug(getClass().getName(), "onSurfaceTextureAvailable");
		surfaceReady = true;
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2)
	{
		Logger2.logDebug(getClass().getName(), "onSurfaceTextureSizeChanged");
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0)
	{
		Logger2.logDebug(getClass().getName(), "onSurfaceTextureDestroyed");
		surfaceReady = false;
		hasFrame = false;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture arg0)
	{
		// Set on each frame, and cleared when the surface is destroyed or isEnabled refuses
		// playback.
		hasFrame = true;
	}

	private boolean surfaceReady;
	private boolean hasFrame;

	private ImageView thumbnailView;
	private TextureView textureView;
	private RoundProgressBar borderProgressBar;

	public VideoAttachmentView(Context context)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_moments_attachment_video, this, true);

		thumbnailView = (ImageView) findViewById(R.id.image_view_video);

		textureView = (TextureView) findViewById(R.id.texture_view_video);
		textureView.setSurfaceTextureListener(VideoAttachmentView.this);

		borderProgressBar = (RoundProgressBar) findViewById(R.id.progress_border);
		downloadProgressBar = (RoundProgressBar) findViewById(R.id.progress_downloading);

		borderProgressBar.setTextIsDisplayable(false);
		downloadProgressBar.setTextIsDisplayable(false);

		borderProgressBar.setCircleColor(Color.WHITE);
		downloadProgressBar.setCircleProgressColor(Color.WHITE);
		// A colour value of 0 is fully transparent.
		downloadProgressBar.setCircleColor(0);

		borderProgressBar.setProgress(0);
		// The border bar keeps a 0 to 100 scale, while the download bar's maximum is reset for
		// each phase.
		borderProgressBar.setMax(100);
		borderProgressBar.setRoundWidth(DisplayUtils.dpToPx(getContext(), 1));

		downloadProgressBar.setProgress(0);
		downloadProgressBar.setRoundWidth(DisplayUtils.dpToPx(getContext(), 3));

		progressLayout = (FrameLayout) findViewById(R.id.frameLayout);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Ready means the controller has prepared the cached file, so the full-screen
				// player can open it directly.
				if(videoPlayer != null && videoPlayer.isReady())	
				{
					VideoPlayerActivity.launch(
							VideoAttachmentView.this.getContext(), momentVideo.getCacheFile().getAbsolutePath());
				}
				else
				{
					// Remembered so that release opens the player once the controller finishes.
					pendingPlay = true;
					if(!momentVideo.getCacheFile().exists())
					{
						progressLayout.setVisibility(VISIBLE);
						VideoAttachment video = momentVideo;
						Logger2.logDebug(VideoAttachmentView.this.getClass().getName(),
								"download video file = " + video.filePath);

						CacheContextHolder downloader = CacheContextHolder.getInstance();
						String filePath = video.filePath;
						String key = video.getKey();
						CacheContextHolder.DownloadType type = CacheContextHolder.DownloadType.VIDEO;
						CacheContextHolder.DownloadCallback callback = new VideoDownloadListener(VideoAttachmentView.this, video);
						// If the file is already cached, the callback completes at once without a
						// download task.
						if(CacheContextHolder.isCached(key, type))
						{
							callback.onCompleted();
						}
						else
						{
							// join a running download of the same file, or start a new one
							String taskKey = filePath + key;
							if(downloader.tasks.containsKey(taskKey))
							{
								CacheContextHolder.DownloadTask.getCallbacks(downloader.tasks.get(taskKey)).add(callback);
							}
							else
							{
								// The task is registered in tasks before it starts, so a click
								// arriving meanwhile joins it instead of starting a second
								// download of the same file.
								CacheContextHolder.DownloadTask task = downloader.new DownloadTask((byte) 0);
								CacheContextHolder.DownloadTask.setTaskKey(task, taskKey);
								CacheContextHolder.DownloadTask.setFilePath(task, filePath);
								CacheContextHolder.DownloadTask.setFileKey(task, key);
								CacheContextHolder.DownloadTask.setType(task, type);
								CacheContextHolder.DownloadTask.getCallbacks(task).add(callback);
								downloader.tasks.put(taskKey, task);
								task.start();
							}
						}
					}
					else
					{
						// The file is present but the controller is not ready, so the controller
						// is stopped and pendingPlay stays set.
						stopPlayer();
					}
				}
			}
		});
	}

	public void setVideo(VideoAttachment video)
	{
		// Rebinding the same attachment instance does nothing, so repeated binds from a list cost
		// nothing.
		if(this.momentVideo != video)
		{
			this.momentVideo = video;

			if(video.getThumbnail() != null && video.getThumbnail().length() > 0)
			{
				String url = ApiHelper.getInstance().getImageUrl(video.getThumbnail());
				// Skips reloading when the view already shows this URL.
				if(!getCurrentUrl().equals(url))
				{
					setCurrentUrl(url);

					ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
					ImageDownloader.getInstance().displayImage(url, HashUtils.hash(video.getThumbnail()), thumbnailView, true);
				}
			}
			else
			{
				// With no thumbnail, any load still targeting this view is cancelled so an older
				// image cannot arrive later, and the image is cleared.
				ImageDownloader.cancelDownload(thumbnailView);

				thumbnailView.setImageResource(android.R.color.transparent);
				setCurrentUrl("");
			}
			textureView.setVisibility(INVISIBLE);

			Bitmap bitmap = null;
			Drawable drawable = thumbnailView.getDrawable();
			if(drawable != null && (drawable instanceof BitmapDrawable))
			{
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			}
			if(bitmap != null)
			{
				// lockCanvas returns null while the surface is unavailable, and then nothing is
				// drawn; otherwise the thumbnail is stretched to the texture's size.
				Canvas canvas = textureView.lockCanvas();
				if(canvas != null)
				{
					canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
							new Rect(0, 0, textureView.getWidth(), textureView.getHeight()), null);
					textureView.unlockCanvasAndPost(canvas);
				}
			}
			else
			{
				Paint paint = new Paint();
				// The CLEAR transfer mode wipes the texture to transparent when there is no bitmap
				// thumbnail.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				Canvas canvas = textureView.lockCanvas();
				if(canvas != null)
				{
					canvas.drawPaint(paint);
					textureView.unlockCanvasAndPost(canvas);
				}
			}

			if(videoPlayer == null) videoPlayer = new VideoPlayerController(getContext());

			bindVideo(video);

			// For an uncached file, progress starts empty on a 0 to 100 scale.
			if(!video.getCacheFile().exists())
			{
				downloadProgressBar.setMax(100);
				downloadProgressBar.setProgress(0);
			}

			if(videoPlayer != null && videoPlayer.isReady())
			{
				stopPlayer();
			}
		}
	}

	public final void bindVideo(VideoAttachment video)
	{
		videoPlayer.prepare(textureView, 
				thumbnailView, video.getCacheFile().getAbsolutePath(), 
				video.getThumbnailCacheFile().getAbsolutePath(),
				FileCache.getInstance().context.getCacheDir().getPath() + "/Videos");

		videoPlayer.listener = playerListener;
		// The overlay stays visible until the controller reports ready.
		progressLayout.setVisibility(videoPlayer.isReady() ? INVISIBLE : VISIBLE);
	}

	/**
	 * Set when the download completes; from then on decoding progress fills the second half of a
	 * 200 scale.
	 */
	boolean downloadPhase;
	boolean pendingPlay = false;

	private FrameFilter playerListener = new FrameFilter()
	{
		@Override
		public Bitmap applyFilter(Bitmap bmp)
		{
			return bmp;
		}
		@Override
		public boolean isEnabled()
		{
			// With no list hook set, playback is always allowed.
			boolean status = listItemEvent == null ? true : listItemEvent.canPlay();
			if(!status && hasFrame)
			{
				hasFrame = false;
			}
			return status;
		}
		@Override
		public void reset()
		{
			pendingPlay = false;
			stopPlayer();
			downloadProgressBar.setMax(100);
			downloadProgressBar.setProgress(0);
			progressLayout.setVisibility(INVISIBLE);
		}
		@Override
		public void release()
		{
			downloadProgressBar.setMax(100);
			downloadProgressBar.setProgress(0);
			progressLayout.setVisibility(VISIBLE);
			// A play requested by a click before the controller was ready is honoured here, then
			// cleared.
			if(pendingPlay)
			{
				VideoPlayerActivity.launch(VideoAttachmentView.this.getContext(), momentVideo.getCacheFile().getAbsolutePath());
			}
			pendingPlay = false;
		}
		@Override
		public void setProgress(float percent)
		{
			// Example: percent 0.3 gives 30, which shows as 130 of 200 in the decoding phase and
			// 30 of 100 otherwise.
			int progress = (int)(percent * 100);
			Logger2.logDebug(getClass().getName(), "onDecoding percent = " + percent + ", progress = " + progress);
			if(downloadPhase)
			{
				downloadProgressBar.setMax(200);
				downloadProgressBar.setProgress(100 + progress);
			}
			else
			{
				downloadProgressBar.setMax(100);
				downloadProgressBar.setProgress(progress);
			}
		}
	};

	final void stopPlayer()
	{
		if(videoPlayer != null) videoPlayer.stop();
	}

	public ListItemEvent getOnListItemEvent(){ return listItemEvent; }
	public void setOnListItemEvent(ListItemEvent listener)
	{
		listItemEvent = listener;
	}
	private ListItemEvent listItemEvent;
}
