package com.beltatra.db;

import android.util.LruCache;

import com.beltatra.message.TeamInfo;

public final class TeamRepository$1 extends LruCache<Long, TeamInfo> {
	public TeamRepository$1(TeamRepository repository, int size) {
		super(size);
		this.repository = repository;
	}

	final TeamRepository repository;

	/**
	 * Every entry weighs 1, so the size limit counts teams rather than bytes.
	 */
	@Override
	protected final int sizeOf(final Long key, final TeamInfo value) {
		return 1;
	}
}
