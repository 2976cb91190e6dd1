package com.beltatra.db;

import android.database.sqlite.SQLiteDatabase;

import com.beltatra.message.TeamInfo;

public final class TeamRepository$2 extends TeamRepository.DbTask {
	public TeamRepository$2(TeamRepository repository,
			TeamDatabase db, TeamInfo team) {
		repository.super();
		this.repository = repository;
		this.db = db;
		this.team = team;
		this.callback = null;
	}
	final TeamRepository repository;
	final TeamDatabase db;
	final TeamInfo team;
	final TeamRepository.TeamCallback callback;
	
	/**
	 * Deletes the team's row while holding the write lock. The cached TeamInfo is left untouched,
	 * and callback is always null.
	 */
	@Override
	protected Object doInBackground() {
		db.lockWrite();
		try {
			SQLiteDatabase teamSqlDB = db.getWritableDatabase();
			teamSqlDB.delete(
					TeamDatabase.TABLE,
					TeamDatabase.FIELD_TEAM_ID
							+ " = ?",
					new String[] { String.valueOf(team.getId()) });
		} finally {
			db.unlockWrite();
		}
		return null;
	}
}
