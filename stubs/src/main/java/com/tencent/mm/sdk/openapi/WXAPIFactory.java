// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (share service, not
// served). Its API reaches WeChat only when WeChat (com.tencent.mm) is installed; there is no
// WeChat here, so registerApp and sendReq answer false, as the real SDK does without WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.BaseReq;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registeredAppId;

            private boolean isWeChatInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean registerApp(String id) {
                if (!isWeChatInstalled()) {
                    Log.w(TAG, "registerApp " + id + ": WeChat is not installed");
                    return false;
                }
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredAppId == null || !isWeChatInstalled()) {
                    Log.w(TAG, "sendReq " + req.transaction + ": WeChat is not installed");
                    return false;
                }
                // The WeChat client that would take the request is not part of this stand-in.
                Log.w(TAG, "sendReq " + req.transaction + ": no WeChat entry point in this stand-in");
                return false;
            }
        };
    }
}
