package com.beltatra.activity;

import android.content.Context;

import com.beltatra.message.AppInfo;

public final class XWalkLauncher
{
    /**
     * This form passes true for the final flag.
     */
    public static void open(final Context context, final AppInfo appInfo, final String s, final String s2, final String s3, final boolean b) {
        openInternal(context, appInfo, s, s2, s3, b, true);
    }
    
    public static void open(final Context context, final AppInfo appInfo, final String s, final String s2, final String s3, final boolean b, final boolean b2) {
        openInternal(context, appInfo, s, s2, s3, b, b2);
    }
    
    /**
     * Passes no AppInfo and null in the slot open fills from s2, with flags false and true.
     */
    public static void openUrl(final Context context, final String s, final String s2, final int n) {
        WebViewBaseActivity.startWebView(XWalkViewActivity.class, context, null, s, null, s2, false, true, n);
    }
    
    /**
     * Always passes -1 as the last argument, which openUrl lets the caller set.
     */
    private static void openInternal(final Context context, final AppInfo appInfo, final String s, final String s2, final String s3, final boolean b, final boolean b2) {
        WebViewBaseActivity.startWebView(XWalkViewActivity.class, context, appInfo, s, s2, s3, b, b2, -1);
    }
}
