package com.beltatra.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.beltatra.api.ApiHelper;
import com.beltatra.host.AppHost;
import com.beltatra.message.EventNames;
import com.beltatra.utils.Md5;

import java.util.function.BooleanSupplier;

/**
 * The app's process with no screen, signed in through CoreService's binder as the login screen
 * does: for tests of the service and manager layer.
 */
public final class Signed {
    public final AppHost host;
    public CoreService.ServiceBinder binder;

    private Signed(AppHost host) {
        this.host = host;
    }

    /** Starts the process and binds CoreService; signs in when account is not null. */
    public static Signed in(String account) {
        // a new process starts with an empty request queue; the singleton outlives the last test
        ApiHelper.getInstance().cancelAll();
        Signed s = new Signed(AppHost.start(null));
        // as on Android, where the bind creates the service when the process has none
        s.host.app.startService(new Intent(s.host.app, CoreService.class));
        s.host.pump();
        s.host.app.bindService(new Intent(s.host.app, CoreService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                s.binder = (CoreService.ServiceBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        if (!s.until(() -> s.binder != null) ) {
            throw new IllegalStateException("CoreService not bound");
        }
        if (account != null) {
            boolean[] pushSigned = new boolean[1];
            s.host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pushSigned[0] |= CorePushService.ON_SIGN_SUCCESS.equals(intent.getStringExtra(EventNames.getStateCodeAction()));
                }
            }, new IntentFilter(EventNames.getNotifyClientStateChangedAction()));
            s.binder.login(account, Md5.ofString("123456"));
            // signed in, and the push link too, so what the server pushes from now on arrives
            if (!s.until(() -> s.binder.isLoggedIn() && pushSigned[0])) {
                throw new IllegalStateException(account + " not signed in");
            }
        }
        return s;
    }

    /** Runs the looper until the condition holds, at most 20 s. */
    public boolean until(BooleanSupplier condition) {
        return host.runUntil(condition, 20);
    }

    /** Lets a sign-in and the requests under way finish, then ends the process. */
    public void close() {
        host.runUntil(() -> !binder.coreService.signing && ApiHelper.getInstance().pendingRequests.isEmpty(), 10);
        host.close();
        ApiHelper.getInstance().cancelAll();
    }
}
