/*
 * Runnable that calls start() on starter; first is stored but not used by run.
 */
package com.beltatra.utils;

import com.beltatra.utils.DownloadManager.Startable;

/**
 * 启动任务
 */
final class StartRunnable implements Runnable {
	final Startable starter ;
	final Startable first ;
	
	StartRunnable(Startable first, Startable starter) {
		this.first = first ;
		this.starter = starter ;
	}
	@Override
	public final void run() {
		starter.start() ;
	}
}
