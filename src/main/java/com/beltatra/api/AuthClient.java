/*
 * Logs a user in by posting credentials to the server's /api/Authorize endpoint and reports the
 * outcome to an AuthListener as an AuthResult. A successful reply fills the public uid, tokenId,
 * tokenKey and serverUrl fields; saveState writes those fields to SharedPreferences and loadState
 * reads them back. The server can send the request on to another host once, through a -2 result
 * carrying TargetUrl. A first login clears online-user and team caches before the request. A
 * relogin is marked Renew=1, and the loggingIn flag drops any relogin that arrives while another
 * is still waiting for its reply. All requests go through one lazily built AsyncHttpClient.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.ManifestMeta;
import com.beltatra.util.DeviceUtils;
import com.beltatra.utils.Logger2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.params.HttpProtocolParams;

public final class AuthClient {

    /**
     * Preference keys shared by saveState and loadState; renaming one makes loadState fall back to
     * its defaults for state saved under the old key.
     */
    private static final String STATE_UID = "Authorize_UID";
    private static final String STATE_TOKEN_ID = "Authorize_TokenID";
    private static final String STATE_TOKEN_KEY = "Authorize_TokenKey";
    private static final String STATE_SERVER_URL = "Authorize_ServerURL";
    private static final String STATE_DEBUG_MODE = "Authorize_DebugMode";
    private static final String STATE_DEBUG_SERVER = "Authorize_DebugServer";

    public interface AuthListener {
        void onResult(AuthResult result);
    }

    /**
     * Each value carries the server's numeric Result code, which valueOf maps back; NETWORK_ERROR
     * and SERVER_ERROR are set by the client itself for transport and parse failures.
     */
    public enum AuthResult {
        NETWORK_ERROR(-101), SERVER_ERROR(-100), SERVER_EXPIRED(-5), SESSION_ALREADY_EXISTS(-3), DISABLED(-1), VALID_FAIL(0), VALID_SUCCESS(1);

        private int value = 0;

        AuthResult(int value) {    //    must    have    constructor
            this.value = value;
        }

        /**
         * Any code not listed, for example -2 or 7, yields VALID_FAIL.
         */
        public static AuthResult valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case -101:
                    return NETWORK_ERROR;
                case -100:
                    return SERVER_ERROR;
                case -5:
                    return SERVER_EXPIRED;
                case -3:
                    return SESSION_ALREADY_EXISTS;
                case -1:
                    return DISABLED;
                case 0:
                    return VALID_FAIL;
                case 1:
                    return VALID_SUCCESS;
                default:
                    return VALID_FAIL;
            }
        }
    }

    public AuthListener listener;

    /**
     * Shared by every AuthClient instance and built on the first getHttpClient call.
     */
    private static AsyncHttpClient httpClient = null;

    public static AsyncHttpClient getHttpClient() {
        if (httpClient != null) {
            return httpClient;
        }

        httpClient = new AsyncHttpClient();
        httpClient.setUserAgent("android");

        // Turns off the Expect: 100-continue handshake, so the POST body is sent at once instead
        // of after an interim server reply.
        HttpProtocolParams.setUseExpectContinue(httpClient.getHttpClient().getParams(), false);

        return httpClient;
    }

    /**
     * Session values taken from a successful reply; serverUrl is the reply's ServerUrl field, not
     * the host that was posted to.
     */
    public long uid;
    public String tokenId;
    public long tokenKey;
    public String serverUrl;
    /**
     * When debugMode is set, doLogin posts to debugServer instead of the manifest's login URL;
     * both values are persisted with the session.
     */
    public boolean debugMode;
    public String debugServer;

    public boolean firstLogin; // first login or relogin
    /**
     * Set only for relogins and cleared in both response callbacks, so a second relogin arriving
     * before the reply returns without sending anything.
     */
    private boolean loggingIn = false;

    /**
     * Passes no host, so doLogin picks it from the debug settings or the manifest.
     */
    public final void login(final Context context, String loginId, String pwd, boolean isFirstLogin) {
        doLogin(context, null, loginId, pwd, isFirstLogin);
    }

    /**
     * specificUrl is non-null only on the retry that follows a -2 reply, which is what stops the
     * server's forwarding from repeating.
     */
    private void doLogin(final Context context, final String specificUrl, final String loginId, final String pwd, final boolean isFirstLogin) {
        firstLogin = isFirstLogin;
        if (!firstLogin) {
            if (loggingIn) {
                return;
            }
            loggingIn = true;
        }

        // The caches are cleared only on a first login; a relogin keeps them.
        if (isFirstLogin) {
            // clear relative caches
            OnlineUserManager.getInstance();
            OnlineUserManager.clearCaches();
            TeamManager.getInstance();
            TeamManager.clearCache();
        }

        Logger2.logInfo("APIHelper", "Login " + specificUrl + " " + loginId + " firstLogin:" + isFirstLogin);

        // versionName stays empty if the package lookup fails, and the request is still sent.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Host priority: the forwarded URL, then debugServer when debugMode is on, then the login
        // server URL from the manifest.
        final String baseUrl = specificUrl != null ? specificUrl : (debugMode ? debugServer : ManifestMeta.getLoginServerUrl(context));
        String url = baseUrl + "/api/Authorize";
        RequestParams params = new RequestParams();
        params.add("ID", loginId);
        params.add("Password", pwd);
        params.add("ClientType", "1");
        params.add("GUID", DeviceUtils.getGuid(context));
        params.add("Version", versionName);
        params.add("device", Build.MODEL + ",SDK=" + Build.VERSION.SDK_INT);

        // Renew=1 tells the server this is a relogin of an existing session.
        if (!isFirstLogin) {
            params.add("Renew", "1");
        }
        AsyncHttpClient httpClient = getHttpClient();
        httpClient.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Cleared first, so a forwarded relogin started below is not dropped by its own
                // loggingIn check.
                loggingIn = false;
                if (statusCode == 200 && responseString != null) {
                    Logger2.logDebug("APIHelper", "Login result " + responseString);
                    try {
                        JSONObject json = JSON.parseObject(responseString);
                        // A body that parses to null is reported as SERVER_ERROR.
                        if (json == null) {
                            if (listener != null) {
                                listener.onResult(AuthResult.SERVER_ERROR);
                            }
                            return;
                        }

                        int retCode = json.getIntValue("Result");
                        // Only code 1 stores the session; the caller must call saveState
                        // afterwards to persist it.
                        if (retCode == 1) {
                            uid = json.getLong("UID");
                            tokenId = json.getString("TokenID");
                            tokenKey = json.getLong("TokenKey");
                            serverUrl = json.getString("ServerUrl");
                            if (listener != null) {
                                listener.onResult(AuthResult.VALID_SUCCESS);
                            }
                        } else if (retCode == -2 && specificUrl == null) {
                            String targetUrl = json.getString("TargetUrl");
                            doLogin(context, targetUrl, loginId, pwd, isFirstLogin);
                        } else if (retCode == AuthResult.SESSION_ALREADY_EXISTS.value) {
                            if (listener != null) {
                                listener.onResult(AuthResult.SESSION_ALREADY_EXISTS);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResult(AuthResult.valueOf(retCode));
                            }
                        }
                        // Returning here skips the SERVER_ERROR fallback below, which is reached
                        // only on a non-200 status, a null body or a JSONException.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onResult(AuthResult.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loggingIn = false;
                Logger2.logInfo("APIHelper statusCode" + statusCode, " Login onFailure " + responseString);
                if (listener != null) {
                    // A status of 400 or more means the server answered with an error; any lower
                    // status is treated as a network problem.
                    listener.onResult(statusCode >= 400 ? AuthResult.SERVER_ERROR : AuthResult.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * commit writes synchronously; the method returns true whatever commit reports.
     */
    public final boolean saveState(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(STATE_UID, uid);
        editor.putString(STATE_TOKEN_ID, tokenId);
        editor.putLong(STATE_TOKEN_KEY, tokenKey);
        editor.putString(STATE_SERVER_URL, serverUrl);
        editor.putBoolean(STATE_DEBUG_MODE, debugMode);
        editor.putString(STATE_DEBUG_SERVER, debugServer);
        editor.commit();
        return true;
    }

    /**
     * A failure reading the credentials, such as a key holding another type, is logged and returns
     * false. The debug settings are read separately: a failure there is ignored, keeps whatever
     * was already assigned, and still returns true. Missing keys give 0 or an empty string.
     */
    public final boolean loadState(SharedPreferences preferences, Context context) {
        try {
            uid = preferences.getLong(STATE_UID, 0);
            tokenId = preferences.getString(STATE_TOKEN_ID, "");
            tokenKey = preferences.getLong(STATE_TOKEN_KEY, 0);
            serverUrl = preferences.getString(STATE_SERVER_URL, "");
        } catch (Exception e) {
            Logger2.logToFile(context, "Authorize loadState", e.toString());
            e.printStackTrace();
            return false;
        }

        try {
            debugMode = preferences.getBoolean(STATE_DEBUG_MODE, false);
            debugServer = preferences.getString(STATE_DEBUG_SERVER, "");
        } catch (Exception e) {
            // ignore
        }
        return true;
    }
}
