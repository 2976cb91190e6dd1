// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (share and sign-in service, not served).
// A share needs the QQ client (com.tencent.mobileqq); there is none here, so shareToQQ checks the
// request and answers the listener it is given with the error the share ends in.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int ERROR_PARAM = -5;
    private static final int ERROR_NO_CLIENT = -6;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        final UiError error;
        String targetUrl = params.getString("targetUrl");
        if (appId == null || appId.length() == 0) {
            error = new UiError(ERROR_PARAM, "缺少 appId", null);
        } else if (params.getInt("req_type", 1) == 1 && (targetUrl == null || targetUrl.length() == 0)) {
            error = new UiError(ERROR_PARAM, "传入参数有误: targetUrl", null);
        } else if (!isQQInstalled()) {
            error = new UiError(ERROR_NO_CLIENT, "未安装QQ", null);
        } else {
            error = new UiError(ERROR_NO_CLIENT, "本机的QQ分享不可用", null);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private boolean isQQInstalled() {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
