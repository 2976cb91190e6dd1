/*
 * Runs two serial work queues against a server through one shared instance. The first queue holds
 * form-encoded API calls, whose bodies are encrypted with a shared cipher when a token is set. The
 * second holds one- or two-file uploads, each of which first fetches an upload URL from the server
 * and then streams the file to it. Each queue works only on its head entry: adding to an empty
 * queue starts it, and a finished entry is removed before the next is started, either directly or
 * through the handler. Cipher key state is copied before each API call and copied back when the
 * call fails. The cipher, call number, token and server URL can be saved to and reloaded from
 * storage.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.util.Base64Codec;
import com.beltatra.util.CryptoKeys;
import com.beltatra.util.StreamUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Built once in the static initializer; every caller reaches the same queues, token and cipher
 * through getInstance, so state set by one caller applies to all.
 */
public final class ApiHelper {
    private static final String TAG = "APIHelper";

    /**
     * Receives the request path (the task id for uploads), the HTTP status and the response text,
     * which is null for API responses that failed to decode; its answer is acted on only while the
     * attempt counter checked beside it is still under the limit.
     */
    public interface RetryPolicy {
        boolean shouldRetry(String uri, int statusCode, String body);
    }

    /**
     * Invoked when a request or upload ends: failures pass succeed false and a null body, API
     * successes pass the parsed JSON, and upload successes pass status 200 with a null body. No
     * caller here uses the returned boolean.
     */
    public interface ResponseCallback {
        boolean onResult(boolean succeed, int statusCode, JSONObject body);
    }

    /**
     * The numeric value is sent as the type query parameter of the upload-URL request.
     */
    public enum UploadType {
        MD5(0),
        HEADIMAGE(1);

        private int value = 0;

