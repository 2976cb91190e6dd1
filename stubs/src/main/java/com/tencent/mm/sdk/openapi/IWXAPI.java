// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (share service, not served).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.BaseReq;

public interface IWXAPI {
    /**
     * True once WeChat on this device has taken the app id.
     */
    boolean registerApp(String appId);

    /**
     * True when the request was handed to WeChat.
     */
    boolean sendReq(BaseReq req);
}
