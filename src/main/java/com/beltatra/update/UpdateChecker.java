/*
 * Checks a remote JSON descriptor for a newer app version and leads the user through downloading
 * and installing it. fetchRemoteInfo stores the ver, url, content and minVer fields in the shared
 * singleton and in SharedPreferences. checkUpdate fetches, compares the dotted version against the
 * installed versionName and shows a confirm dialog; confirming starts a background download
 * thread. That thread posts progress and results to a Handler tagged with the thread, which
 * forwards them to the current UpdateListener and opens the package installer for an APK signed
 * like the installed app. An installed version older than minVer makes the update forced:
 * declining calls ActivityTracker's finishAll, and a failed or cancelled download prompts again.
 */
package com.beltatra.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.EventNames;
import com.beltatra.utils.ActivityTracker;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;
import com.beltatra.view.ConfirmDialog;
import com.beltatra.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;

import vos.hs.R;

/**
 * This is a process-wide singleton caching the last fetched update info. context and updateUrl must
 * be assigned before fetchRemoteInfo or checkUpdate runs.
 */
public final class UpdateChecker {
    /**
     * Preference keys for the cached remote info that saveState writes and loadState reads back.
     */
    private final static String UPDATE_REMOTE_VERSION = "update_remote_version";
    private final static String UPDATE_REMOTE_MIN_VERSION = "update_remote_min_version";
	private final static String UPDATE_REMOTE_CHECK_DATE = "update_remote_check_date";
	private final static String UPDATE_REMOTE_GET_DATE = "update_remote_get_date";
	private final static String UPDATE_REMOTE_ALERT_DATE = "update_remote_alert_date";
    private final static String UPDATE_REMOTE_URL = "update_remote_url";
	private final static String UPDATE_REMOTE_CONTENT = "update_remote_content";
    private final static String UPDATE_IGNORED_VERSIONS = "update_ignored_versions";

    /**
     * Base address of the JSON descriptor; each request appends a fresh rnd query parameter to it.
     */
    public static String updateUrl;

    /**
     * Handler message codes: a progress tick, a finished download with a matching signature, and a
     * failure (an exception or a signature mismatch).
     */
    private final static int DOWN_UPDATE = 1;
    private final static int DOWN_OVER = 2;
    private final static int DOWN_FAIL = 3;
    /**
     * Used for the package manager, the default preferences, the new-version broadcast and
     * starting the installer from the Handler.
     */
    public Context context;
    /**
     * Receives download events. downloadUpdate sets it; the Handler clears it after success or
     * failure, and cancelUpdate also clears it, so events after that reach no one.
     */
    UpdateListener listener;

