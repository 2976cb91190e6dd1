// Stand-in for the Huawei push SDK's com.huawei.android.pushagent.api.PushManager (push service,
// not served). There is no Huawei push service here: requests are logged and kept, and no token
// ever arrives; the app's own push socket carries its notices.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final Map<PushFeature, Boolean> features = new EnumMap<PushFeature, Boolean>(PushFeature.class);

    public enum PushFeature {
        LOCATION_BASED_MESSAGE
    }

    public static void requestToken(Context context) {
        Log.i(TAG, "requestToken: no Huawei push service on this device");
    }

    public static synchronized void enableFeature(Context context, PushFeature feature, boolean enabled) {
        features.put(feature, enabled);
    }
}
