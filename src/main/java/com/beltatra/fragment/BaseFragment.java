/*
 * Base for fragments that refresh on broadcasts. Subclasses supply the actions to listen for, a
 * receive handler and refreshData. The receiver is registered in onStart and unregistered in
 * onStop. scheduleRefresh runs refreshData after delayMillis, but only while a service binder is
 * set. Every onStart after the first schedules a refresh.
 */
package com.beltatra.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.beltatra.service.CoreService;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	private DelayedTrigger delayTask;
	private boolean firstStart = true;

	/**
	 * When false, onStart registers no receiver; it must be set before onStart runs.
	 */
	protected boolean receiverEnabled = true;
	/**
	 * Delay in milliseconds that scheduleRefresh passes to the trigger.
	 */
	protected int delayMillis = 200;

	protected abstract void addActions(IntentFilter filter);

	protected abstract void onReceive(Context context, Intent intent);

	protected abstract void refreshData();

	protected CoreService.ServiceBinder service;
	
	/**
	 * Creates the DelayedTrigger on first use and reuses it for every later call.
	 */
	public final void scheduleRefresh() {
		if (this.delayTask == null) {
			this.delayTask = new DelayedTrigger() {
				@Override
				protected void onTimeout() {
					// The binder is checked when the trigger fires, not when it is scheduled, so a
					// disconnect in between skips the refresh.
					if (service != null)
						refreshData();
				}
			};
		}
		this.delayTask.scheduleTimeout(this.delayMillis);
	}

    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        service = serviceBinder;
    }
    
    public void onServiceDisconnected() {
        service = null;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onStart() {
        super.onStart();

		if (this.receiverEnabled) {
			// The filter is built once, so addActions runs only on the first start.
			if (this.filter == null) {
				this.filter = new IntentFilter();
				this.addActions(this.filter);
			}
			if (this.receiver == null) {
				this.receiver = new FragmentReceiver(this);
			}
			// With no actions the receiver is dropped unregistered, so onStop has nothing to
			// unregister.
			if (this.filter.countActions() > 0) {
				getActivity().registerReceiver(this.receiver, this.filter);
			} else {
				this.receiver = null;
			}
		}
		
		// The first start is skipped; later starts refresh to catch broadcasts missed while
		// stopped.
		if (this.firstStart == false)
			this.scheduleRefresh();
		this.firstStart = false;
    }

	@Override
	public void onStop() {
		super.onStop();
		if (this.receiver != null) {
			getActivity().unregisterReceiver(this.receiver);
			// Cleared so that the next onStart creates and registers a new receiver.
			this.receiver = null;
		}
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger2.logDebug(this.getClass().getName(), "setUserVisibleHint = " + isVisibleToUser);
    }

    // lazyLoad/////////////////////////////////////////////
    public boolean visible = false;
    private boolean lazyLoaded = false;
    private static final String EXTRA_LAZY_LOAD = "lazyLoad";
    public final void markLazyLoaded() {
        if (lazyLoaded)
            return;
        lazyLoaded = true;
    }

    // eventNotification ///////////////////////////////////
    private static class FragmentReceiver extends BroadcastReceiver {

        /**
         * Held weakly so that a registered receiver does not keep the fragment alive; events for a
         * collected fragment are dropped.
         */
        private WeakReference<BaseFragment> mFragmentWR;

        FragmentReceiver(BaseFragment fragment) {
            this.mFragmentWR = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.logInfo("BaseFragment", "onEvent " + intent.getAction());
            BaseFragment fragment = mFragmentWR.get();
            if (fragment != null)
                fragment.onReceive(context, intent);
        }
    }
}
