package com.beltatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;

/**
 * Brings the services back: CorePushService broadcasts the service alarm when it is destroyed
 * while signed, and the system sends the boot broadcast.
 */
public class AlarmServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logInfo("AlarmServiceReceiver", "onReceive " + intent);
        context.startService(new Intent(context, CoreService.class));
        context.startService(new Intent(context, CorePushService.class));
    }
}
