/*
 * Binds an activity to CoreService and relays the outcome to listener. connect starts a bind with
 * BIND_AUTO_CREATE, and the system then calls onServiceConnected; disconnect unbinds and tells the
 * listener itself, because the system does not call onServiceDisconnected for a deliberate unbind.
 */
package com.beltatra.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds an activity to CoreService. connect/bind and disconnect/unbind are the same calls under
 * the names the two base activities use; disconnecting twice is harmless.
 */
public class CoreServiceConnection implements ServiceConnection {

    public interface ServiceListener {
        void onConnected(CoreService.ServiceBinder binder);

        void onDisconnected();
    }

    /**
     * May be null; it should be set before connect so that the connection callback reaches it.
     */
    public ServiceListener listener;

    private final Activity activity;
    /**
     * Holds what bindService returned, so after a failed bind disconnect does nothing.
     */
    private boolean bound = false;

    public CoreServiceConnection(Activity activity) {
        this.activity = activity;
    }

    public final void connect() {
        if (!bound) {
            bound = activity.bindService(new Intent(activity, CoreService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public final void disconnect() {
        if (bound) {
            // Cleared before unbinding, so a second disconnect is a no-op.
            bound = false;
            activity.unbindService(this);
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    public final void bind() {
        connect();
    }

    public final void unbind() {
        disconnect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder of any other type is ignored, and the listener is not told.
        if (listener != null && service instanceof CoreService.ServiceBinder) {
            listener.onConnected((CoreService.ServiceBinder) service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (listener != null) {
            listener.onDisconnected();
        }
    }
}
