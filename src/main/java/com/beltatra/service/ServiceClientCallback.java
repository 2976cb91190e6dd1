/*
 * Turns each NotifyClient event into a start of CoreService, with the event named by which extra
 * key the intent carries. Each callback builds its own intent, so events are delivered in the
 * order the client reports them.
 */
package com.beltatra.service;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.NotifyClient;
import com.beltatra.utils.Logger2;

import android.content.Intent;

final class ServiceClientCallback implements NotifyClient.ClientCallback {

    final CorePushService service;
    
    ServiceClientCallback(CorePushService service) {
        this.service = service;
    }

    /**
     * The extra's value is empty; only the presence of the ON_SIGN_SUCCESS key tells CoreService
     * which event happened, and the same holds for the other status callbacks.
     */
    @Override
    public final void onSignSuccess() {
        Logger2.logDebug("CorePushService", "notifyClient onSignSuccess");
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        intent.putExtra(CorePushService.ON_SIGN_SUCCESS, "");
        service.startService(intent);
    }

    @Override
    public final void onSignFail() {
        Logger2.logDebug("CorePushService", "notifyClient onSignFail");
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        intent.putExtra(CorePushService.ON_SIGN_FAIL, "");
        service.startService(intent);
    }

    @Override
    public final void onConnecting() {
        Logger2.logDebug("CorePushService", "notifyClient onConnecting");
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        intent.putExtra(CorePushService.ON_CONNECTING, "");
        service.startService(intent);
    }

    @Override
    public final void onConnectFail() {
        Logger2.logDebug("CorePushService", "notifyClient onConnectFail");
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        intent.putExtra(CorePushService.ON_CONNECT_FAIL, "");
        service.startService(intent);
    }

    @Override
    public final void onDisconnect() {
        Logger2.logDebug("CorePushService", "notifyClient onDisconnect");
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        intent.putExtra(CorePushService.ON_DISCONNECT, "");
        service.startService(intent);
    }

    @Override
    public final void onReceiveTransferMessage(short protocol, JSONObject json) {
        Intent intent = new Intent();
        intent.setClass(service, CoreService.class);
        // A null payload is sent as "{}", so the message extra is always a JSON string.
        String str = json == null ? "{}" : json.toString();
        intent.putExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE, str);
        // A negative protocol is left off, so a missing child-protocol extra means there is none;
        // for example, protocol 3 adds a short extra 3, while -1 adds nothing.
        if (protocol >= 0) {
            intent.putExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL, protocol);
        }
        service.startService(intent);
    }
}
