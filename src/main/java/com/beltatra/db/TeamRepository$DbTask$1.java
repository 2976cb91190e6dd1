package com.beltatra.db;

/**
 * Posted after every task finishes. run does nothing, and result is always null.
 */
final class TeamRepository$DbTask$1 implements Runnable {
		TeamRepository$DbTask$1(TeamRepository.DbTask task) {
			this.task = task;
			this.result = null;
		}

		final Object result;
		final TeamRepository.DbTask task;

		@Override
		public final void run() {
		}
	}
