package com.beltatra.activity;

import android.content.Context;

import com.beltatra.message.AppInfo;

public final class XWalkLauncher
{
    /**
     * This form passes true for shareAble.
     */
    public static void open(final Context context, final AppInfo appInfo, final String url, final String appEvent, final String title, final boolean pushing) {
        openInternal(context, appInfo, url, appEvent, title, pushing, true);
    }
    
    public static void open(final Context context, final AppInfo appInfo, final String url, final String appEvent, final String title, final boolean pushing, final boolean shareAble) {
        openInternal(context, appInfo, url, appEvent, title, pushing, shareAble);
    }
    
    /**
     * Passes no AppInfo and no appEvent, with pushing false and shareAble true.
     */
    public static void openUrl(final Context context, final String url, final String title, final int requestCode) {
        WebViewBaseActivity.startWebView(XWalkViewActivity.class, context, null, url, null, title, false, true, requestCode);
    }
    
    /**
     * Always passes -1 as the requestCode, which openUrl lets the caller set.
     */
    private static void openInternal(final Context context, final AppInfo appInfo, final String url, final String appEvent, final String title, final boolean pushing, final boolean shareAble) {
        WebViewBaseActivity.startWebView(XWalkViewActivity.class, context, appInfo, url, appEvent, title, pushing, shareAble, -1);
    }
}
