/*
 * Base for fragment activities: it binds the core service while started, reports lifecycle steps
 * to ActivityTracker, registers an optional broadcast receiver and offers one reusable delayed
 * callback. Subclasses set the two flags before super.onCreate, describe their broadcasts in
 * configureFilter and receive them in onIntentReceived. coreService is set just before
 * onServiceConnected runs and cleared just before onServiceDisconnected runs.
 */
package com.beltatra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceConnection;
import com.beltatra.utils.ActivityTracker;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;

public abstract class BaseFragmentActivity extends FragmentActivity {

    private DelayedTrigger delayedTask;
    private BroadcastReceiver actionReceiver;
    private IntentFilter actionFilter;

    /**
     * 是否在 onStart/onStop 中绑定和解绑核心服务
     */
    protected boolean bindServiceEnabled = true;

    /**
     * 具体需要的时候，在 onCreate 中设置为 false
     */
    protected boolean registerReceiverEnabled = true;

    /**
     * Created in onCreate only when bindServiceEnabled is true; onStart and onStop then bind and
     * unbind it, so turning that flag on after onCreate would make them call a null connection.
     */
    private CoreServiceConnection serviceConnection;

    /**
     * Delay in milliseconds used by scheduleDefaultDelay.
     */
    protected int delayMillis = 200;

    protected CoreService.ServiceBinder coreService;

    public final void cancelDelayed() {
        if (delayedTask != null) {
            delayedTask.reset();
        }
    }

    //延迟多少毫秒之后执行 onDelay 事件.
    public final void scheduleDefaultDelay() {
        scheduleDelayed(delayMillis);
    }

    /**
     * Creates the trigger once and reuses it on later calls; it calls onDelayedAction when it
     * fires, and cancelDelayed resets this same instance.
     */
    public final void scheduleDelayed(int delay) {
        if (delayedTask == null) {
            delayedTask = new DelayedTrigger() {
                @Override
                protected final void onTimeout() {
                    onDelayedAction();
                }
            };
        }
        delayedTask.scheduleTimeout(delay);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Logger2.logInfo("BaseActivity", "onCreate");
        super.onCreate(icicle);
        getApplication();
        ActivityTracker.getInstance(getApplicationContext()).onActivityCreated(this);

        //创建IM客户端服务的连接
        if (bindServiceEnabled) {
            serviceConnection = new CoreServiceConnection(this);
            serviceConnection.listener = new CoreServiceConnection.ServiceListener() {
                @Override
                public final void onConnected(CoreService.ServiceBinder coreServiceBinder) {
                    coreService = coreServiceBinder;
                    onServiceConnected();
                }

                @Override
                public final void onDisconnected() {
                    coreService = null;
                    onServiceDisconnected();
                }
            };
        }
    }

    public void onServiceConnected() {
    }

    public void onServiceDisconnected() {
    }

    @Override
    protected void onDestroy() {
        Logger2.logInfo("BaseActivity", "onDestroy");
        getApplication();
        ActivityTracker.getInstance(getApplicationContext()).onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Binding on start and unbinding on stop means coreService is normally present only while
        // the activity is started.
        if (bindServiceEnabled) {
            serviceConnection.bind();
        }
        getApplication();
        ActivityTracker.getInstance(getApplicationContext()).onActivityStarted(this);

        // The filter is built once through configureFilter and cached. If it names no action, no
        // receiver is registered and the receiver field is dropped, so onStop has nothing to
        // unregister.
        if (registerReceiverEnabled) {
            if (actionFilter == null) {
                actionFilter = new IntentFilter();
                configureFilter(actionFilter);
            }

            if (actionReceiver == null) {
                actionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onIntentReceived(intent);
                    }
                };
            }

            if (actionFilter.countActions() > 0) {
                registerReceiver(actionReceiver, actionFilter);
            } else {
                actionReceiver = null;
            }
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (bindServiceEnabled) {
            serviceConnection.unbind();
        }

        getApplication();
        ActivityTracker.getInstance(getApplicationContext()).onActivityStopped(this);

        // Unregistered on every stop and nulled, so the next onStart builds and registers a fresh
        // receiver.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        super.onStop();
    }

    /**
     * 延迟任务到期时调用
     */
    protected abstract void onDelayedAction();

    protected abstract void onIntentReceived(Intent intent);

    protected abstract void configureFilter(IntentFilter filter);
}
