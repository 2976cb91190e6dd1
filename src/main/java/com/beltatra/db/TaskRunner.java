/*
 * Carries a finished AsyncDbTask onto the handler's thread, where run invokes its onPostExecute.
 */
package com.beltatra.db;

final class TaskRunner implements Runnable {
	final MessageDao.AsyncDbTask task;
	final Object result;

	TaskRunner(MessageDao.AsyncDbTask task) {
		this.task = task;
		this.result = null;
	}
	
	@Override
	public void run() {
		task.onPostExecute();				
	}
	
}
