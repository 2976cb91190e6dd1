package com.beltatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;

/**
 * Huawei push entry point (a component the application enables only on Huawei devices). A push
 * only wakes CoreService, which then syncs over its own channel.
 */
public class HuaWeiPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logInfo("HuaWeiPushReceiver", "onReceive " + intent);
        context.startService(new Intent(context, CoreService.class));
    }
}
