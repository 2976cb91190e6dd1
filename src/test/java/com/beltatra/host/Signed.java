package com.beltatra.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.beltatra.service.CoreService;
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
        Signed s = new Signed(AppHost.start(null));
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
            s.binder.login(account, Md5.ofString("123456"));
            if (!s.until(s.binder::isLoggedIn)) {
                throw new IllegalStateException(account + " not signed in");
            }
        }
        return s;
    }

    /** Runs the looper until the condition holds, at most 20 s. */
    public boolean until(BooleanSupplier condition) {
        return host.runUntil(condition, 20);
    }

    public void close() {
        host.close();
    }
}
