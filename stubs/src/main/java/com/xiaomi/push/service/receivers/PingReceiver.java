// Stand-in for the Xiaomi push SDK's PingReceiver (push service, not served): the component the app
// switches off when it uses another push channel. It does no work.
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
