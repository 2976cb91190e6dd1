// Stand-in for Tencent Bugly's com.tencent.bugly.crashreport.CrashReport. The served AAR
// (crashreport 4.1.9.3) is not used: its initCrashReport replaces the process-wide uncaught
// exception handler, loads a native crash handler built only for Android devices and uploads to
// Bugly's own fixed server, none of which can run under Robolectric here. This one keeps the
// settings it is given and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    private static String appId;
    private static UserStrategy userStrategy;

    public static class UserStrategy {
        private final Context context;
        private String appChannel;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public synchronized UserStrategy setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public synchronized String getAppChannel() {
            return appChannel;
        }
    }

    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.userStrategy = strategy;
        Log.i(TAG, "crash reporting off (stand-in), app id " + appId + ", channel "
                + (strategy != null ? strategy.getAppChannel() : null));
    }
}
