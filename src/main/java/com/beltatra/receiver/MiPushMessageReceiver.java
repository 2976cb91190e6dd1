package com.beltatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;

/**
 * Xiaomi push entry point (a component the application enables when MiPush is configured). A
 * push only wakes CoreService, which then syncs over its own channel.
 */
public class MiPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logInfo("MiPushMessageReceiver", "onReceive " + intent);
        context.startService(new Intent(context, CoreService.class));
    }
}