        private UploadType(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup from the wire value; any number other than 0 or 1 maps to MD5 instead of
         * failing.
         */
        public static UploadType valueOf(int value) {
            switch (value) {
                case 0:
                    return MD5;
                case 1:
                    return HEADIMAGE;
                default:
                    return MD5;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * One queued API call. retryCount is raised on every send, so it is 1 during the first attempt
     * and 2 during the single resend. requestId lets the handler confirm that the queue head is
     * still this request before removing it.
     */
    final class ApiRequest {
        String path;
        HashMap<String, Object> params;
        ResponseCallback callback;
        int retryCount;
        /**
         * When true, the response is decoded in an AsyncTask and the queue is advanced by a
         * handler message; when false, both happen on the HTTP callback thread.
         */
        boolean viaHandler;
        String requestId;

        public ApiRequest() {
            this.retryCount = 0;
            this.viaHandler = false;
            this.requestId = UUID.randomUUID().toString();
        }
    }

    /**
     * JSON from the latest upload-URL request (Rapid, Url, Method, Headers); written in that
     * request's callback and read by FileUploader, which the handler starts only after the field
     * is set.
     */
    private JSONObject uploadInfo;
    /**
     * Prefix for API paths and the upload-URL endpoint; paths are concatenated directly, as
     * '/OSS/GetUploadUrl' is, so they carry their own leading slash.
     */
    public String serverUrl;

    /**
     * One queued upload of a first file and an optional second one. content and secondContent are
     * the strings hashed into fileMD5, fileName and secondFileName are the names sent to the
     * server, and filePath and secondFilePath are what is actually read. useSecond switches each
     * of these choices to the second set once the first file is done.
     */
    private final class UploadTask {
        String taskId;
        String content;
        String secondContent;
        String fileName;
        String secondFileName;
        String filePath;
        String secondFilePath;
        UploadType type;
        ResponseCallback callback;
        /**
         * Counts upload-URL requests for the task across both files and is never reset, so the two
         * files share the limit of three checked in handleUploadFailure.
         */
        int retries;
        boolean useSecond;
        /**
         * elapsedRealtime in ms of the last progress broadcast; starting at 0 lets the first chunk
         * broadcast.
         */
        long lastProgressTime;
        /**
         * bytesSent and secondBytesSent count bytes written for each file. totalBytes is the sum
         * of both file sizes, filled on the first real transfer; it stays 0 when the server
         * answers Rapid, so getUploadProgress then reports 0.
         */
        long bytesSent;
        long secondBytesSent;
        long totalBytes;

        private UploadTask() {
            this.retries = 0;
            this.useSecond = false;
            this.lastProgressTime = 0L;
            this.bytesSent = 0L;
            this.secondBytesSent = 0L;
            this.totalBytes = 0L;
        }
    }

    /**
     * The cipher is written to this private file, while the four keys below hold the other values
     * in SharedPreferences.
     */
    private static final String STATE_OBJECTS_FILENAME = "apiObjects.bin";
    private static final String STATE_CALL_NUMBER = "APIHelper_CallNumber";
    private static final String STATE_TOKEN_ID = "APIHelper_TokenID";
    private static final String STATE_TOKEN_KEY = "APIHelper_TokenKey";
    private static final String STATE_SERVER_URL = "APIHelper_ServerURL";
    /**
     * Message codes for the handler: 1 advances the API queue, 2 starts a transfer thread, 3
     * reports that a file finished, and 4 reports that a transfer failed.
     */
    private static final int HANDLE_MESSAGE_CALL_NEXT_API = 1;
    private static final int HANDLE_MESSAGE_UPLOAD_CLOUD_FILE = 2;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_MISSION = 3;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_FAIL = 4;
    /**
     * Bundle key under which code 1 carries the requestId of the request that finished.
     */
    private static final String HANDLE_MESSAGE_DATA_API_ID = "API_ID";
    private static ApiHelper instance;
    /**
     * API queue; index 0 is the request in flight. This list also serves as the lock for both API
     * lists.
     */
    public final ArrayList<ApiRequest> pendingRequests;
    public final ArrayList<ApiRequest> activeRequests;
    /**
     * Upload queue; index 0 is the task in progress and stays there across retries, being removed
     * only on final success or failure. This list is also the lock for pendingUploads.
     */
    public final ArrayList<UploadTask> uploadQueue;
    public final ArrayList<UploadTask> pendingUploads;
    /**
     * Incremented on every send attempt, resends included, and sent as the NO header; it is
     * persisted, so numbering continues after a reload.
     */
    public long callNumber;
    public String tokenId;
    public long tokenKey;
    public Context context;
    public RetryPolicy retryPolicy;
    /**
     * Shared cipher whose mSendKey and mRecvKey arrays are copied before each encrypted call and
     * copied back whenever that call fails, so a resend starts from the keys the failed attempt
     * used.
     */
    public CryptoKeys cipher;
    private AsyncHttpClient apiClient;
    private AsyncHttpClient uploadUrlClient;
    private AsyncHttpClient fileClient;
    /**
     * Task whose upload URL was received last; the handler and FileUploader read it. Because only
     * the queue head is ever processed, at most one task is between its URL request and
     * completion.
     */
    private UploadTask currentUpload;
    /**
     * Made with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first initializes the class; upload completion and failure handling after a transfer run on
     * that thread.
     */
    final Handler handler;

    static {
        instance = new ApiHelper();
    }

    private ApiHelper() {
        this.pendingRequests = new ArrayList<ApiRequest>();
        this.activeRequests = new ArrayList<ApiRequest>();
        this.uploadQueue = new ArrayList<UploadTask>();
        this.pendingUploads = new ArrayList<UploadTask>();
        this.cipher = new CryptoKeys();
        this.apiClient = new AsyncHttpClient();
        this.uploadUrlClient = new AsyncHttpClient();
        this.fileClient = new AsyncHttpClient();
        this.handler = new Handler() {
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_MESSAGE_CALL_NEXT_API:
                        synchronized (pendingRequests) {
                            // The head is removed only if it is still the request that posted this
                            // message; if cancelAll or a later addRequest changed the head
                            // meanwhile, nothing is removed, but the queue is still advanced.
                            if (pendingRequests.size() > 0 && pendingRequests.get(0).requestId.equals(msg.getData().getString(HANDLE_MESSAGE_DATA_API_ID)))
                                pendingRequests.remove(0);
                        }
                        sendNextRequest();
                        break;
                    case HANDLE_MESSAGE_UPLOAD_CLOUD_FILE:
                        // The transfer uses a blocking HttpURLConnection, so it gets its own
                        // thread; that thread reads currentUpload and uploadInfo, which were set
                        // just before this message was sent.
                        new Thread(new FileUploader()).start();
                        break;
                    case HANDLE_MESSAGE_CHECK_UPLOAD_MISSION:
                        UploadTask task = currentUpload;
                        // The first file is done and a second one exists: the task switches to the
                        // second file and fetches a fresh upload URL for it while staying at the
                        // queue head.
                        if (!task.useSecond && task.secondFilePath != null) {
                            try {
                                task.useSecond = true;
                                requestUploadUrl(task);
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                                // Status -1 marks a local failure with no HTTP response.
                                handleUploadFailure(-1, null, task);
                            }
                        } else {
                            // The task's only file, or both files, are done: report success, drop
                            // the task and start the next upload.
                            if (task.callback != null)
                                task.callback.onResult(true, 200, null);
                            synchronized (uploadQueue) {
                                uploadQueue.remove(task);
                            }
                            processNextUpload();
                        }
                        break;
                    case HANDLE_MESSAGE_CHECK_UPLOAD_FAIL:
                        handleUploadFailure(-1, null, currentUpload);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    public static ApiHelper getInstance() {
        return instance;
    }

    /**
     * Empties both queues under their locks before cancelling the HTTP clients. Callbacks of
     * cancelled calls then find no entry to remove, and a running FileUploader sees through
     * isQueued that its task is gone and stops writing.
     */
    public final void cancelAll() {
        synchronized (pendingRequests) {
            this.activeRequests.clear();
            this.pendingRequests.clear();
        }
        this.apiClient.cancelAllRequests(true);
        synchronized (uploadQueue) {
            pendingUploads.clear();
            uploadQueue.clear();
        }
        uploadUrlClient.cancelAllRequests(true);
        fileClient.cancelAllRequests(true);
    }

    /**
     * Queues an API call and returns false only when isUnique is set and an equal call is already
     * waiting behind the head. Calls are equal when the paths match and either both params are
     * null or both maps have the same size with every new value equal to the waiting one; a null
     * value never matches. Example: a waiting {id=5} blocks a new {id=5}, but not a new {id=5,
     * n=1}. If the queue was empty, the call is sent at once.
     */
    public final boolean addRequest(String path, HashMap<String, Object> params, boolean isUnique, boolean viaHandler, ResponseCallback callback) {
        boolean sameFound = false;
        if (isUnique) {
            synchronized (pendingRequests) {
                // The head of the queue is already on its way: its answer may predate this request.
                for (ApiRequest e : pendingRequests.subList(Math.min(1, pendingRequests.size()), pendingRequests.size())) {
                    if (!e.path.equals(path)) {
                        // The flag is reset for each entry, so the loop ends false unless some
                        // later entry fully matches.
                        sameFound = false;
                        continue;
                    }
                    if (params == null && e.params == null) {
                        sameFound = true;
                        break;
                    }
                    if (params == null || e.params == null || params.size() != e.params.size()) {
                        sameFound = false;
                        continue;
                    }
                    sameFound = true;
                    Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Map.Entry<String, Object> entry = iterator.next();
                        Object key = entry.getKey();
                        Object val = entry.getValue();
                        // A missing key, a null stored value or an unequal value ends the
                        // comparison with this entry.
                        if (!e.params.containsKey(key) || e.params.get(key) == null || !e.params.get(key).equals(val)) {
                            sameFound = false;
                            break;
                        }
                    }
                    if (sameFound) {
                        break;
                    }
                }
            }
            if (sameFound) {
                return false;
            }
        }

        ApiRequest request = new ApiRequest();
        request.path = path;
        request.params = params;
        request.callback = callback;
        request.viaHandler = viaHandler;
        synchronized (pendingRequests) {
            pendingRequests.add(request);
            // A size of 1 means the queue was idle; otherwise the in-flight request's completion
            // sends the next one. The call happens while this lock is held, and sendNextRequest
            // re-enters it.
            if (pendingRequests.size() == 1) {
                sendNextRequest();
            }
        }
        return true;
    }

    /**
     * Sends the head of the API queue without removing it; the response handlers remove it and
     * call this again, so requests go out one at a time. A failed head is resent by calling this
     * again.
     */
    public final void sendNextRequest() {
        final ApiRequest request;
        synchronized (pendingRequests) {
            if (pendingRequests.size() == 0) {
                return;
            }
            request = pendingRequests.get(0);
        }

        try {
            // Both counters advance on each attempt, so a resend carries a new NO header and
            // retryCount 2.
            this.callNumber++;
            request.retryCount++;
            // The body is form-encoded: values are URI-encoded, but keys and the token are not,
            // and entries with a null key or value are dropped. With tokenId 'abc' and params
            // {page=2} the body is 'TokenID=abc&page=2'; a null tokenId gives the literal text
            // 'TokenID=null'.
            String postData = "TokenID=" + this.tokenId;
            if (request.params != null) {
                for (Map.Entry<String, Object> entry : request.params.entrySet()) {
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    if (key != null && val != null) {
                        postData = postData + "&" + key.toString() + "=" + Uri.encode(val.toString());
                    }
                }
            }
            byte[] postBytes = postData.getBytes("utf-8");
            // Encryption happens only when the token is non-empty; the key copies are taken before
            // Encrypt so that the failure paths below can rewind the cipher to this point.
            boolean tokenIdIsInvalid = this.tokenId == null ? true : this.tokenId.length() <= 0;
            final short[] oldSendKey = tokenIdIsInvalid ? null : this.cipher.mSendKey.clone(),
                    oldRecvKey = tokenIdIsInvalid ? null : this.cipher.mRecvKey.clone();
            if (!tokenIdIsInvalid)
                this.cipher.Encrypt(postBytes, 0, postBytes.length);
            ByteArrayEntity entity = new ByteArrayEntity(postBytes);
            // These headers are set on the shared client, not per request.
            this.apiClient.addHeader("TokenID", this.tokenId);
            this.apiClient.addHeader("NO", Long.toString(this.callNumber));
            // Timeout in milliseconds, so 15 seconds.
            this.apiClient.setTimeout(15000);
            try {
                Logger2.logInfo(TAG, request.path + "  TokenID = " + this.tokenId);
                this.apiClient.post(null, this.serverUrl + request.path, entity, "application/octet-stream", new AsyncHttpResponseHandler() {
                    public final void onSuccess(final int statusCode, Header[] headers, final byte[] body) {
                        if (request.viaHandler) {
                            // decrypt and parse off the main thread
                            new AsyncTask() {
                                protected final Object doInBackground(Object[] params) {
                                    // The body is copied into a new array so that Decrypt, which
                                    // works in place, leaves the array handed over by the client
                                    // untouched.
                                    ByteBuffer buf = ByteBuffer.allocate(body.length);
                                    buf.put(body);
                                    byte[] content = buf.array();
                                    cipher.Decrypt(content, 0, content.length);

                                    String textRsp = "";
                                    String textRspUnzip = "";
                                    try {
                                        textRsp = new String(content);
                                        // The decrypted bytes are decoded with the platform
                                        // default charset, and then any GZIP: sections are
                                        // expanded.
                                        textRspUnzip = decompressGzip(textRsp);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Decoding failed: restore the pre-call keys before
                                        // deciding whether to end the request.
                                        if (oldSendKey != null && oldRecvKey != null) {
                                            cipher.mSendKey = oldSendKey.clone();
                                            cipher.mRecvKey = oldRecvKey.clone();
                                        }
                                        // When the policy asks to retry during the first attempt,
                                        // this returns without a callback and without advancing
                                        // the queue, leaving the request at the head.
                                        if (retryPolicy != null && retryPolicy.shouldRetry(request.path, statusCode, null) && request.retryCount < 2) {
                                            return null;
                                        }
                                        if (request.callback != null)
                                            request.callback.onResult(false, statusCode, null);
                                        // In this AsyncTask viaHandler is true, so the queue is
                                        // advanced by a message to the handler's thread.
                                        if (request.viaHandler) {
                                            handleCallNextApi(request.requestId);
                                        } else {
                                            synchronized (pendingRequests) {
                                                pendingRequests.remove(request);
                                            }
                                            sendNextRequest();
                                        }
                                        return null;
                                    }
                                    try {
                                        long begin = System.nanoTime();
                                        JSONObject result = null;
                                        result = JSON.parseObject(textRspUnzip);
                                        long end = System.nanoTime();
                                        Logger2.logDebug(ApiHelper.this.getClass().getName(), request.path + " JSON.parseObject use time = " + (end - begin) / 1000000 + "ms");
                                        // A null parse result is treated like a decode failure:
                                        // keys are rewound and the retry gate is checked before
                                        // the callback is told succeed false.
                                        if (result == null) {
                                            if (oldSendKey != null && oldRecvKey != null) {
                                                cipher.mSendKey = oldSendKey.clone();
                                                cipher.mRecvKey = oldRecvKey.clone();
                                            }
                                            if (retryPolicy != null && retryPolicy.shouldRetry(request.path, statusCode, null) && request.retryCount < 2) {
                                                return null;
                                            }
                                        }
                                        if (request.callback != null) {
                                            boolean succeed = result != null;
                                            request.callback.onResult(succeed, statusCode, result);
                                        }
                                        if (request.viaHandler) {
                                            handleCallNextApi(request.requestId);
                                        } else {
                                            synchronized (pendingRequests) {
                                                pendingRequests.remove(request);
                                            }
                                            sendNextRequest();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger2.logDebug(ApiHelper.this.getClass().getName(), request.path);
                                        Logger2.logDebug(ApiHelper.this.getClass().getName(), textRsp);
                                        Logger2.logDebug(ApiHelper.this.getClass().getName(), textRspUnzip);
                                        if (oldSendKey != null && oldRecvKey != null) {
                                            cipher.mSendKey = oldSendKey.clone();
                                            cipher.mRecvKey = oldRecvKey.clone();
                                        }
                                        // Exceptions raised during parsing or inside the callback
                                        // end the request here, unless the policy asks to retry
                                        // during the first attempt.
                                        if (retryPolicy == null || !retryPolicy.shouldRetry(request.path, statusCode, null) || request.retryCount >= 2) {
                                            if (request.callback != null)
                                                request.callback.onResult(false, statusCode, null);
                                            if (request.viaHandler) {
                                                handleCallNextApi(request.requestId);
                                            } else {
                                                synchronized (pendingRequests) {
                                                    pendingRequests.remove(request);
                                                }
                                                sendNextRequest();
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }.execute();
                        } else {
                            // Same decoding and completion steps as in the AsyncTask, run on the
                            // HTTP callback thread.
                            ByteBuffer buf = ByteBuffer.allocate(body.length);
                            buf.put(body);
                            byte[] content = buf.array();
                            cipher.Decrypt(content, 0, content.length);

                            String textRsp = "";
                            String textRspUnzip = "";
                            try {
                                textRsp = new String(content);
                                textRspUnzip = decompressGzip(textRsp);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (oldSendKey != null && oldRecvKey != null) {
                                    cipher.mSendKey = oldSendKey.clone();
                                    cipher.mRecvKey = oldRecvKey.clone();
                                }
                                // Same retry gate as above: a retry request during the first
                                // attempt leaves the head untouched.
                                if (retryPolicy != null && retryPolicy.shouldRetry(request.path, statusCode, null) && request.retryCount < 2) {
                                    return;
                                }
                                if (request.callback != null)
                                    request.callback.onResult(false, statusCode, null);
                                if (request.viaHandler) {
                                    handleCallNextApi(request.requestId);
                                } else {
                                    synchronized (pendingRequests) {
                                        pendingRequests.remove(request);
                                    }
                                    sendNextRequest();
                                }
                                return;
                            }
                            try {
                                long begin = System.nanoTime();
                                JSONObject result = JSON.parseObject(textRspUnzip);
                                long end = System.nanoTime();
                                Logger2.logDebug(ApiHelper.this.getClass().getName(), request.path + " JSON.parseObject use time = " + (end - begin) / 1000000 + "ms");
                                if (result == null) {
                                    if (oldSendKey != null && oldRecvKey != null) {
                                        cipher.mSendKey = oldSendKey.clone();
                                        cipher.mRecvKey = oldRecvKey.clone();
                                    }
                                    if (retryPolicy != null && retryPolicy.shouldRetry(request.path, statusCode, null) && request.retryCount < 2) {
                                        return;
                                    }
                                }
                                if (request.callback != null) {
                                    boolean succeed = result != null;
                                    request.callback.onResult(succeed, statusCode, result);
                                }
                                if (request.viaHandler) {
                                    handleCallNextApi(request.requestId);
                                } else {
                                    synchronized (pendingRequests) {
                                        pendingRequests.remove(request);
                                    }
                                    sendNextRequest();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.logDebug(ApiHelper.this.getClass().getName(), request.path);
                                Logger2.logDebug(ApiHelper.this.getClass().getName(), textRsp);
                                Logger2.logDebug(ApiHelper.this.getClass().getName(), textRspUnzip);
                                if (oldSendKey != null && oldRecvKey != null) {
                                    cipher.mSendKey = oldSendKey.clone();
                                    cipher.mRecvKey = oldRecvKey.clone();
                                }
                                if (retryPolicy == null || !retryPolicy.shouldRetry(request.path, statusCode, null) || request.retryCount >= 2) {
                                    if (request.callback != null)
                                        request.callback.onResult(false, statusCode, null);
                                    if (request.viaHandler) {
                                        handleCallNextApi(request.requestId);
                                    } else {
                                        synchronized (pendingRequests) {
                                            pendingRequests.remove(request);
                                        }
                                        sendNextRequest();
                                    }
                                }
                            }
                        }
                    }

                    // Transport or HTTP error. Keys are rewound first, so the resend below
                    // encrypts from the same key state as the failed attempt.
                    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Logger2.logError(TAG, "onFailure statusCode = " + statusCode);
                        if (oldSendKey != null && oldRecvKey != null) {
                            cipher.mSendKey = oldSendKey.clone();
                            cipher.mRecvKey = oldRecvKey.clone();
                        }
                        // If the first attempt failed (retryCount 1), the same head is resent
                        // after retryCount*1000 = 1000 ms. A second failure (retryCount 2) falls
                        // to the else branch and ends the request.
                        if (request.retryCount < 2) {
                            // new Handler() attaches to the calling thread's looper, so this
                            // callback has to run on a thread that has one.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    sendNextRequest();
                                }
                            }, request.retryCount * 1000);
                        } else {
                            String text = responseBody == null ? "" : new String(responseBody);
                            if (retryPolicy != null && retryPolicy.shouldRetry(request.path, statusCode, text) && request.retryCount < 2)
                                return;

                            if (request.callback != null) {
                                request.callback.onResult(false, statusCode, null);
                            }
                            // Removed directly here, whatever viaHandler is.
                            synchronized (pendingRequests) {
                                pendingRequests.remove(request);
                            }
                            sendNextRequest();
                        }
                    }
                });

            } catch (Exception e) {
                // The post call itself threw: the request is dropped without calling its callback,
                // and the next one is sent.
                e.printStackTrace();
                Logger2.logError(TAG, e.toString());
                synchronized (pendingRequests) {
                    pendingRequests.remove(request);
                }
                sendNextRequest();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // asks the main-thread handler to drop the finished request and call the next one
    private void handleCallNextApi(String requestId) {
        Message message = new Message();
        message.what = HANDLE_MESSAGE_CALL_NEXT_API;
        Bundle bundle = new Bundle();
        bundle.putString(HANDLE_MESSAGE_DATA_API_ID, requestId);
        message.setData(bundle);
        handler.sendMessage(message);
    }


    /**
     * Queues an upload; pass a null secondFilePath for a single-file task, since that field alone
     * decides whether a second file follows. The task starts at once only if the queue was empty.
     */
    public final void addUpload(String taskId, String content, String secondContent, String fileName, String secondFileName, String filePath, String secondFilePath, UploadType type, ResponseCallback callback) {
        UploadTask task = new UploadTask();
        task.taskId = taskId;
        task.content = content;
        task.secondContent = secondContent;
        task.fileName = fileName;
        task.secondFileName = secondFileName;
        task.filePath = filePath;
        task.secondFilePath = secondFilePath;
        task.type = type;
        task.callback = callback;
        synchronized (uploadQueue) {
            uploadQueue.add(task);
            if (uploadQueue.size() == 1) {
                processNextUpload();
            }
        }
    }

    /**
     * Returns the sent fraction from 0 to 1 across both files, or 0 when the task is not queued or
     * totalBytes is unknown. Example: files of 600 and 400 bytes give totalBytes 1000; with the
     * first file done and 100 bytes of the second sent, the result is (600+100)/1000 = 0.7.
     */
    public final float getUploadProgress(String taskId) {

        synchronized (uploadQueue) {
            for (UploadTask e : uploadQueue) {
                if (e.taskId.equals(taskId))
                    return e.totalBytes > 0 ? (float) (e.secondBytesSent + e.bytesSent) / (float) e.totalBytes : 0.0F;
            }
        }
        return 0.0F;
    }

    /**
     * Polled by FileUploader between chunks; once cancelAll clears the queue this turns false and
     * writing stops.
     */
    private boolean isQueued(UploadTask task) {
        synchronized (uploadQueue) {
            return uploadQueue.contains(task);
        }
    }

    /**
     * Requests an upload URL for the queue head. It both starts the next task and retries the
     * current one, because a task leaves the head only on final success or failure.
     */
    public final void processNextUpload() {

        UploadTask task;
        synchronized (uploadQueue) {
            if (uploadQueue.size() == 0) {
                return;
            }
            task = uploadQueue.get(0);
        }
        try {
            requestUploadUrl(task);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 请求OSS上传授权密钥
    private void requestUploadUrl(final UploadTask task) throws UnsupportedEncodingException {
        // Each call is one attempt toward the limit of three in handleUploadFailure.
        task.retries++;

        // Fresh for each attempt: the GUID is the MD5 hex of a random UUID and goes into both the
        // query and the signature.
        String newGUID = Md5.hash(UUID.randomUUID().toString());
        String fN = task.useSecond ? task.secondFileName : task.fileName;
        String md5String = task.useSecond ? task.secondContent : task.content;
        // fileMD5 is the Base64 of the raw MD5 digest of the content string, not of the file bytes
        // streamed later.
        String fileMD5 = new String(Base64Codec.encode(Md5.hashBytes(md5String)));
        // Signature input joins the values with '+', e.g. tokenId 't', tokenKey 7, name 'a.jpg',
        // fileMD5 F and guid G give MD5 of 't+7+a.jpg+F+G'; only the file-name part of fN enters
        // it, while the query sends fN as given.
        String md5 = Md5.hash(String.format("%s+%d+%s+%s+%s", this.tokenId, this.tokenKey, FileUtils.getFileName(fN), fileMD5, newGUID));
        String url = this.serverUrl + "/OSS/GetUploadUrl";
        url += String.format("?tokenID=%s", this.tokenId);
        url += String.format("&type=%d", task.type.value());
        // fileName goes into the query unencoded, while fileMD5 is URI-encoded because Base64 can
        // contain '+', '/' and '='.
        url += String.format("&fileName=%s", fN);
        url += String.format("&guid=%s", newGUID);
        url += String.format("&md5=%s", md5);
        url += String.format("&fileMD5=%s", Uri.encode(fileMD5));

        Logger2.logInfo("call uploadRequest", "fileMD5 " + fileMD5 + " ossUrl " + url);
        final ApiHelper.UploadTask task2 = task;
        this.uploadUrlClient.get(null, url, new AsyncHttpResponseHandler() {
            public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    // Both shared fields are set before the message is sent, so the transfer
                    // thread started by the handler sees this task's URL data.
                    uploadInfo = JSON.parseObject(new String(body));
                    currentUpload = task2;
                    Message message = new Message();
                    message.what = HANDLE_MESSAGE_UPLOAD_CLOUD_FILE;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleUploadFailure(statusCode, body, task2);
                }
            }

            public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handleUploadFailure(statusCode, responseBody, task2);
            }
        });
    }

    //访问 OSS文件上传url
    final class FileUploader implements Runnable {
        /**
         * Runs on its own thread. When the server answered Rapid=1 it reports the file as done
         * without sending anything; otherwise it streams the chosen file to the returned Url with
         * the returned Method and Headers. It reports the outcome to the handler as code 3 or 4
         * and never changes queue membership itself.
         */
        public void run() {
            UploadTask currentTask = currentUpload;
            JSONObject info = uploadInfo;
            FileInputStream fileInputStream = null;
            DataOutputStream dos = null;
            HttpURLConnection connection = null;
            try {
                if (info.containsKey("Rapid") && info.getIntValue("Rapid") == 1) {
                    Message message = new Message();
                    message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                    handler.sendMessage(message);
                } else {
                    File file = new File(currentTask.useSecond ? currentTask.secondFilePath : currentTask.filePath );
                    fileInputStream = new FileInputStream(file);
                    connection = (HttpURLConnection) new URL(info.getString("Url")).openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // The method name comes from the server and is upper-cased, since
                    // HttpURLConnection matches method names case-sensitively.
                    connection.setRequestMethod(info.getString("Method").toUpperCase());

                    JSONObject headers = info.getJSONObject("Headers");
                    for (String key : headers.keySet()) {
                        connection.setRequestProperty(key, headers.getString(key));
                    }
                    // setFixedLengthStreamingMode(long) exists from API 19; on older versions the
                    // connection uses its default handling of the body.
                    if(Build.VERSION.SDK_INT >= 19)
                        connection.setFixedLengthStreamingMode(file.length());
                    dos = new DataOutputStream(connection.getOutputStream());

                    // Chunk size is min(available(), 8192): a 20,000-byte file is read as 8192,
                    // 8192 and 3616 bytes, and the following read of 0 ends the loop. An empty
                    // file sends nothing.
                    int bytesAvailable = fileInputStream.available();
                    int maxBufferSize = 8192;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // Computed once per task from both paths, so the total already includes the
                    // second file while the first is being sent.
                    if(currentTask.totalBytes <= 0)
                    {
                        currentTask.totalBytes = new File(currentTask.filePath).length();
                        if(currentTask.secondFilePath != null)
                            currentTask.totalBytes += new File(currentTask.secondFilePath).length();
                    }
                    // Only the active file's counter is reset, so a retried transfer restarts its
                    // own count without erasing a finished first file.
                    if( currentTask.useSecond == false )
                    {
                        currentTask.bytesSent = 0;
                    }
                    else
                    {
                        currentTask.secondBytesSent = 0;
                    }

                    while (bytesRead > 0 && isQueued(currentTask)) {
                        dos.write(buffer, 0, bufferSize);
                        dos.flush();

                        if(currentTask.useSecond == false) {
                            currentTask.bytesSent += bytesRead;
                        }
                        else {
                            currentTask.secondBytesSent += bytesRead;
                        }
                        // throttle progress broadcasts to one per 200 ms
                        if( SystemClock.elapsedRealtime() - currentTask.lastProgressTime >= 200 )
                        {
                            currentTask.lastProgressTime = SystemClock.elapsedRealtime();
                            Intent intent = new Intent(EventNames.getFileUploadProgressChangedAction());
                            Bundle bundle = new Bundle();
                            bundle.putString(EventNames.getFileUploadMissionIdAction(), currentTask.taskId);
                            intent.putExtras(bundle);
                            context.sendBroadcast(intent);
                        }
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    // Reading the response code completes the request; only 200 counts as success.
                    int serverResponseCode = connection.getResponseCode();
                    Logger2.logInfo("uploadFile", "fileName = " + file + "\n" + " HTTP Response is : " + connection.getResponseMessage() + ": " + serverResponseCode);

                    if (serverResponseCode == 200) {
                        Message message = new Message();
                        message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                        handler.sendMessage(message);
                    }
                    fileInputStream.close();
                    dos.flush();
                    dos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                handler.sendMessage(message);
            } finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    if (dos != null)
                        dos.close();
                } catch (Exception ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }

        }
    }

    //upload failer handler
    private void handleUploadFailure(int statusCode, byte[] body, UploadTask task) {
        // While fewer than three URL requests have been made, the queue head is retried after 1000
        // * retries ms (1 s after the first failure, 2 s after the second). After the third
        // failure it reports false, removes the task and starts the next.
        Logger2.logInfo("uploadFail", "statusCode " + statusCode);
        if (task.retries < 3) {
            // new Handler() attaches to the calling thread's looper; this method is reached from
            // the HTTP callbacks and from the handler itself.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public final void run() {
                    processNextUpload();
                }
            }, 1000 * task.retries);
        } else {
            String text = body == null ? "" : new String(body);
            if (retryPolicy != null && retryPolicy.shouldRetry(task.taskId, statusCode, text) &&
                    task.retries < 3)
                return;
            if (task.callback != null) {
                task.callback.onResult(false, statusCode, null);
            }
            synchronized (uploadQueue) {
                uploadQueue.remove(task);
            }
            processNextUpload();
        }
    }

    // expands "GZIP:#<base64>#" sections of the response into their decompressed text
    static String decompressGzip(String text) throws Exception {
        // Decodes sections written as 'GZIP:#' + Base64 of gzip data + '#', keeping the text
        // around them. For 'ab GZIP:#<b64>#cd', where <b64> is the Base64 of gzipped 'xy', the
        // prefix 'ab ' is kept, the section becomes 'xy', and the tail 'cd' gives 'ab xycd'. Text
        // without 'GZIP:' is returned unchanged.
        int gzip = text.indexOf("GZIP:");
        int nextGzip = text.indexOf("GZIP:#");
        // The text starts with a bare 'GZIP:' and has no section marker, so only the 5-character
        // prefix is stripped: 'GZIP:{}' becomes '{}'.
        if (gzip == 0 && nextGzip < 0) {
            return text.substring(5);
        } else if (gzip >= 0 && nextGzip >= 0 && nextGzip >= gzip) {
            StringBuilder result = new StringBuilder();
            if (gzip > 0)
                result.append(text.substring(0, gzip));
            int lastEnd = gzip + 5;
            nextGzip = text.indexOf("GZIP:#");
            while (nextGzip >= 0) {
                // The closing '#' is searched for after the 6-character marker; if it is missing,
                // indexOf gives -1, the loop ends, and the rest is appended as plain text.
                int end = text.indexOf("#", nextGzip + 6);
                if (end <= nextGzip) {
                    nextGzip = -1;
                } else {
                    // The end index simplifies to end, so the slice runs from just after the
                    // marker up to the closing '#'.
                    String base64 = text.substring(nextGzip + 6, nextGzip + 6 + end - nextGzip - 6);

                    // Base64.DEFAULT accepts line breaks inside the encoded data; the inflated
                    // bytes are turned into text with the platform default charset.
                    byte[] gzipline = Base64.decode(base64, Base64.DEFAULT);

                    ByteArrayInputStream bis = new ByteArrayInputStream(gzipline);
                    ByteArrayOutputStream byteos = new ByteArrayOutputStream();
                    StreamUtils.copy(new java.util.zip.GZIPInputStream(bis), byteos);
                    byte[] unzipline = byteos.toByteArray();
                    String txt = new String(unzipline);
                    byteos.flush();
                    byteos.close();
                    bis.close();
                    int length = 0;
                    // Before the first section lastEnd can lie past nextGzip, as in the example
                    // above (8 versus 3), so length stays 0 and no text is copied twice.
                    if (lastEnd <= nextGzip)
                        length = nextGzip - lastEnd;
                    result.append(text.substring(lastEnd, lastEnd + length).replace("GZIP:", ""));
                    result.append(txt);
                    lastEnd = end + 1;
                    nextGzip = text.indexOf("GZIP:#", end);
                }
            }
            result.append(text.substring(lastEnd, lastEnd + text.length() - lastEnd));
            // The final replace removes every remaining 'GZIP:', including any inside decompressed
            // text.
            text = result.toString().replace("GZIP:", "");
        }
        return text;
    }

    /**
     * Writes the cipher object to a private file first; if that throws, it returns false and
     * leaves SharedPreferences untouched. Otherwise it stores the call number, token and server
     * URL and commits synchronously.
     */
    public final boolean saveState(SharedPreferences state, Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(
                    STATE_OBJECTS_FILENAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // ObjectOutputStream requires CryptoKeys and everything it holds to be
                // Serializable.
                oos.writeObject(this.cipher);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }

        SharedPreferences.Editor editor = state.edit();
        editor.putLong(STATE_CALL_NUMBER, this.callNumber);
        editor.putString(STATE_TOKEN_ID, this.tokenId);
        editor.putLong(STATE_TOKEN_KEY, this.tokenKey);
        editor.putString(STATE_SERVER_URL, this.serverUrl);
        editor.commit();

        return true;
    }

    /**
     * Reads the cipher back and falls back to a new CryptoKeys when the file is missing or
     * unreadable. It then enables new send and receive keys and reads the other values, defaulting
     * to 0 and the empty string. It returns false only if the fallback or the preference reads
     * throw.
     */
    public final boolean loadState(SharedPreferences state, Context context) {
        try {
            FileInputStream fis = context.openFileInput(STATE_OBJECTS_FILENAME);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                this.cipher = (CryptoKeys) ois.readObject();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            try {
                Logger2.logToFile(context, "APIHelper loadState", e.toString());
                e.printStackTrace();
                this.cipher = new CryptoKeys();
            } catch (Exception e1) {
                Logger2.logToFile(context, "APIHelper loadState", e1.toString());
                e1.printStackTrace();
                return false;
            }
        }
        try {
            this.cipher.setEnableNewRecvKey(true);
            this.cipher.setEnableNewSendKey(true);
            this.callNumber = state.getLong(STATE_CALL_NUMBER, 0);
            this.tokenId = state.getString(STATE_TOKEN_ID, "");
            this.tokenKey = state.getLong(STATE_TOKEN_KEY, 0);
            this.serverUrl = state.getString(STATE_SERVER_URL, "");
        } catch (Exception e) {
            Logger2.logToFile(context, "APIHelper loadState", e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes only the cipher file and always returns true; the preference values stay, so a later
     * loadState pairs them with a fresh CryptoKeys.
     */
    public static boolean clearState(Context context) {
        context.deleteFile(STATE_OBJECTS_FILENAME);
        return true;
    }
}
