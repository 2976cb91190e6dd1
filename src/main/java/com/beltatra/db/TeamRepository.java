/*
 * Keeps TeamInfo objects for the logged-in user in a memory LRU cache backed by the team database.
 * A lookup checks the cache, then loads the row under the database read lock and caches it;
 * getTeam can also create an empty team for an unknown id. The database helper is rebuilt whenever
 * the login server URL or user id changes, and deletes run as tasks that finish by posting to a
 * handler.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.LruCache;

import com.beltatra.message.ManifestMeta;
import com.beltatra.message.TeamInfo;
import com.beltatra.api.LoginInformation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TeamRepository {

	public LruCache<Long, TeamInfo> memoryCache;

	public int cacheSize;

	/**
	 * new Handler() binds to the looper of the thread that runs the static initializer, so
	 * completions are posted back to that thread.
	 */
	private Handler handler = new Handler();
	
	public Map<Long, WeakReference<TeamInfo>> weakRefs = new HashMap<Long, WeakReference<TeamInfo>>();
	
	public ExecutorService executor = Executors.newSingleThreadExecutor();

	public Context context;
	
	private static TeamRepository instance;

	private TeamDatabase teamDb;

	public static TeamRepository getInstance() {
		return instance;
	}

	static {
		// Created once when the class loads; context must be set before any database access, since
		// getTeamDatabase passes it to TeamDatabase.
		instance = new TeamRepository();
	}

	private TeamRepository() {
	}
	
	public interface TeamCallback {
	}
	
	abstract class DbTask implements Runnable {
		protected abstract Object doInBackground();
		
		@Override
		public void run() {
			doInBackground();
			handler.post(new Completion(this));
		}

		static final class Completion implements Runnable {
			Completion(TeamRepository.DbTask task) {
				this.task = task;
				this.result = null;
			}

			final Object result;
			final TeamRepository.DbTask task;

			@Override
			public final void run() {
			}
		}
	};
	
	/**
	 * The cache lock is released before loading, so database I/O never runs while memoryCache is
	 * held. With loadFromDb false this is only a cache probe, which loadTeam uses to avoid calling
	 * back into itself.
	 */
	private TeamInfo getCachedTeam(long teamId, boolean loadFromDb) {
		synchronized (memoryCache) {
			TeamInfo team = memoryCache.get(teamId);
			if (team != null) {
				return team;
			}
		}
		if (!loadFromDb) {
			return null;
		}

		TeamInfo team = TeamRepository.getInstance().loadTeam(teamId);
		if (team != null) {
			synchronized (memoryCache) {
				memoryCache.put(teamId, team);
				weakRefs.put(teamId, new WeakReference<TeamInfo>(team));
			}
		}
		return team;
	}

	public TeamInfo getTeam(long teamId, boolean create) {
		// With create true, a missing team yields a new TeamInfo with only its id set, cached but
		// not written to the database.
		TeamInfo team = getCachedTeam(teamId, true);
		if (team == null) {
			if (!create) {
				return null;
			}
			team = new TeamInfo();
			team.setId(teamId);
			synchronized (memoryCache) {
				memoryCache.put(teamId, team);
				weakRefs.put(teamId, new WeakReference<TeamInfo>(team));
			}
		}
		return team;
	}

	public TeamDatabase getTeamDatabase() {
		// Example: if user 5 logs out and user 7 logs in, ownerId 5 differs from 7, so the old
		// helper is closed and a helper for user 7's file is opened.
		if (teamDb == null || !teamDb.owner.equals(ManifestMeta
				.getLoginServerUrl(context)) || teamDb.ownerId != LoginInformation
				.getInstance().userId) {
			if (teamDb != null) {
				teamDb.close();
			}
			teamDb = new TeamDatabase(context,
					ManifestMeta.getLoginServerUrl(context), LoginInformation
					.getInstance().userId);
		}
		return teamDb;
	}

	private TeamInfo loadTeam(final long teamId) {
		final String[] args = new String[] { String.valueOf(teamId) };
		TeamDatabase teamDatabase = getTeamDatabase();
		teamDatabase.lockRead();
		try {
			SQLiteDatabase teamSqlDB = teamDatabase.getReadableDatabase();
			Cursor cursor = null;
			TeamInfo team = null;
			try {
				cursor = teamSqlDB.query(TeamDatabase.TABLE, null, TeamDatabase.FIELD_TEAM_ID + " = ?", args, null, null, null);
				if (cursor.moveToNext()) {
					try {
						// reuse the cached instance when there is one
						team = getCachedTeam(teamId, false);
						if (team == null) {
							team = new TeamInfo();
							team.setId(teamId);
						}

						// The name, pinyin and order columns are applied after fromJSONString, so
						// they override whatever the info text set; setNameChanged(false) runs
						// after all the setters.
						team.fromJSONString(cursor.getString(cursor.getColumnIndex(TeamDatabase.FIELD_TEAM_INFO)));
						team.setName(cursor.getString(cursor.getColumnIndex(TeamDatabase.FIELD_TEAM_NAME)));
						team.setNamePinYin(cursor.getString(cursor.getColumnIndex(TeamDatabase.FIELD_TEAM_NAME_PINYIN)));
						team.setOrder(cursor.getDouble(cursor.getColumnIndex(TeamDatabase.FIELD_TEAM_ORDER)));
						
						team.setNameChanged(false);
					} catch (Exception ex) {
						// A parse or column error is only printed; the team, possibly partly
						// filled, is still returned, and it is null when no row matches.
						ex.printStackTrace();
					}
					
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return team;
		} finally {
			teamDatabase.unlockRead();
		}
	}
	

	public boolean hasTeam(long teamId) {
		final String[] args = new String[] { String.valueOf(teamId) };
		TeamDatabase teamDatabase = getTeamDatabase();
		boolean hasTeam = false;
		teamDatabase.lockRead();
		try {
			SQLiteDatabase teamSqlDB = teamDatabase.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = teamSqlDB.rawQuery("SELECT " + TeamDatabase.FIELD_TEAM_ID
						+ " FROM " + TeamDatabase.TABLE
						+ " WHERE " + TeamDatabase.FIELD_TEAM_ID
						+ " = ?", args);
				if (cursor.moveToNext()) {
					hasTeam = true;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

		} finally {
			teamDatabase.unlockRead();
		}
		return hasTeam;
	}

	public static final class TeamLruCache extends LruCache<Long, TeamInfo> {
		public TeamLruCache(TeamRepository repository, int size) {
			super(size);
			this.repository = repository;
		}

		final TeamRepository repository;

		@Override
		protected final int sizeOf(final Long key, final TeamInfo value) {
			// Each team counts as 1, so the cache size is a count of teams: size 100 holds at most
			// 100 before the least recently used is evicted.
			return 1;
		}
	}

	public static final class DeleteTeamTask extends TeamRepository.DbTask {
		public DeleteTeamTask(TeamRepository repository,
				TeamDatabase db, TeamInfo team) {
			// The qualified super call binds the inner DbTask to this repository, so run posts its
			// Completion on that repository's handler.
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
	
		@Override
		protected Object doInBackground() {
			// The write lock keeps loadTeam and hasTeam reads out during the delete; memoryCache
			// and weakRefs are left as they are.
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
}
