// Stand-in for the Xiaomi push SDK's PushMessageHandler (push service, not served): the component the app
// switches off when it uses another push channel. It does no work.
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushMessageHandler extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
