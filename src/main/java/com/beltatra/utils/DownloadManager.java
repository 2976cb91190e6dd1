package com.beltatra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads files over HTTP(S) on worker threads. Each download is a Startable kept in tasks
 * under key + path (md5 + file name for FILE, the md5 alone for VOICE) until it ends; at most
 * MAX_RUNNING run at once and the others wait their turn in order. The body is written to a
 * ".part" file that is renamed when complete, so isDownloaded never sees half a file.
 * Where each type lands: VOICE in FileCache's voice directory under the key, FILE under the
 * receive directory (or at the path itself when it is absolute), APP at the given path.
 */
public final class DownloadManager {
	private static final int MAX_RUNNING = 3;
	private static final DownloadManager instance = new DownloadManager();

	public Context context;
	public final Map<String, Startable> tasks = new ConcurrentHashMap<String, Startable>();
	private final LinkedList<Startable> waiting = new LinkedList<Startable>();
	private int running = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public enum DownloadType {
		VOICE, FILE, APP
	}

	/**
	 * What a download tells its caller, always on the main thread. getUrl is asked once, when the
	 * download is queued (it may also prepare the caller's views); onError gets the number of
	 * failed attempts so far and answers true to give up or false to try again.
	 */
	public static abstract class DownloadCallback {
		public String getUrl() {
			return null;
		}

		/**
		 * Percent done, 0 to 100, when the server sends the length.
		 */
		public void onProgress(long progress) {
		}

		public void onSuccess() {
		}

		public boolean onError(int tries) {
			return true;
		}
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	private DownloadManager() {
	}

	/**
	 * Downloads to the file of key under type (VOICE).
	 */
	public void download(String key, DownloadType type, DownloadCallback callback) {
		download(key, null, type, callback);
	}

	/**
	 * Downloads to path under type. A download already running for key + path is not started
	 * again.
	 */
	public void download(String key, String path, DownloadType type, DownloadCallback callback) {
		String taskKey = key + (path == null ? "" : path);
		if (tasks.containsKey(taskKey)) {
			return;
		}
		File target = path == null ? getFile(key, type) : getFile(path, type);
		Startable task = new Startable(this, taskKey, target, callback);
		tasks.put(taskKey, task);
		task.url = callback == null ? null : callback.getUrl();
		synchronized (this) {
			if (running >= MAX_RUNNING) {
				waiting.add(task);
				return;
			}
			running++;
		}
		task.start();
	}

	public boolean isDownloading(String key, DownloadType type) {
		return tasks.containsKey(key);
	}

	public boolean fileExists(String name, DownloadType type) {
		return getFile(name, type).exists();
	}

	public static boolean isDownloaded(String path, DownloadType type) {
		return getFile(path, type).isFile();
	}

	public static File getFile(String path, DownloadType type) {
		if (type == DownloadType.VOICE) {
			return FileCache.getInstance().getVoiceFile(path);
		}
		if (type == DownloadType.FILE && !path.startsWith("/")) {
			return FileCache.getInstance().getReceiveFile(path);
		}
		return new File(path);
	}

	/**
	 * Called by a task when it ends, however it ends: the next waiting task starts in its place.
	 */
	void onTaskEnded(Startable task) {
		if (tasks.get(task.key) == task) {
			tasks.remove(task.key);
		}
		Startable next;
		synchronized (this) {
			next = waiting.poll();
			if (next == null) {
				running--;
				return;
			}
		}
		handler.post(new StartRunnable(task, next));
	}

	void post(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * One download on its own thread. markCancelled followed by interrupt stops it quietly: the
	 * partial file is deleted and the callback hears nothing more.
	 */
	public static final class Startable extends Thread {
		final DownloadManager manager;
		final String key;
		final File target;
		final DownloadCallback callback;
		String url;
		volatile boolean cancelled = false;

		Startable(DownloadManager manager, String key, File target, DownloadCallback callback) {
			this.manager = manager;
			this.key = key;
			this.target = target;
			this.callback = callback;
		}

		public static void markCancelled(Startable task) {
			if (task != null) {
				task.cancelled = true;
			}
		}

		@Override
		public void run() {
			try {
				int tries = 0;
				while (!cancelled) {
					if (fetch()) {
						if (!cancelled) {
							manager.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSuccess();
									}
								}
							});
						}
						return;
					}
					if (cancelled) {
						return;
					}
					tries++;
					if (askGiveUp(tries)) {
						return;
					}
					try {
						Thread.sleep(1000L * tries);
					} catch (InterruptedException e) {
						return;
					}
				}
			} finally {
				manager.onTaskEnded(this);
			}
		}

		/**
		 * One attempt; true when the whole body is in target.
		 */
		private boolean fetch() {
			if (url == null || url.length() == 0) {
				return false;
			}
			File part = new File(target.getPath() + ".part");
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			byte[] buffer = BufferPool.getInstance().acquire(8192);
			try {
				File dir = target.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() / 100 != 2) {
					return false;
				}
				final long length = connection.getContentLength();
				in = connection.getInputStream();
				out = new FileOutputStream(part);
				long read = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (cancelled) {
						return false;
					}
					out.write(buffer, 0, n);
					read += n;
					if (length > 0) {
						final int percent = (int) (read * 100 / length);
						if (percent != lastPercent) {
							lastPercent = percent;
							manager.post(new Runnable() {
								@Override
								public void run() {
									if (!cancelled && callback != null) {
										callback.onProgress(percent);
									}
								}
							});
						}
					}
				}
				out.close();
				out = null;
				if (length > 0 && read != length) {
					return false;
				}
				target.delete();
				return part.renameTo(target);
			} catch (IOException e) {
				Logger2.logWarning("DownloadManager", url + " " + e);
				return false;
			} finally {
				BufferPool.getInstance().release(buffer);
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
				if (connection != null) {
					connection.disconnect();
				}
				part.delete();
			}
		}

		/**
		 * Asks the callback on the main thread and waits for its answer.
		 */
		private boolean askGiveUp(final int tries) {
			if (callback == null) {
				return tries >= 3;
			}
			final boolean[] answer = new boolean[] { true };
			final CountDownLatch latch = new CountDownLatch(1);
			manager.post(new Runnable() {
				@Override
				public void run() {
					try {
						answer[0] = callback.onError(tries);
					} finally {
						latch.countDown();
					}
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				return true;
			}
			return answer[0];
		}
	}
}
