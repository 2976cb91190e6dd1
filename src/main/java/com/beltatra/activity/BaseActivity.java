/*
 * Base activity that ties its lifecycle to an activity tracker, an optional connection to
 * CoreService and an optional broadcast receiver. onCreate reports to the tracker and, when
 * bindService is true, builds a CoreServiceConnection whose listener stores the binder in service
 * and then calls onServiceReady. onStart connects the service and registers a receiver for the
 * actions that configureFilter added. onStop disconnects and unregisters, and onDestroy
 * disconnects again. Subclasses receive broadcasts through onBroadcastReceived.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceConnection;
import com.beltatra.utils.ActivityTracker;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;

public abstract class BaseActivity extends Activity {

    /**
     * Read only in onCreate, so it must be changed before super.onCreate runs. When it is false,
     * serviceConnection stays null, every connect and disconnect is skipped, and service is never
     * set.
     */
    protected boolean bindService = true;

    /**
     * Null until the listener's onConnected runs, and null again after onDisconnected.
     */
    protected CoreService.ServiceBinder service;
    private CoreServiceConnection serviceConnection;
    private BroadcastReceiver receiver;
    private IntentFilter receiverFilter;

    /**
     * Checked on every onStart.
     */
    protected boolean registerReceiver = true;
    protected int delayMillis = 200;

    private DelayedTrigger delayTask;
    /**
     * The trigger is created on the first call and then reused, so later calls schedule the same
     * instance again with the current delayMillis.
     */
    public final void startDelayTask() {
        if (delayTask == null) {
            delayTask = new DelayedTrigger() {
                @Override
                protected void onTimeout() {
                }
            };
        }
        delayTask.scheduleTimeout(delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.logInfo("BaseActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // The tracker is told about the activity before the service connection exists.
        ActivityTracker.getInstance(getApplicationContext()).onActivityCreated(this);
        if (bindService) {
            serviceConnection = new CoreServiceConnection(this);
            serviceConnection.listener = new CoreServiceConnection.ServiceListener() {
                @Override
                public void onConnected(CoreService.ServiceBinder binder) {
                    service = binder;
                    onServiceReady();
                }

                @Override
                public void onDisconnected() {
                    service = null;
                }
            };
        }
    }

    /**
     * Hook called after each onConnected, once service already holds the new binder; the default
     * does nothing.
     */
    public void onServiceReady() {

    }

    @Override
    protected void onDestroy() {
        Logger2.logInfo("BaseActivity", "onDestroy");
        ActivityTracker.getInstance(getApplicationContext()).onActivityDestroyed(this);
        // Null when bindService was false.
        if (serviceConnection != null) {
            serviceConnection.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        if (serviceConnection != null) {
            // The connection is opened on every start and closed in onStop, so the binder is only
            // expected while the activity is started.
            serviceConnection.connect();
        }
        ActivityTracker.getInstance(getApplicationContext()).onActivityStarted(this);
        if (registerReceiver) {
            // The filter is built once per instance and kept across restarts, so configureFilter
            // runs at most once.
            if (receiverFilter == null) {
                receiverFilter = new IntentFilter();
                configureFilter(receiverFilter);
            }
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        BaseActivity.this.onBroadcastReceived(intent);
                    }
                };
            }
            // only register when a subclass added actions to the filter
            if (receiverFilter.countActions() > 0) {
                registerReceiver(receiver, receiverFilter);
            } else {
                // Dropping the receiver means onStop won't unregister something that was never
                // registered. Because the filter is cached, an empty filter stays empty and later
                // starts never register either.
                receiver = null;
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        ActivityTracker.getInstance(getApplicationContext()).onActivityStopped(this);
        if (serviceConnection != null) {
            serviceConnection.disconnect();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            // Cleared so the next onStart builds and registers a fresh receiver.
            receiver = null;
        }
        super.onStop();
    }

    /**
     * Called on the main thread for each broadcast whose action is in the filter.
     */
    protected abstract void onBroadcastReceived(Intent intent);

    /**
     * Subclasses add actions here; adding none disables the receiver.
     */
    protected abstract void configureFilter(IntentFilter filter);

}
