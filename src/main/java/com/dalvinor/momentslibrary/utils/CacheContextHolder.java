/*
 * Keeps one shared table of running downloads and a Handler bound to the main looper, through
 * which every callback is delivered. A DownloadTask needs its key, file key, type and callbacks in
 * place before start, since start reads the url from the first callback and run reads fileKey and
 * type. The worker makes up to three fetch attempts, asking the callbacks after each failure
 * whether to stop. It then posts finish, which clears its own tasks entry and reports success.
 */
package com.dalvinor.momentslibrary.utils;

import android.os.Handler;
import android.os.Looper;

import com.beltatra.utils.FileCache;
import com.beltatra.utils.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads moment files into the host's FileCache. Callers keep each running DownloadTask in
 * tasks under their own key, so later taps join it by adding a callback. A VIDEO lands at
 * FileCache.getVideoPath(fileKey), the file VideoAttachment.getCacheFile names. The body goes to a
 * ".part" file that is renamed when complete, so isCached never sees half a file. Callbacks run on
 * the main thread.
 */
public final class CacheContextHolder {
    /**
     * Created on the first getInstance call.
     */
    private static CacheContextHolder instance = null;

    /**
     * Keyed by each task's taskKey; callers add entries, and a task removes its own entry when it
     * ends.
     */
    public final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
    final Handler handler = new Handler(Looper.getMainLooper());

    public enum DownloadType {
        VIDEO
    }

    public interface DownloadCallback {
        /**
         * Asked once on the main thread when the task starts.
         */
        String getDownloadUrl();

        void onCompleted();

        /**
         * true gives up; false tries again, up to three attempts in all.
         */
        boolean onFailed();

        /**
         * Percent done, 0 to 100, when the server sends the length.
         */
        void onProgress(long progress);
    }

    public static CacheContextHolder getInstance() {
        if (instance == null) {
            instance = new CacheContextHolder();
        }
        return instance;
    }

    /**
     * DownloadType has only VIDEO, and the path comes from FileCache.getVideoPath whatever type is
     * passed.
     */
    public static File getCacheFile(String key, DownloadType type) {
        return new File(FileCache.getInstance().getVideoPath(key));
    }

    /**
     * True only once the renamed final file exists; a .part file still being written does not
     * count.
     */
    public static boolean isCached(String key, DownloadType type) {
        return getCacheFile(key, type).isFile();
    }

    public final class DownloadTask extends Thread {
        /**
         * progress and giveUp walk a copy, so the list can change while they deliver.
         */
        private final List<DownloadCallback> callbacks = new ArrayList<DownloadCallback>();
        private String taskKey;
        private String filePath;
        private String fileKey;
        private DownloadType type;
        private String url;

        public DownloadTask(byte priority) {
        }

        public static List<DownloadCallback> getCallbacks(DownloadTask task) {
            return task.callbacks;
        }

        public static void setTaskKey(DownloadTask task, String taskKey) {
            task.taskKey = taskKey;
        }

        public static void setFilePath(DownloadTask task, String filePath) {
            task.filePath = filePath;
        }

        public static void setFileKey(DownloadTask task, String fileKey) {
            task.fileKey = fileKey;
        }

        public static void setType(DownloadTask task, DownloadType type) {
            task.type = type;
        }

        @Override
        public synchronized void start() {
            // The url comes from the first callback, asked on the calling (main) thread.
            if (url == null && callbacks.size() > 0) {
                url = callbacks.get(0).getDownloadUrl();
            }
            super.start();
        }

        @Override
        public void run() {
            // Resolved once; every attempt writes toward the same target.
            File target = getCacheFile(fileKey, type);
            int tries = 0;
            while (true) {
                if (fetch(target)) {
                    finish(true);
                    return;
                }
                tries++;
                // giveUp runs before the count test, so callbacks hear of every failed attempt,
                // the third included, whose answer is then ignored: failures bring tries to 1, 2,
                // then 3, which stops.
                if (giveUp() || tries >= 3) {
                    finish(false);
                    return;
                }
            }
        }

        private boolean fetch(File target) {
            // A missing url is a failed attempt, so it still goes through giveUp and the count.
            if (url == null || url.length() == 0) {
                return false;
            }
            // Written beside the target; finally deletes it, which after a successful rename finds
            // nothing left.
            File part = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // Creates the cache directory on first use; if that fails, opening the part file
                // throws and the attempt fails.
                File dir = target.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                // 15 s to connect and 30 s between reads; a timeout throws and counts as a failed
                // attempt.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status outside 200 to 299 fails the attempt without reading the body.
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                // -1 when the server sends no length; then no progress is posted and the size
                // check below is skipped.
                long length = connection.getContentLength();
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                long read = 0;
                long lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Posts only when the whole percent changes: 1,000,000 bytes in 8192-byte
                    // reads is about 123 reads but at most 101 posts, 0 to 100.
                    if (length > 0 && read * 100 / length != lastPercent) {
                        lastPercent = read * 100 / length;
                        progress(lastPercent);
                    }
                }
                // Closed before the size check and rename so the file is complete; nulled so
                // finally does not close it again.
                out.close();
                out = null;
                // A body shorter than the announced length fails the attempt, and finally deletes
                // the partial file.
                if (length > 0 && read != length) {
                    return false;
                }
                // renameTo may fail when the destination exists, so the old file goes first; the
                // rename's result decides success.
                target.delete();
                return part.renameTo(target);
            } catch (IOException e) {
                // Network and file errors are logged and count as a failed attempt.
                Logger2.logWarning("CacheContextHolder", url + " " + e);
                return false;
            } finally {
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
         * Posted through the same handler as finish, so every progress call reaches the callbacks
         * before onCompleted.
         */
        private void progress(final long percent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadCallback callback : new ArrayList<DownloadCallback>(callbacks)) {
                        callback.onProgress(percent);
                    }
                }
            });
        }

        /**
         * Asks the callbacks on the main thread; any of them may ask for another try.
         */
        private boolean giveUp() {
            // answer starts true: with no callbacks, or when all return true, the task stops; one
            // false is enough to try again.
            final boolean[] answer = new boolean[] { true };
            // The worker waits on lock until the posted runnable sets done; the flag also covers a
            // runnable that finishes before the worker starts waiting.
            final Object lock = new Object();
            final boolean[] done = new boolean[] { false };
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadCallback callback : new ArrayList<DownloadCallback>(callbacks)) {
                        if (!callback.onFailed()) {
                            answer[0] = false;
                        }
                    }
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            });
            synchronized (lock) {
                while (!done[0]) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupted worker stops retrying.
                        return true;
                    }
                }
            }
            return answer[0];
        }

        /**
         * On the main thread, removes the entry only if it still maps to this task, so a newer
         * task stored under the same key stays, then calls onCompleted on success; a failure
         * reaches callbacks only through the onFailed calls already made.
         */
        private void finish(final boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tasks.get(taskKey) == DownloadTask.this) {
                        tasks.remove(taskKey);
                    }
                    for (DownloadCallback callback : callbacks) {
                        if (success) {
                            callback.onCompleted();
                        }
                    }
                }
            });
        }
    }
}
