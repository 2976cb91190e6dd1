// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (push service, not
// served). There is no Xiaomi push service here: registration is kept and logged, and no token
// or message ever arrives; the app's own push socket carries its notices.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String appId;
    private static String appKey;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
        Logger.log("registerPush " + appId + " (no Xiaomi push service on this device)");
    }

    /**
     * Clears the notifications that push messages posted; this stand-in posts none.
     */
    public static void clearNotification(Context context) {
        Logger.log("clearNotification");
    }
}
