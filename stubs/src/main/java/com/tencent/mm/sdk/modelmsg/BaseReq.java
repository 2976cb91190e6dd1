// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.BaseReq (share service, not served).
package com.tencent.mm.sdk.modelmsg;

public abstract class BaseReq {
    public String transaction;
}
