/*
 * Sends authenticated API calls and file uploads to `baseUrl`, and holds them back until both
 * `baseUrl` and `accessToken` are non-empty. `queueRequest` either merges a call into an active
 * task with the same url and equal params, or creates a task in `activeRequests` that is executed
 * at once or deferred. Deferring clears `baseUrl` and `accessToken`, calls `listener.onReady`, and
 * parks the task. A later non-null `setAccessToken` replays parked requests and uploads; a null
 * token drops requests. Each upload asks `get_upload_url` for a target, then an `UploadThread`
 * streams the file and posts the outcome through a `Handler`. `executeRequest` takes `writeLock`,
 * and `handleResponse` or `failRequest` releases it, so each of those must follow exactly one
 * `executeRequest`.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;
import org.apache.http.params.HttpProtocolParams;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.beltatra.utils.Logger2;

public final class ApiHelper {

    /**
     * One pending API call. `callbacks` collects every caller that `queueRequest` merged into it,
     * and all of them receive the same outcome.
     */
    private final class RequestTask {
        boolean isPost;
        String url;
        HashMap<String, Object> params;
        int attempts;

        List<ResponseCallback> callbacks;
        private String requestId;

        public RequestTask() {
            requestId = UUID.randomUUID().toString();
            callbacks = new ArrayList<ResponseCallback>();
        }
    }

    /**
     * One file upload. `UploadThread` updates the three counters below while it streams the file.
     */
    private final class UploadTask {
        String filePath;
        String key;
        boolean createSmall;
        ResponseCallback callback;

        long lastProgressTime = 0;
        long bytesSent = 0;
        long totalBytes = 0;
    }

    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Created lazily by `getInstance` and shared by every caller after that.
     */
    private static ApiHelper instance = null;

    /**
     * Set from outside. A null or empty `baseUrl` or `accessToken` is the "not ready" state that
     * makes new work wait in the queues.
     */
    public Context context;
    public String baseUrl;
    public String accessToken;
    public MomentsSdk.OnReadyListener listener;

    /**
     * Locked in `executeRequest` and unlocked in `handleResponse` or `failRequest`, which can run
     * on the HTTP client's callback thread.
     */
    private final Lock writeLock = rwLock.writeLock();
    /**
     * Shared client for API calls only; `fetchUploadUrl` builds its own client per upload.
     */
    AsyncHttpClient httpClient;

    /** UPLOADING */
    final ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();

    /** WAITING FOR SERVER READY */
    private final ArrayList<UploadTask> queuedUploads = new ArrayList<UploadTask>();

    /** WORKING */
    private final ArrayList<RequestTask> activeRequests = new ArrayList<RequestTask>();

    /** WAITING FOR SERVER READY */
    private final ArrayList<RequestTask> queuedRequests = new ArrayList<RequestTask>();

    /**
     * `onFailure` gets `showMessage` true for transport, HTTP-status and parse errors, and false
     * when the server answers with a `ret` other than 0. `onSuccess` gets `created` true only for
     * the first callback of a merged task.
     */
    public interface ResponseCallback {
        void onFailure(boolean showMessage, String info);
        void onSuccess(JSONObject result, boolean created);
    }

    // SINGLETON
    public ApiHelper() {
        // Sends the user agent `android`, turns off the `Expect: 100-continue` handshake and uses
        // a 15 second timeout.
        httpClient = new AsyncHttpClient();
        httpClient.setUserAgent("android");

        HttpProtocolParams.setUseExpectContinue(httpClient.getHttpClient().getParams(), false);
        httpClient.setTimeout(15 * 1000);
    }

    public static ApiHelper getInstance() {
        if (instance == null)
            instance = new ApiHelper();
        return instance;
    }

    /**
     * A null token clears active and queued requests without calling their callbacks. Queued
     * uploads and the `uploadTasks` entries are left as they are.
     */
    public final void setAccessToken(String newToken) {
        accessToken = newToken;
        if(newToken == null) {
            synchronized (activeRequests) {
                activeRequests.clear();
            }
            synchronized (queuedRequests) {
                queuedRequests.clear();
            }
        } else {
            // The queue is copied and cleared under its lock before replaying. A task that
            // `executeRequest` defers again then lands in the fresh queue instead of the list
            // being iterated.
            ArrayList<RequestTask> list = new ArrayList<RequestTask>(queuedRequests.size());
            synchronized (queuedRequests) {
                for(RequestTask task : queuedRequests)
                    list.add(task);
                queuedRequests.clear();
            }
            for(RequestTask task : list) executeRequest(task);

            // Uploads are replayed the same way. Each one restarts at the `get_upload_url` step.
            ArrayList<UploadTask> list2 = new ArrayList<UploadTask>(queuedUploads.size());
            synchronized (queuedUploads) {
                for(UploadTask task : queuedUploads)
                    list2.add(task);
                queuedUploads.clear();
            }
            for(UploadTask task : list2) fetchUploadUrl(task);
        }
    }

    /**
     * The task is registered in `uploadTasks` before the readiness check, so it is listed there
     * while it waits in `queuedUploads`.
     */
    public final void queueUpload(String filePath, String key, boolean createSmall, ResponseCallback callback) {
        UploadTask task = new UploadTask();
        task.filePath = filePath;
        task.key = key;
        task.createSmall = createSmall;
        task.callback = callback;

        synchronized (uploadTasks) {
            uploadTasks.add(task);
        }

        if(baseUrl == null || baseUrl.length() == 0 || accessToken == null
                || accessToken.length() == 0) {
            deferUpload(task);
        }else {
            fetchUploadUrl(task);
        }
    }

    /**
     * Returns false when the call was merged into an active task and true when a new task was
     * created. Example: an active `/list` with {page=1} plus a new `/list` with {page=1} is
     * merged, but {page=2} is not.
     */
    public final boolean queueRequest(boolean isPost, String url, HashMap<String, Object> params, ResponseCallback callback) {

        boolean duplicated = false;

        synchronized (activeRequests) {
            for(RequestTask task : activeRequests) {
                if(task.url.equals(url)) {
                    // A duplicate needs the same number of params, and every new key must map to a
                    // non-null equal value in the active task.
                    if(task.params != null && params.size() == task.params.size()) {
                        duplicated = true;
                        for(Map.Entry<String, Object> p : params.entrySet()) {
                            Object key = p.getKey();
                            Object value = p.getValue();
                            if(task.params.containsKey(key) && task.params.get(key) != null
                                    && task.params.get(key).equals(value)) {
                                continue;
                            }
                            duplicated = false;
                            break;
                        }
                    } else {
                        // A size mismatch or null params on the first task with this url ends the
                        // search. Later active tasks with that url are not compared.
                        duplicated = false;
                        break;
                    }

                    if(duplicated) {
                        // The merged callback is at index above 0, so `handleResponse` passes it
                        // `created` false.
                        task.callbacks.add(callback);
                        break;
                    }
                }
            }
        }

        if(duplicated) {
            // A merged call while not ready fires `onReady` again but queues nothing new, because
            // the existing task already carries the callback.
            if(baseUrl == null || baseUrl.length() == 0 || accessToken == null
                    || accessToken.length() == 0) {
                if(listener != null) {
                    listener.onReady();
                }
            }
            return false;
        } else {
            RequestTask task = new RequestTask();
            task.isPost = isPost;
            task.url = url;
            task.params = params;
            task.callbacks.add(callback);
            task.attempts = 0;

            // Added to `activeRequests` before sending, so identical calls made while this one is
            // in flight merge into it.
            synchronized (activeRequests) {
                activeRequests.add(task);
            }

            if(baseUrl == null || baseUrl.length() == 0 || accessToken == null
                    || accessToken.length() == 0) {
                deferRequest(task);
            }else {
                executeRequest(task);
            }
            return true;
        }
    }

    // URL for downloading image
    public final String getSmallImageUrl(String key) {
        // The key is appended to the query string without encoding. `getImageUrl` builds its url
        // the same way.
        return baseUrl + "/file/download_image_small?key=" + key;
    }
    public final String getImageUrl(String key) {
        return baseUrl + "/file/download?key=" + key;
    }

    /**
     * Clearing both values makes every later `queueRequest` or `queueUpload` defer too, until they
     * are set again. The task stays in `activeRequests`, so later identical calls still merge into
     * it.
     */
    private void deferRequest(RequestTask task) {
        baseUrl = null;
        accessToken = null;
        if(listener != null)
            listener.onReady();

        synchronized (queuedRequests) {
            queuedRequests.add(task);
        }
    }

    /**
     * The task stays in `uploadTasks` while it waits in `queuedUploads`.
     */
    public final void deferUpload(UploadTask task) {
        baseUrl = null;
        accessToken = null;
        if(listener != null)
            listener.onReady();

        synchronized (queuedUploads) {
            queuedUploads.add(task);
        }
    }

    /**
     * Asks the server where to PUT the file. ret -2 defers the upload, ret 0 starts an
     * UploadThread, and any other ret reports the server error. A transport failure removes the
     * task and reports it.
     */
    private void fetchUploadUrl(final UploadTask task) {

        RequestParams params = new RequestParams();
        params.add("access_token", accessToken);
        params.add("key", task.key);
        params.add("is_image_create_small", task.createSmall? "1":"0"); // 是 Image 是否生成缩略图 0/1
        params.add("type", "PUT");

        // This client has the 15 second timeout but not the shared client's user agent or Expect
        // setting.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(15 * 1000);
        try {
            Logger2.logInfo("APIHelper","get_upload_url " + " accessToken = " + accessToken);
            httpClient.get(baseUrl + "/file/get_upload_url", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // A transport or HTTP error removes the task before reporting, and passes the
                    // raw response body as the message.
                    removeUploadTask(task);
                    task.callback.onFailure(true, responseBody);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    try {
                        Logger2.logInfo("APIHelper","get_upload_url " + task.filePath + " result code = " + statusCode + ", response = " + (responseBody == null ? "" : responseBody));
                        if(statusCode == 200 && responseBody != null) {
                            JSONObject json = JSON.parseObject(responseBody);
                            // ret -2 returns early, so the task is not removed from `uploadTasks`.
                            // A body that parses to null reaches the removal without any callback.
                            if(json != null) {
                                if(json.getInteger("ret") == -2) {
                                    deferUpload(task);
                                    return;
                                }
                                if(json.getInteger("ret") == 0) {

                                    JSONObject data = json.getJSONObject("data");
                                    // ret 0 removes the task from `uploadTasks` right after the
                                    // thread starts, while the file is still being sent.
                                    new UploadThread(task, data).start();
                                } else {
                                    task.callback.onFailure(false, json.getString("error"));
                                }
                            }
                        } else {
                            task.callback.onFailure(true, responseBody);
                        }
                    } catch (JSONException e) {
                        task.callback.onFailure(true, "");
                    }

                    synchronized (uploadTasks) {
                        uploadTasks.remove(task);
                    }
                }
            });
        } catch (Exception e) {
            // Covers errors thrown while building or starting the request, before any response
            // handler runs.
            e.printStackTrace();
            Logger2.logError("APIHelper", e.toString());
            task.callback.onFailure(true, e.toString());
            removeUploadTask(task);
        }
    }

    private void executeRequest(final RequestTask task) {
        RequestParams params = new RequestParams();
        // `access_token` goes first. Entries with a null key or value are dropped, and the rest
        // are sent as `toString` values, e.g. {page=2, tag=null} sends access_token and page=2.
        params.add("access_token", accessToken);
        if (task.params != null)
            for (Map.Entry<String, Object> entry : task.params.entrySet()) {
                Object k = entry.getKey();
                Object v = entry.getValue();
                if (k != null && v != null) {
                    params.add(k.toString(), v.toString());
                }
            }
        // Taken before sending and not released in this method on success. The response handler
        // releases it through `handleResponse` or `failRequest`.
        writeLock.lock();
        try {
            String ac = task.url + " ";
            Logger2.logInfo("APIHelper",ac + " accessToken = " + accessToken);
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes with the platform default charset.
                    String responseStr = new String(responseBody);
                    String ac = task.url + " ";
                    Logger2.logDebug("APIHelper", ac + " onSuccess = " + responseStr);
                    handleResponse(statusCode, responseStr, task);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                    // A failure with no body passes null to the callbacks as the message.
                    String resposeBodyStr = responseBody == null ? null: new String(responseBody);
                    String ac = task.url + " ";
                    Logger2.logDebug("APIHelper", ac + " onFailure = " + statusCode + ", " + (resposeBodyStr == null ? "" : resposeBodyStr));
                    failRequest(task, resposeBodyStr);
                }

            };

            // `task.url` is appended to `baseUrl` directly, with no separator added.
            if (task.isPost)
                httpClient.post(baseUrl + task.url, params, handler);
            else
                httpClient.get(baseUrl + task.url, params, handler);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logError("APIHelper", e.toString());
            failRequest(task, "");
        }
    }

    public final void removeUploadTask(UploadTask task) {
        synchronized (uploadTasks) {
            uploadTasks.remove(task);
        }
    }

    /**
     * Removes the task, reports the message to every merged callback with `showMessage` true, then
     * unlocks `writeLock`. It must run only while `executeRequest`'s lock is held.
     */
    public final void failRequest(RequestTask task, String message) {

        synchronized (activeRequests) {
            activeRequests.remove(task);
        }

        for (int i = 0; i < task.callbacks.size(); i += 1)
            task.callbacks.get(i).onFailure(true, message);

        writeLock.unlock();
    }

    /**
     * ret -2 puts the task back in the queue with its callbacks and leaves it active. It releases
     * the lock and returns before the removal below. A JSON body that parses to null calls no callback, but
     * still removes the task.
     */
    public final void handleResponse(int statusCode, String responseBody, RequestTask task) {
        try {
            String ac = task.url + " ";
            Logger2.logInfo("APIHelper",ac + " result code = " + statusCode + ", response = " + (responseBody == null ? "" : responseBody));
            // Any status other than 200 is reported with `showMessage` true and the raw body as
            // the message.
            if (statusCode == 200) {
                JSONObject json = JSON.parseObject(responseBody);
                if (json != null) {
                    if (json.getInteger("ret") == -2) { // ACCESS TOKEN EXPIRED
                        deferRequest(task);
                        writeLock.unlock();
                        return;
                    }
                    if (json.getInteger("ret") == 0) {
                        // With three merged callers, `created` is passed as true, false, false, so
                        // only the first treats the result as its own.
                        for (int i = 0; i < task.callbacks.size(); i += 1)
                            task.callbacks.get(i).onSuccess(json.getJSONObject("data"), i == 0);
                    } else {
                        // ERROR #n
                        for (int i = 0; i < task.callbacks.size(); i += 1)
                            task.callbacks.get(i).onFailure(false, json.getString("error"));
                    }
                }
            } else {
                for (int i = 0; i < task.callbacks.size(); i += 1)
                    task.callbacks.get(i).onFailure(true, responseBody);
            }
        } catch (JSONException e) {
            // A body that is not valid JSON reports an empty message to every callback.
            for (int i = 0; i < task.callbacks.size(); i += 1)
                task.callbacks.get(i).onFailure(true, "");
        }
        // Removal happens before unlocking, so a new identical call after the callbacks starts a
        // new task instead of merging into a finished one.
        synchronized (activeRequests) {
            activeRequests.remove(task);
        }

        writeLock.unlock();
    }

    // UPLOAD THREAD

    private final class UploadThread extends Thread {

        private final UploadTask task;
        /**
         * The `data` object from `get_upload_url`, read for `exist`, `url`, `method` and
         * `form_data`.
         */
        private final JSONObject uploadInfo;
        /**
         * Handler() binds to the Looper of the thread that constructs this UploadThread, so that
         * thread must have one. onSuccess runs on that thread, not on the upload thread.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // `what` 0 reports success with a null result, and 1 reports failure with an empty
                // message.
                switch (msg.what) {
                    case 0:
                        task.callback.onSuccess(null, true);
                        break;
                    case 1:
                        task.callback.onFailure(true, "");
                        break;
                    default:
                        break;
                }
            }

        };

        public UploadThread(UploadTask task, JSONObject uploadInfo) {
            this.task = task;
            this.uploadInfo = uploadInfo;
        }

        @Override
        public void run() {
            try {
                // When the server reports the file as already present, nothing is streamed and
                // success is posted at once.
                if(uploadInfo.containsKey("exist") && uploadInfo.getIntValue("exist") == 1) {
                    // 文件已经存在
                    android.os.Message message = handler.obtainMessage(0);
                    handler.sendMessage(message);
                } else {

                    final String filePath = task.filePath;
                    File toUploadFile = new File(filePath);
                    final FileInputStream fileInputStream = new FileInputStream(
                            toUploadFile);
                    HttpURLConnection conn = null;
                    DataOutputStream dos = null;
                    try {
                    int bytesRead, bufferSize;
                    int maxBufferSize = 8 * 1024;
                    final URL url = new URL(uploadInfo.getString("url"));

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // The HTTP method comes from the server and is uppercased, e.g. "put" becomes
                    // "PUT".
                    conn.setRequestMethod(uploadInfo.getString("method").toUpperCase());

                    JSONObject formData = uploadInfo.getJSONObject("form_data");
                    // Each `form_data` entry is sent as a request header, not as a body field.
                    for(String k : formData.keySet())
                        conn.setRequestProperty(k, formData.getString(k));

                    // The long overload of `setFixedLengthStreamingMode` exists from API 19. On
                    // older versions the connection decides how to send the body.
                    if (android.os.Build.VERSION.SDK_INT >= 19) {
                        conn.setFixedLengthStreamingMode(toUploadFile.length());
                    }

                    dos = new DataOutputStream(conn.getOutputStream());

                    // Each chunk is at most 8 KB. A 20 KB file is sent as 8192, 8192 and 4096
                    // bytes. An empty file gives a zero-length buffer, `read` returns 0, and the
                    // loop sends nothing.
                    bytesRead = bufferSize = Math.min(fileInputStream.available(),
                            maxBufferSize);

                    byte[] buffer = new byte[bufferSize];
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // `totalBytes` is set only once, from the file length, and is kept if it is
                    // already positive.
                    if (task.totalBytes <= 0) {
                        task.totalBytes = new File(task.filePath).length();
                    }

                    task.bytesSent = 0;
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bytesRead);
                        dos.flush();

                        task.bytesSent += bytesRead;
                        // `bytesSent` grows with every chunk, but `lastProgressTime` advances only
                        // when at least 200 ms have passed since it was last stamped.
                        if(SystemClock.elapsedRealtime() - task.lastProgressTime >= 200) {
                            // 200ms 以下的更新进度屏蔽
                            task.lastProgressTime = SystemClock.elapsedRealtime();
                        }

                        bufferSize = Math.min(fileInputStream.available(),
                                maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0,
                                bufferSize);
                    }

                    // The body is read from the error stream for any non-200 code. It is only
                    // logged; the outcome depends on the code alone.
                    int serverResponseCode = conn.getResponseCode();
                    BufferedInputStream bis;
                    if (serverResponseCode == 200) {
                        bis = new BufferedInputStream(
                                conn.getInputStream());
                    } else {
                        bis = new BufferedInputStream(
                                conn.getErrorStream());
                    }
                    // The `\A` delimiter makes the Scanner return the whole stream as one token.
                    Scanner sc = new Scanner(bis)
                            .useDelimiter("\\A");
                    String str = "", result;
                    if (sc.hasNext()) {
                        result = sc.next();
                    } else {
                        result = "";
                    }
                    str = "HTTP Response is : " + result + ": " + serverResponseCode;
                    Logger2.logDebug("uploadFile", str);

                    // Only 200 counts as success, so other 2xx codes are reported as failures.
                    if (serverResponseCode == 200) {
                        android.os.Message message = handler.obtainMessage(0);
                        handler.sendMessage(message);
                    } else {
                        android.os.Message message = handler.obtainMessage(1);
                        handler.sendMessage(message);
                    }

                    // close streams
                    fileInputStream.close();
                    dos.flush();
                    dos.close();
                    } finally {
                        // The finally block closes the file and disconnects on every path,
                        // including exceptions thrown mid-stream.
                        try { fileInputStream.close(); } catch (Exception ignored) { }
                        if (conn != null) conn.disconnect();
                    }

                }
            }catch(Exception e){
                // Any exception, including a missing file or a bad URL, posts the failure message.
                e.printStackTrace();
                android.os.Message message = handler.obtainMessage(1);
                handler.sendMessage(message);
            }
        }
    }
}