    /**
     * Its methods are called only from the Handler, so they run on the thread whose Looper the
     * Handler bound to when the singleton was built.
     */
    public interface UpdateListener {
        public void onDownloadProgress(int progress);
        public void onDownloadSucceeded();
        public void onDownloadFailed();
    }
    /**
     * Sets or, with null, drops the listener that hears a running download.
     */
    public void setUpdateCallback(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Built eagerly at class load, which also creates the Handler. The thread that first loads
     * this class therefore needs a Looper, or the no-argument Handler constructor throws.
     */
    private static UpdateChecker instance = new UpdateChecker();
    public static UpdateChecker getInstance() {
        return instance;
    }

    /**
     * Gets true only after a descriptor with ver and url was parsed and stored. It gets false for
     * a null body, JSON that fails to parse, missing fields or an HTTP failure.
     */
    public interface RemoteCallback {
        public void onResult(boolean succeeded);
    }

    String remoteVersion;
    String remoteContent;
    String remoteUrl;
	/**
	 * Value of minVer; null when the descriptor lacks it, which makes isForceUpdate return false.
	 */
	private String minVersion;
    /**
     * Kept in memory only: saveState does not store it, so the one-hour quiet period for
     * background prompts restarts with the process.
     */
    private Date lastPromptDate;
    /**
     * Time of the last fetch attempt, used for the one-minute throttle on fetches made without a
     * callback.
     */
    private Date checkDate;
    /**
     * Time of the last successfully parsed descriptor, used for the five-minute throttle.
     */
    private Date remoteDate;

    /**
     * While it holds the last fetched remoteVersion, isNewerVersion reports no update. It is saved
     * and loaded only on API 11 and above.
     */
    private Set<String> ignoredVersions = new HashSet<String>();

    /**
     * True from confirming the download until a download callback clears it. The progress dialog's
     * dismiss listener reads it to tell a user cancel from a dismiss made by those callbacks.
     */
    boolean downloading = false;
    /**
     * Read by the download loop after each chunk; cancelUpdate sets it and downloadUpdate resets
     * it.
     */
    boolean cancelDownload = false;

    /**
     * Loading dialog for user-started checks. It is dismissed and set to null when the fetch
     * result arrives, and it is reused if a check starts while one still exists.
     */
    private LoadingDialog waitDialog;
    private UpdateChecker() {
    }

    /**
     * Percent complete, written by the download thread. DOWN_UPDATE carries no value, so the
     * Handler reads whatever this holds when it processes the message.
     */
    private int downloadProgress;
    /**
     * Written by the download thread before the file is opened, and read on DOWN_OVER to locate
     * the APK.
     */
    private String apkPath;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries the thread that sent it. Anything from a thread that is no
            // longer downloadThread, such as one replaced by a newer download, is dropped.
            if (msg.obj != downloadThread) {
                return;
            }
            switch (msg.what) {
                case DOWN_UPDATE:
                    if(listener != null) {
                        listener.onDownloadProgress(downloadProgress);
                    }
                    break;
                case DOWN_OVER:
                    if(listener != null) {
                        listener.onDownloadSucceeded();
                    }
                    // Cleared before the file check, so the listener is dropped even when no
                    // installer starts.
                    listener = null;
                    File apkfile = new File(apkPath);
                    // If the file is gone, nothing is installed and no failure is reported.
                    if (!apkfile.exists()) {
                        return;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Needed because context need not be an Activity, and starting an activity
                    // from a non-Activity context requires a new task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
                    context.startActivity(i);
                    break;
                case DOWN_FAIL:
                    if(listener != null) {
                        listener.onDownloadFailed();
                    }
                    listener = null;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One Runnable instance serves every download thread, and run is synchronized on it, so a
     * newly started thread blocks until an earlier run returns.
     */
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(remoteUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Total size from the response, used as the denominator of the progress
                // percentage.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                String sdpath = FileCache.getInstance().getStorageRoot()+"/update";
                File file = new File(sdpath);
                if(file.isFile())file.delete();
                if (!file.exists())file.mkdirs();
                // Fixed name, so each download overwrites the previous update.apk.
                apkPath = sdpath + "/update.apk";
                File ApkFile = new File(apkPath);
                fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte buf[] = new byte[1024];
                boolean finished = false;
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // For example, with length 4096, after two full 1024-byte reads count is 2048
                    // and progress is (2048 / 4096) * 100 = 50.
                    downloadProgress = (int) (((float) count / length) * 100);
                    handler.obtainMessage(DOWN_UPDATE, Thread.currentThread()).sendToTarget();
                    // read returns -1 at end of stream; only this exit marks the download
                    // finished.
                    if (numread <= 0) {
                        finished = true;
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!cancelDownload && Thread.currentThread() == downloadThread);
                // Closed here so the whole archive is on disk before its signature is read. The
                // finally block closes again for the error paths and ignores any exception.
                fos.close();
                is.close();
                if (finished) {
                    // Only an APK signed like the installed app goes to the installer; any other
                    // is deleted and reported as a failure.
                    if (hasSameSignature(apkPath)) {
                        handler.obtainMessage(DOWN_OVER, Thread.currentThread()).sendToTarget();
                    } else {
                        ApkFile.delete();
                        handler.obtainMessage(DOWN_FAIL, Thread.currentThread()).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.obtainMessage(DOWN_FAIL, Thread.currentThread()).sendToTarget();
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception e) {}
                try { if (is != null) is.close(); } catch (Exception e) {}
                if (conn != null) conn.disconnect();
            }
        }
    };

    /**
     * Reads the signatures of the archive at path and of the installed package and compares the
     * arrays with Arrays.equals, so their count and order must match. Returns false when the
     * archive cannot be parsed, has no signatures, or the installed package is not found.
     */
    private boolean hasSameSignature(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

	/**
	 * Packs major.minor.patch into one integer, major * 1000000 + minor * 1000 + patch, and
	 * returns true when the remote value is larger. For example, local 1.2.3 packs to 1002003 and
	 * remote 1.10.0 to 1010000, so the result is true. Minor and patch must stay below 1000 for
	 * this ordering to hold, and parts after the third are ignored.
	 */
	public boolean isNewerVersion(String localVersion, String remoteVersion) {
        // A missing local version counts as older than any remote one; a missing remote version
        // never counts as newer.
        if(localVersion == null && remoteVersion != null)  return true;
        if(localVersion == null && remoteVersion == null)  return false;
        if(remoteVersion == null)  return false;
        // the ignore list is checked against the last fetched remote version
        if(ignoredVersions.contains(this.remoteVersion)) return false;
        String[] vals1 = localVersion.split("\\.");
        String[] vals2 = remoteVersion.split("\\.");

        try {
        	// A version with fewer than three parts or a non-numeric part, such as 1.2 or
        	// 1.2.3-beta, throws here and yields false. So does the empty string that
        	// getLocalVersion returns on failure.
        	int verInt1 = new Integer(vals1[0])*1000000 + new Integer(vals1[1])*1000 + new Integer(vals1[2]);
        	int verInt2 = new Integer(vals2[0])*1000000 + new Integer(vals2[1])*1000 + new Integer(vals2[2]);
        	if(verInt2 <= verInt1) {
                return false;
            }
        }catch (Exception e) {
        	return false;
        }
        return true;
    }

    /**
     * Returns the installed versionName, or the empty string if the package lookup fails.
     */
    public String getLocalVersion() {
        String localVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Uses the cached remoteVersion, which may come from loadState rather than a fresh fetch.
     */
    public boolean isUpdateAvailable() {
        return isNewerVersion(getLocalVersion(), remoteVersion);
    }

    public boolean hasNewVersion() {
        return isUpdateAvailable();
    }

    /**
     * True when the installed version is older than minVer. Because isNewerVersion checks the
     * ignore list against remoteVersion, an ignored remote version also turns off forcing.
     */
    public boolean isForceUpdate() {
        return isNewerVersion(getLocalVersion(), minVersion);
    }

    /**
     * Calls without a callback face two throttles: no fetch within one minute of the last attempt,
     * and none within five minutes of the last good parse. A call with a callback always fetches.
     * For example, a call without a callback 30 seconds after an attempt sees 30000 < 60000 and
     * returns. Math.abs makes a clock set backwards count as elapsed time too.
     */
    public final void fetchRemoteInfo(final RemoteCallback callback) {
        final Date now = new Date();
        if(callback != null || checkDate == null || Math.abs(now.getTime() - checkDate.getTime()) >= 1000 * 60) {
            // Updated before the five-minute check, so a call that then returns still restarts the
            // one-minute window.
            checkDate = now;
        }else {
            return;
        }

        if(callback != null || remoteDate == null || Math.abs(now.getTime() - remoteDate.getTime()) >= 1000 * 60 * 5) {

        }else {
            return;
        }

        // The rnd value comes from a random UUID, so each request address is unique and a cached
        // response is not reused.
        new AsyncHttpClient().get(context, updateUrl + "?rnd=" + Md5.encode(UUID.randomUUID().toString()), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                if (data == null) {
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                String response = new String(data);
                try {
                    JSONObject json = JSON.parseObject(response);
                    if (json == null) {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                        return;
                    }
                    // ver and url are required; content defaults to the empty string and minVer
                    // may be missing.
                    if(!json.containsKey("ver") || !json.containsKey("url")) {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                        return;
                    }
                    final String newVersion = json.getString("ver");
                    remoteUrl = json.getString("url");
                    remoteContent = json.containsKey("content") ? json.getString("content") : "";
					minVersion = json.getString("minVer");
                    // Set only after a parse with the required fields, so the five-minute window
                    // counts from the last usable response.
                    remoteDate = now;

                    // The broadcast goes out only when the version differs from the cached one.
                    // Because loadState restores remoteVersion, a version already seen before a
                    // restart is not broadcast again.
                    if (remoteVersion == null || !remoteVersion.equals(newVersion)) {
                        remoteVersion = newVersion;
                        Intent intent = new Intent(EventNames.getFoundNewVersionAction());
                        context.sendBroadcast(intent);
                    }
                    // Persists every successful fetch, including the new remoteDate and checkDate.
                    saveState(PreferenceManager.getDefaultSharedPreferences(context));
					if(callback != null) {
						callback.onResult(true);
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            // On a network or HTTP error, checkDate stays updated but remoteDate does not.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

	/**
	 * showProgress marks a user-started check: it shows the loading dialog and the failure or
	 * up-to-date toasts, and it skips the one-hour quiet period. A background check that is not
	 * forced returns if a prompt was shown within the last hour. forceUpdate is read from the
	 * cached minVersion before fetching, so the dialog uses that value even if the fetch changes
	 * minVersion.
	 */
	public final void checkUpdate(final Activity activity, final boolean showProgress) {
        final boolean forceUpdate = isForceUpdate();
		if (showProgress) {
			if (waitDialog == null) {
				waitDialog = LoadingDialog.create(activity,
						activity.getString(R.string.please_waiting_process));
			}
		} else if(!forceUpdate) {
            Date now = new Date();
            // For example, a prompt 59 minutes ago gives 3540000 ms, which is within 3600000, so
            // nothing is fetched.
            if(lastPromptDate != null && Math.abs(now.getTime() - lastPromptDate.getTime()) <= 60 * 60 * 1000) {
                return;
            }
        }

		activity.getApplication();
        // A non-null callback always passes the throttles in fetchRemoteInfo.
        this.fetchRemoteInfo(new RemoteCallback() {
            @Override
            public void onResult(boolean succeeded) {
                if (showProgress && waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                if(!succeeded) {
                    if(showProgress) Toast.makeText(activity, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!isUpdateAvailable()) {
                    if(showProgress) Toast.makeText(activity, activity.getString(R.string.current_version_is_the_last), Toast.LENGTH_LONG).show();
                    return;
                }

                // Starts the quiet period only when a dialog is actually shown, not whenever a
                // check runs.
                lastPromptDate = new Date();
                String content = activity.getResources().getString(R.string.version) + ":  " + remoteVersion;
                content += "\n" + activity.getResources().getString(R.string.content) + ":  \n" + remoteContent;
                final ConfirmDialog confirmDialog = new ConfirmDialog(activity, activity.getResources().getString(R.string.get_new_version), content, forceUpdate, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The cast requires the application class to be IMClientApplication.
                        final IMClientApplication app = (IMClientApplication) activity.getApplication();
                        final ProgressDialog pd = new ProgressDialog(activity);
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.setTitle(activity.getString(R.string.title_hint));
                        pd.setMessage(activity.getString(R.string.downloading_apk));
                        pd.setProgress(0);
                        pd.setMax(100);
                        pd.setIndeterminate(false);
                        pd.setCanceledOnTouchOutside(false);
                        // The back key can dismiss this dialog, which reaches the dismiss listener
                        // below.
                        pd.setCancelable(true);
                        // A blank number format hides the count next to the bar; this setter
                        // exists only from API 11.
                        if (Build.VERSION.SDK_INT >= 11) {
                            pd.setProgressNumberFormat("");
                        }
                        pd.show();
                        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dia) {
                                // The download callbacks clear downloading before dismissing, so
                                // only a dismiss during the download, such as the back key,
                                // cancels it. A forced update then starts a new check with
                                // progress.
                                if (downloading) {
                                    IMClientApplication.getUpdateChecker().cancelUpdate();
                                    downloading = false;
                                    if (isForceUpdate()) {
                                        checkUpdate(activity, true);
                                    }
                                }
                            }
                        });
                        // Set before the download starts, so a dismiss right away is treated as a
                        // cancel.
                        downloading = true;
                        IMClientApplication.getUpdateChecker().downloadUpdate(new UpdateChecker.UpdateListener() {
                            @Override
                            public void onDownloadProgress(int progress) {
                                pd.setProgress(progress);
                            }

                            @Override
                            public void onDownloadFailed() {
                                downloading = false;
                                pd.dismiss();
                                Toast.makeText(activity, app.getString(R.string.download_update_apk_fail),
                                        Toast.LENGTH_LONG).show();
                                // A forced update reruns the whole check, so the user is prompted
                                // again.
                                if (isForceUpdate()) {
                                    checkUpdate(activity, true);
                                }
                            }

                            @Override
                            public void onDownloadSucceeded() {
                                // The Handler opens the installer right after this callback
                                // returns.
                                downloading = false;
                                pd.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        // Declining a forced update calls finishAll on ActivityTracker instead of
                        // only closing the dialog.
                        if (forceUpdate) {
                            ActivityTracker.getInstance(context.getApplicationContext()).finishAll();
                        }
                    }
                });
                // Neither a touch outside nor the back key can close it, so the user must confirm
                // or cancel.
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            }
        });
    }

    /**
     * Resets the cancel flag, installs the listener and starts a new thread as downloadThread. Any
     * earlier thread stops at its next loop check, and the Handler drops its messages.
     */
    private void downloadUpdate(UpdateListener listener) {
        cancelDownload = false;
        this.listener = listener;
        downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * Volatile so the download loop and the Handler see a replacement thread written from another
     * thread.
     */
    private volatile Thread downloadThread;

    /**
     * The loop stops after its current chunk. With the listener cleared, later progress reaches no
     * one, no result is sent and the partial file remains.
     */
    private void cancelUpdate() {
        cancelDownload = true;
        listener = null;
    }

    /**
     * Writes only non-null fields, so keys from earlier saves stay when a field is null, then
     * commits synchronously. Exceptions are swallowed and the result is always true.
     */
    public final boolean saveState(SharedPreferences sharedPreferences) {
        try {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if (checkDate != null) {
                prefEditor.putLong(UPDATE_REMOTE_CHECK_DATE, checkDate.getTime());
            }
            if (remoteDate != null) {
                prefEditor.putLong(UPDATE_REMOTE_GET_DATE, remoteDate.getTime());
            }
            if (remoteVersion != null) {
                prefEditor.putString(UPDATE_REMOTE_VERSION, remoteVersion);
            }
            if (remoteUrl != null) {
                prefEditor.putString(UPDATE_REMOTE_URL, remoteUrl);
            }
            if (remoteContent != null) {
                prefEditor.putString(UPDATE_REMOTE_CONTENT, remoteContent);
            }
			if (minVersion != null) {
				prefEditor.putString(UPDATE_REMOTE_MIN_VERSION, minVersion);
			}
            if (Build.VERSION.SDK_INT >= 11) {
                prefEditor.putStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
            }
            prefEditor.commit();
        } catch (Exception e) {}
        return true;
    }

    /**
     * Restores only the keys that are present and leaves the other fields unchanged. Exceptions
     * are swallowed and the result is always true.
     */
    public final boolean loadState(SharedPreferences sharedPreferences) {
        try {
            if (sharedPreferences.contains(UPDATE_REMOTE_CHECK_DATE)) {
                long time = sharedPreferences.getLong(UPDATE_REMOTE_CHECK_DATE, 0);
                checkDate = new Date(time);
            }
            if (sharedPreferences.contains(UPDATE_REMOTE_GET_DATE)) {
                long time = sharedPreferences.getLong(UPDATE_REMOTE_GET_DATE, 0);
                remoteDate = new Date(time);
            }
            if (sharedPreferences.contains(UPDATE_REMOTE_VERSION)) {
                remoteVersion = sharedPreferences.getString(UPDATE_REMOTE_VERSION, "");
            }
            if (sharedPreferences.contains(UPDATE_REMOTE_URL)) {
                remoteUrl = sharedPreferences.getString(UPDATE_REMOTE_URL, "");
            }
            if (sharedPreferences.contains(UPDATE_REMOTE_CONTENT)) {
                remoteContent = sharedPreferences.getString(UPDATE_REMOTE_CONTENT, "");
            }
			if (sharedPreferences.contains(UPDATE_REMOTE_MIN_VERSION)) {
				minVersion = sharedPreferences
						.getString(UPDATE_REMOTE_MIN_VERSION, "");
			}
			if (Build.VERSION.SDK_INT >= 11) {
                ignoredVersions = sharedPreferences.getStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
            }
        } catch (Exception e) {}
        return true;
    }
}
