// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (share and sign-in service, not served).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
