// Stand-in for the Huawei push SDK's PushEventReceiver (push service, not served): the component the app
// switches off when it uses another push channel. It does no work.
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
