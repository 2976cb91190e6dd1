/*
 * Shows remote or local images in ImageViews through one shared instance that checks a memory
 * cache (a small strong map that spills into a soft-reference map), then the disk cache in
 * FileCache, and only then downloads on a pool of three threads. displayImage reads the view's
 * target size and shape through ViewParams, asks processBitmap for a resized copy, and otherwise
 * queues a DownloadTask in the static tasks list. Tasks find their view through a weak reference,
 * so a view reused for another cache key cancels its old task. Results are posted through handler,
 * so list removal, temp-file renaming, callbacks and setImageBitmap run on that handler's looper
 * thread. The context field must be set before ViewParams.resolve or a failed-download broadcast
 * runs.
 */
package com.beltatra.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltatra.utils.views.BaseCircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageDownloader {
	private static final String LOG_TAG = "ImageDownloader";

	private static ImageDownloader instance = new ImageDownloader();

	public static ImageDownloader getInstance() {
		return instance;
	}

	private ImageDownloader() {
	}

	/**
	 * 加载图片
	 * 
	 * @param url 图片下载地址
	 * @param longUrl 缓存地址 为空时使用url
	 * @param imageView
	 * @return 图片或其原始图片已在缓存中时返回true
	 */
	public boolean displayImage(String url, String longUrl, ImageView imageView) {
		return displayImage(url, longUrl, imageView, false);
	}

	public boolean displayImage(String url, String longUrl,
			ImageView imageView, boolean isFitXY) {
		return displayImage(url, longUrl, imageView, isFitXY, null);
	}

	public boolean displayImage(String url, String longUrl,
			ImageView imageView, boolean isFitXY, LoadCallback cb) {
		boolean success = true;

		// Detaches any task still aimed at this view first, so a late result from an earlier
		// request cannot overwrite this one; that task's callback gets (false, null).
		cancelDownload(imageView);
		String cacheUrl = (longUrl != null && longUrl.length() > 0) ? longUrl
				: url;
		// isFitXY is passed as noDiskCache, so with true only the memory caches are read here;
		// with false the resized and then the original disk files are also read, on the calling
		// thread.
		Bitmap bitmap = processBitmap(cacheUrl, (new ViewParams(imageView))
				.resolve(), null, isFitXY);
		if (bitmap == null) {
			// Returns true even though nothing is shown yet when the original file exists on disk
			// but no resized copy is in memory.
			if (isFitXY && FileCache.getInstance().hasImage(cacheUrl)) {
				// 原始图片存在 转换后的图片不存在 显示透明背景，待下载并转码后显示
				if (imageView != null) {
					imageView.setImageResource(android.R.color.transparent);
				}
				success = true;
			} else {
				success = false;
			}

			if (url == null) {
				// url为空
				imageView.setImageResource(android.R.color.transparent);
				return success;
			}

			DownloadTask nTask = null;

			for (DownloadTask task : tasks) {
				if (task.cacheKey.equals(longUrl)) {
					nTask = task;
					break;
				}
			}
			// 任务存在
			if (nTask != null && !nTask.cancelled && null == nTask.targetRef) {
				nTask.targetRef = new WeakReference<>(imageView);
				nTask.viewParams = new ViewParams(imageView).resolve();
				if (null == nTask.callback) {
					nTask.callback = cb;
				}
			}
			else {
				// Start download
				if (cancelDownloadIfUrlChanged(longUrl, imageView)) {
					// CORRECT shows a black placeholder and does not attach cb;
					// NO_DOWNLOADED_DRAWABLE, the default, keeps the current drawable and attaches
					// cb; NO_ASYNC_TASK downloads on the calling thread and writes the result to
					// disk only.
					switch (loadMode) {
					case CORRECT: {
						DownloadTask task = new DownloadTask(imageView, url,
								longUrl, isFitXY);
						imageView.setImageDrawable(new PlaceholderDrawable(task));
						tasks.add(task);
						executor.execute(task);
					}
						break;
					case NO_DOWNLOADED_DRAWABLE: {
						DownloadTask task = new DownloadTask(imageView, url,
								longUrl, isFitXY);
						task.callback = cb;
						tasks.add(task);
						executor.execute(task);
					}
						break;
					case NO_ASYNC_TASK:
						Bitmap bmp = downloadBitmap(url, longUrl);
						addBitmapToCache(url, bmp, false, true, false,false);
						imageView.setImageBitmap(bmp);
						break;
					default:
						break;
					}
				} else {
					// imageView中的url未改变
					if (cb != null)
						cb.onLoadComplete(false, null);
				}
			}
		} else {
			// On a cache hit, a pending task for a different key is still cancelled so it cannot
			// replace this bitmap when it finishes.
			cancelDownloadIfUrlChanged(longUrl, imageView);
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}

			if (cb != null) {
				cb.onLoadComplete(true, bitmap);
			}
		}

		return success;
	}

	/**
	 * 图片下载回调接口
	 */
	public interface LoadCallback {
		/**
		 * Receives true with the bitmap when a non-null result was delivered or found in cache,
		 * and false with null on cancellation or failure.
		 */
		public void onLoadComplete(boolean isDownloaded, Bitmap bitmap);

		/**
		 * Called on a pool thread before the network; a non-null bitmap with nonzero size skips
		 * the download.
		 */
		public Bitmap getFallbackBitmap(String url);
	}

	/**
	 * 图片加载模式 不同模式效果不同
	 */
	public enum LoadMode {
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT,
	}

	/**
	 * Used for display density in ViewParams.resolve and for the failure broadcast; must be
	 * non-null before either runs.
	 */
	public Context context;

	private LoadMode loadMode = LoadMode.NO_DOWNLOADED_DRAWABLE;

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class, so that
	 * thread receives every posted result.
	 */
	private Handler handler = new Handler();

	/**
	 * Shared by all callers; added to in displayImage and removed from on cancellation and in
	 * deliverResult.
	 */
	private static ArrayList<DownloadTask> tasks = new ArrayList<>();

	// ExecutorService for performing tasks asynchronously.
	ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Example: a view whose task loads key "a" and a new request for "b" cancels that task and
	 * returns true; a new request for "a" returns false and the task keeps running. No task also
	 * returns true.
	 */
	private static boolean cancelDownloadIfUrlChanged(String url, ImageView imageView) {
		DownloadTask task = getTaskForView(imageView);
		if (task != null) {
			String oldUrl = task.cacheKey;
			if (oldUrl == null || !oldUrl.equals(url)) {
				tasks.remove(task);
				if (task.callback != null)
					task.callback.onLoadComplete(false, null);
				task.callback = null;
				task.cancelled = true;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clearing targetRef keeps a running task from drawing into the view, and cancelled makes a
	 * not-yet-started task exit at the top of run. Always returns true.
	 */
	public static boolean cancelDownload(ImageView imageView) {
		DownloadTask task = getTaskForView(imageView);
		// 是task停止 并置空imageview
		if (task != null) {
			tasks.remove(task);
			if (task.callback != null)
				task.callback.onLoadComplete(false, null);
			task.targetRef = null;
			task.callback = null;
			task.cancelled = true;
		}
		return true;
	}

	/**
	 * Compares the referenced view by identity, scanning the whole list; returns null for a null
	 * view.
	 */
	private static DownloadTask getTaskForView(ImageView imageView) {
		if (imageView != null) {
			for (DownloadTask task : tasks) {
				if (task.targetRef != null && task.targetRef.get() == imageView) {
					return task;
				}
			}
		}
		return null;
	}

	private Bitmap downloadBitmap(String url, String longUrl) {
		Bitmap bitmap = null;

		if (url.startsWith("file://")) {
			// 本地文件 直接解码
			bitmap = BitmapFactory.decodeFile(url.substring(7));
		} else {
			try {
				HttpClient client = new DefaultHttpClient();
				// Redirects are followed so a 3xx answer is not treated as a failure status.
				HttpClientParams.setRedirecting(client.getParams(), true);
				HttpGet request = new HttpGet(url);
				try {
					HttpResponse response = client.execute(request);
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						Log.w(LOG_TAG, "Error " + statusCode
								+ " while retrieving bitmap from " + url);
						// The broadcast carries the HTTP status as an int extra under
						// DOWNLOAD_IMAGE_FAIL_CODE.
						Intent failIntent = new Intent(DOWNLOAD_IMAGE_FAIL);
						Bundle bundle = new Bundle();
						bundle.putInt(DOWNLOAD_IMAGE_FAIL_CODE, statusCode);
						failIntent.putExtras(bundle);
						context.sendBroadcast(failIntent);
						return null;
					}

					final Header[] contentTypes = response
							.getHeaders("Content-Type");

					// Only the first Content-Type header is checked; a type containing "xml",
					// "html" or "text" is taken as an error page and skipped.
					if (contentTypes.length > 0) {
						String type = contentTypes[0].getValue().toLowerCase();
						if (type.contains("xml") || type.contains("html")
								|| type.contains("text")) {
							return null;
						}
					}

					final HttpEntity entity = response.getEntity();

					if (entity != null) {

						InputStream inputStream = null;
						Bitmap loaded;
						try {

							inputStream = entity.getContent();

							// 暂存图片
							FileCache cacher = FileCache.getInstance();
							File resultFile = new File(
									cacher.getImagePath(longUrl, false));

							// 写入缓存文件
							try {
								// Write failures are only logged. loadImage below then decides
								// whether anything usable was saved.
								// Written beside the file and renamed, so that a reader never
								// decodes half an image.
								File partFile = new File(resultFile.getPath() + ".part");
								partFile.createNewFile();
								FileCache.copyStreamOrThrow(inputStream,
										new FileOutputStream(partFile), null);
								partFile.renameTo(resultFile);
							} catch (FileNotFoundException e) {
								Logger2.logWarning("FileCache",
										"saveImageInputStream FileNotFoundException");
							} catch (IOException e) {
								Logger2.logWarning("FileCache", e.toString() + " "
										+ resultFile.getAbsolutePath());
							}

							// The result comes from re-reading the cache file rather than from the
							// stream, so it reflects whatever was actually saved under longUrl.
							loaded = FileCache.getInstance().loadImage(longUrl,
									false);

						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							// Consuming the entity releases the connection even when decoding
							// failed.
							entity.consumeContent();
						}
						bitmap = loaded;
					}
				} catch (IOException e) {
					request.abort();
					Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url,
							e);
				} catch (IllegalStateException e) {
					request.abort();
					Log.w(LOG_TAG, "Incorrect URL: " + url);
				} catch (Exception e) {
					request.abort();
					Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
				} finally {
					if ((client instanceof AndroidHttpClient)) {
						((AndroidHttpClient) client).close();
					} else {
						// The client is created per call, so its connection manager is shut down
						// after every download.
						client.getConnectionManager().shutdown();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Black color drawable shown in CORRECT mode while a task runs; it holds its task only weakly.
	 */
	static final class PlaceholderDrawable extends ColorDrawable {
		private final WeakReference<DownloadTask> taskRef;

		public PlaceholderDrawable(DownloadTask task) {
			super(Color.BLACK);
			this.taskRef = new WeakReference<>(task);
		}
	}

	// 下载任务 保存缓存键longUrl、原始url和图片处理参数viewParams
	final class DownloadTask implements Runnable {
		private String url;
		/**
		 * downloaded and tempSuffix tell deliverResult whether to rename the temporary download
		 * file to the real key or delete it.
		 */
		boolean downloaded = false;
		String tempSuffix = null;
		String cacheKey;

		boolean cancelled = false;

		WeakReference<ImageView> targetRef;
		/**
		 * Holds the isFitXY flag from displayImage; when true, the resized disk copy is tried
		 * before anything else.
		 */
		private Boolean useCache;
		private ViewParams viewParams;
		LoadCallback callback;

		public DownloadTask(ImageView imageView, String imgUrl, String longUrl,
				boolean cache) {
			this.url = imgUrl;
			cacheKey = (longUrl != null && longUrl.length() > 0) ? longUrl
					: imgUrl;
			useCache = cache;

			if (null != imageView) {
				this.targetRef = new WeakReference<>(imageView);
				this.viewParams = (new ViewParams(imageView)).resolve();
			} else {
				this.targetRef = null;
				this.viewParams = null;
			}
		}

		@Override
		public void run() {
			// A task cancelled before it started still goes through deliverResult for cleanup, and
			// nothing is drawn.
			if (this.cancelled) {
				deliverResult(null);
				return;
			}


			Bitmap bitmap = null;
			if (this.useCache) {
				// 先取转码后的图片 然后取原始图片再转码
				if (viewParams != null && viewParams.measure > 0) {
					String resizeCache = buildCacheKey(cacheKey,
							viewParams.measure, viewParams.height,
							viewParams.isCircle, viewParams.scaleType,viewParams.cornerRadius);
					bitmap = FileCache.getInstance().loadImage(resizeCache, true);
					if (null != bitmap) {
                        addBitmapToCache(resizeCache, bitmap, true,
                                false, true,true);
						deliverResult(bitmap);
						return;
					}
				}else{
					bitmap = FileCache.getInstance().loadImage(cacheKey, false);
				}
			}
			if (bitmap == null || bitmap.getHeight() == 0
					|| bitmap.getWidth() == 0) {
				// 读取原始图片
				bitmap = FileCache.getInstance().loadImage(cacheKey, false);
			}
			if (bitmap == null || bitmap.getHeight() == 0
					|| bitmap.getWidth() == 0) {
				// The download is saved under cacheKey plus a random suffix, so a cancelled or
				// failed download never leaves a file under the real key; deliverResult renames or
				// deletes it.
				tempSuffix = Md5.hash(UUID.randomUUID().toString());

				// 尝试获取替代的图片
				if (callback != null) {
					bitmap = callback.getFallbackBitmap(url);
				}
				if (bitmap == null || bitmap.getHeight() == 0
						|| bitmap.getWidth() == 0) {
					bitmap = downloadBitmap(url, cacheKey + tempSuffix);
				}

				// Also true when the fallback bitmap was used; no temp file then exists, so
				// deliverResult renames nothing.
				downloaded = bitmap != null;
				Logger2.logInfo("ImageDownloader", "downloadBitmap " + url);
			}
		   
			if (bitmap!=null && viewParams != null) {
				// Returns an existing resized copy if cached, else resizes this bitmap and stores
				// the copy; with a zero size the bitmap is returned unchanged.
				bitmap = processBitmap(cacheKey, viewParams, bitmap, false);
			}
			deliverResult(bitmap);
		}

		private void deliverResult(final Bitmap result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing here, on the handler thread, keeps all list changes off the pool
					// threads for finished tasks.
					tasks.remove(DownloadTask.this);

					// 处理下载的临时缓存文件
					if (tempSuffix != null) {
						File file = new File(FileCache.getInstance().getImagePath(
								cacheKey + tempSuffix, false));
						if (file.exists()) {
							if (downloaded) {
								// 修改缓存文件名为真实的名称
								File newFile = new File(FileCache.getInstance()
										.getImagePath(cacheKey, false));
								// Renaming to the real key lets later loadImage(cacheKey, false)
								// calls find the original.
								file.renameTo(newFile);
							} else {
								// 取消下载的缓存文件删除
								file.delete();
							}
						}
					}

					// Cancellation paths clear callback, so a cancelled task's callback was
					// already told at cancel time and is not called twice.
					if (callback != null)
						callback.onLoadComplete(result != null, result);
					if (cancelled || result == null || result.getHeight() == 0
							|| result.getWidth() == 0) {
						return; // 不显示任何图片
					}

					if (targetRef != null) {
						final ImageView imageView = targetRef.get();

						if (imageView != null) {
							imageView.setImageBitmap(result);
						}
					}
				}
			});
		}
	}

	/**
	 * Only the memory caches are cleared on a mode change; disk files stay.
	 */
	public void setLoadMode(LoadMode mode) {
		// 若改变mode 则清除内存缓存

		if (loadMode != mode) {
			loadMode = mode;
			clearCaches();
		}
	}

	private static final int HARD_CACHE_CAPACITY = 20;
	private static final int DELAY_BEFORE_PURGE = 10 * 1000;

	public static final String DOWNLOAD_IMAGE_FAIL="com.beltatra.utils.DOWNLOAD_IMAGE_FAIL";
	public static final String DOWNLOAD_IMAGE_FAIL_CODE="FAIL_CODE";

	/**
	 * Access-ordered (third argument true) map of at most 20 entries; inserting the 21st moves the
	 * least recently used entry into softBitmapCache instead of dropping it.
	 */
	private final HashMap<String, Bitmap> hardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				softBitmapCache.put(eldest.getKey(), new SoftReference<>(
						eldest.getValue()));
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Static, so it is shared across the instance; its bitmaps may be reclaimed by the garbage
	 * collector, after which lookups remove the stale entry.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<>(
			HARD_CACHE_CAPACITY / 2);

	private final Handler purgeHandler = new Handler();

	private final Runnable purgeRunnable = new Runnable() {
		@Override
		public void run() {
			clearCaches();
		}
	};

	/**
	 * With a zero width or height the url is returned unchanged, so size-less lookups hit the
	 * original. Example: ("a.jpg", 100, 80, false, FIT_XY, 0) formats "a.jpg_100_80_false_0"
	 * before hashing; other scale types also add their ordinal.
	 */
	private static String buildCacheKey(String url, int width, int height,
			boolean isCircle, ImageView.ScaleType type,int corner) {
		String key = url;

		if (width != 0 && height != 0) {
			if (type == ImageView.ScaleType.FIT_XY) {
				key = String
						.format("%s_%d_%d_%b_%d", key, width, height, isCircle, corner);
				key = Md5.hash(key);
			} else {
				key = String.format("%s_%d_%d_%b_%d_%d", key, width, height,
						isCircle, type.ordinal(),corner);
				key = Md5.hash(key);
			}
		}

		return key;
	}

	/**
	 * memOnly puts the bitmap into the strong memory cache and useCache writes it to disk; both
	 * can apply, and a null bitmap is ignored.
	 */
	public void addBitmapToCache(String url, Bitmap bitmap, boolean memOnly,
			boolean useCache, boolean hasReplaceImage,
			boolean isNoOriginalImage) {
		if (bitmap != null) {

			if (memOnly) {
				// Add to hard rep(第一级) cache
				synchronized (hardBitmapCache) {
					hardBitmapCache.put(url, bitmap);
					Logger2.logInfo("addBitmapToCache", url);
				}
			}

			if (useCache) {
				FileCache.getInstance().saveBitmap(bitmap, url,
						hasReplaceImage, isNoOriginalImage);
			}
		}
	}

	public Bitmap processBitmap(String url, ViewParams viewParams,
			Bitmap bitmap, boolean noDiskCache) {
		int width = viewParams.measure;
		int height = viewParams.height;
		boolean isCircle = viewParams.isCircle;
		int corner = viewParams.cornerRadius;

		// 先取转码后的图片 缓存键由原始地址、宽高等参数生成
		String resizeCache = buildCacheKey(url, width, height, isCircle,
				viewParams.scaleType,corner);
		// memOnly false here means a resized copy found on disk is also promoted to the strong
		// memory cache.
		Bitmap temp = getBitmapFromCache(resizeCache, false, noDiskCache, true);
		if (temp != null) {
			return temp;
		}
		// 没有原始图片且不读硬盘缓存时 直接返回
		if (bitmap == null && noDiskCache) {
			return null;
		}

		if (bitmap == null) {
			// The original found on disk is not promoted to memory, only the resized copy made
			// from it is cached.
			bitmap = getBitmapFromCache(url, true, noDiskCache, false);
		}
		if (bitmap != null) {
			if (width > 0 && height > 0) {
				Bitmap newBitmap = null;
				if (viewParams.scaleType == ImageView.ScaleType.FIT_XY) {
					int newWidth = bitmap.getWidth();
					int newHeight = bitmap.getHeight();

					Matrix matrix = new Matrix();
					// Each axis is scaled independently to exactly width by height, e.g. 400x300
					// into 200x200 scales by 0.5 and about 0.667.
					matrix.postScale(((float) width) / newWidth, ((float) height)
							/ newHeight);
					newBitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth,
							newHeight, matrix, true);

				} else {
					newBitmap = BitmapUtils.resize(bitmap, width, height);
				}

				// 圆角头像
				if (isCircle) {
					newBitmap = BitmapUtils.round(newBitmap, newBitmap.getWidth(),
							newBitmap.getHeight(), corner);
				}
				// The resized copy goes into the strong memory cache and to disk under its
				// size-specific key.
				addBitmapToCache(resizeCache, newBitmap, true, true, true, true);

				bitmap = newBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Looks in the strong map, then the soft map, then disk; the soft map is read even after a
	 * strong hit, and a soft hit is the one returned.
	 */
	private Bitmap getBitmapFromCache(String cacheKey, boolean memOnly,
			boolean noDiskCache, boolean cropImage) {
		Bitmap bitmap = null;

		// 第一级缓存
		synchronized (hardBitmapCache) {
			bitmap = hardBitmapCache.get(cacheKey);
			if (bitmap != null) {
				// Bitmap found in hard cache
				// Move element to first position, so that it is removed last
				hardBitmapCache.remove(cacheKey);
				hardBitmapCache.put(cacheKey, bitmap);
				Logger2.logInfo("getBitmapFrom HardBitmapCache", cacheKey);
			}
		}

		// 第二级缓存
		SoftReference<Bitmap> bitmapReference = softBitmapCache.get(cacheKey);
		if (bitmapReference != null) {
			Bitmap softBitmap = bitmapReference.get();
			if (softBitmap != null) {
				// Bitmap found in soft cache
				Logger2.logInfo("getBitmapFrom SoftBitmapCache", cacheKey);
				bitmap = softBitmap;
			} else {
				// Soft reference has been Garbage Collected
				Logger2.logInfo("getBitmapFrom Soft reference has been Garbage Collected", cacheKey);
				softBitmapCache.remove(cacheKey);
			}
		}

		// 第三级缓存 硬盘
		if (bitmap == null && !noDiskCache) {
			if (bitmap == null) {
				bitmap = FileCache.getInstance().loadImage(cacheKey,
						cropImage);
			}
			if (bitmap == null || bitmap.getHeight() == 0
					|| bitmap.getWidth() == 0) {
				bitmap = null;
			}
			if (bitmap != null) {
				// 加入到第一级缓存
				if (!memOnly)
					synchronized (hardBitmapCache) {
						hardBitmapCache.put(cacheKey, bitmap);
					}
			}
		}

		return bitmap;
	}

	/**
	 * Empties both memory levels; disk files are left.
	 */
	private void clearCaches() {
		synchronized (hardBitmapCache) {
			hardBitmapCache.clear();
		}
		softBitmapCache.clear();
	}

	public static void clearSoftCache() {
		softBitmapCache.clear();
	}

	private final class ViewParams {
		private ImageView targetView;

		int measure = 0;
		int height = 0;
		boolean isCircle = false;
		int cornerRadius = 0;
		ImageView.ScaleType scaleType;

		public ViewParams(ImageView view) {
			targetView = view;
		}

		/**
		 * Resets every field first, so calling resolve again reflects the view's current state;
		 * BaseCircleImageView keeps the FIT_XY scale type.
		 */
		public ViewParams resolve() {

			measure = 0;
			height = 0;
			isCircle = false;
			cornerRadius = 0;
			scaleType = ImageView.ScaleType.FIT_XY;

			if (null != targetView) {
				if (targetView instanceof BaseCircleImageView) {
					isCircle = ((BaseCircleImageView) targetView).isCircle;
					cornerRadius = ((BaseCircleImageView) targetView).getRound();
				} else {
					scaleType = targetView.getScaleType();
				}

				ViewGroup.LayoutParams params = targetView.getLayoutParams();
				if(params!=null){
					measure = params.width;
					height = params.height;
				}
				// 布局参数无效时 使用view的实际尺寸
				if (measure <= 0 || height <= 0) {
					measure = targetView.getWidth();
					height = targetView.getHeight();
				}
			}

			// Reads context even when the view is null, so context must be set.
			float density = context.getResources().getDisplayMetrics().density;

			// 像素密度高于3时 按密度3换算尺寸
			if (density > 3.0f) {
				measure = (int) (measure / density * 3.0f);
				height = (int) (height / density * 3.0f);
			}

			return this;
		}
	}
}
