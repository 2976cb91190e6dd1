// Stand-in for the Huawei push SDK's PushService (push service, not served): the component the
// app switches off when it uses another push channel. It does no work.
package com.huawei.android.pushagent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
