/*
 * Debounces a timeout. The first scheduleTimeout posts onTimeout after the delay on a new Handler,
 * which needs a Looper on the calling thread. Later calls change nothing until the delay has
 * passed, and then they fire onTimeout at once. reset cancels a pending timeout by emptying
 * handlers.
 */
package com.beltatra.utils;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * 延时触发超时事件，等待期间再次触发不会重新计时；超过延时后再次触发会立即触发超时事件
 *
 */
public abstract class DelayedTrigger {
	private long startTime = 0;
	boolean pending = false;
	List<Handler> handlers = new ArrayList<Handler>();

	public final void reset()
	{
		pending = false;
		startTime = 0;
		handlers.clear();
	}

	public final void scheduleTimeout(int delayMiliseconds)
	{
		// reset runs before onTimeout so the still-posted runnable no longer finds its handler and
		// cannot fire a second time.
		if (pending && startTime > 0 && SystemClock.elapsedRealtime() - startTime >= delayMiliseconds)
		{
			reset();
			onTimeout();
		}
		else if (!pending)
		{
			pending = true;
			startTime = SystemClock.elapsedRealtime();
			final Handler handler = new Handler();
			handlers.add(handler);
			handler.postDelayed(new Runnable() {
				@Override
				public final void run()
				{
					if (handlers.contains(handler))
					{
						handlers.remove(handler);
						if (pending)
						{
							onTimeout();
						}
						pending = false;
					}
				}
			}, delayMiliseconds);
		}
	}
	protected abstract void onTimeout();
}
