/*
 * A process-wide singleton that caches User objects by numeric id and by openId, backed by a user
 * table in a database chosen per server URL and logged-in user. Lookups try the LRU caches first,
 * then query the table through readUser, and cache any result that has a name. OpenIds that yield
 * nothing go into missingKeys, so later non-creating lookups skip the database. Writes are
 * AsyncDbTask runnables on a single-thread executor, and their onPostExecute is posted to
 * mainHandler. The userIdCache monitor guards both caches, missingKeys and weakRefCache, so
 * context and both caches must be set before any lookup.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.User;
import com.beltatra.message.UserStatus;
import com.beltatra.utils.Md5;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vos.hs.R;

public final class UserRepository {
	/**
	 * This instance is created when the class loads; the private constructor leaves context,
	 * dbHelper and the caches unset until callers assign them.
	 */
	private static UserRepository instance = new UserRepository();
	public Context context;
	public int count = 0;
	/**
	 * With one thread, bulk saves and single-user saves run one at a time in submission order.
	 */
	public ExecutorService executor = Executors.newSingleThreadExecutor();
	private com.beltatra.db.UserDatabaseHelper dbHelper;
	public LruCache<Long, User> userIdCache;
	public LruCache<String, User> openIdCache;
	/**
	 * Holds openIds known to have no named user; it acts as a negative cache for getUserByOpenId
	 * when that method is not asked to create a user.
	 */
	private HashSet<String> missingKeys = new HashSet();
	public Map<Long, WeakReference<User>> weakRefCache = new HashMap();
	private boolean instrSupported = true;
	/**
	 * The no-argument Handler binds to the looper of the thread that loads this class, and every
	 * AsyncDbTask.onPostExecute runs on that thread.
	 */
	private Handler mainHandler = new Handler();

	public static UserRepository getInstance() {
		return instance;
	}

	private UserRepository() {
	}

	/**
	 * A cached user counts as a hit only if it has an openId. If loadFromDb is false, any miss
	 * returns null, even when a user with no openId is sitting in the cache.
	 */
	private User findCachedUser(long userId, boolean loadFromDb) {
		if (this.userIdCache == null) {
			return null;
		} else {
			User user;
			synchronized (userIdCache) {

				user = this.userIdCache.get(userId);
				if (user != null && user.getOpenId() != null) {
					this.openIdCache.put(user.getOpenId(), user);
					this.missingKeys.remove(user.getOpenId());
					return user;
				}
			}

			// The database is read outside the monitor, so other lookups are not blocked during
			// I/O. The lock is taken again only to publish the result.
			if (loadFromDb) {
				user = this.queryById(userId);
				// A row with an empty name is returned to the caller but is not cached.
				if (user != null && user.getName().length() > 0) {

					synchronized (userIdCache) {
						this.userIdCache.put(userId, user);
						this.openIdCache.put(user.getOpenId(), user);
						this.missingKeys.remove(user.getOpenId());
						this.weakRefCache.put(userId, new WeakReference(user));
					}

				}
			} else {
				user = null;
			}

			return user;
		}
	}

	/**
	 * The helper is rebuilt, and the old one closed, whenever the server URL or the logged-in user
	 * id no longer matches. Each account's data therefore stays in its own database.
	 */
	final UserDatabaseHelper getDbHelper() {
		if (this.dbHelper == null || !this.dbHelper.accountName.equals(ManifestMeta.getLoginServerUrl(this.context))
				|| this.dbHelper.ownerId != LoginInformation.getInstance().userId) {
			if (this.dbHelper != null) {
				this.dbHelper.close();
			}
			this.dbHelper = new UserDatabaseHelper(this.context, ManifestMeta.getLoginServerUrl(this.context),
					LoginInformation.getInstance().userId);
		}
		return this.dbHelper;
	}

	/**
	 * The lookup order is: missing-key check (only when not creating), then openIdCache, then the
	 * database. If nothing is found and createIfNull is true, a placeholder is made. The result is
	 * then cached, or the openId is recorded as missing.
	 */
	public final User getUserByOpenId(String openId, Boolean createIfNull) {
		if (!createIfNull) {
			if (openIdCache == null) {
				return null;
			}
			synchronized (userIdCache) {
				if (missingKeys.contains(openId)) {

					return null;
				}
			}
		}


		User user;
		synchronized (userIdCache) {
			user = openIdCache.get(openId);
			if (user != null) {
				// A cached user with an empty name is treated as a miss and read again from the
				// database.
				if (user.getName().length() > 0) {
					return user;
				}

			}
		}

		user = queryByOpenId(openId);
		if (user == null || user.getName().length() == 0) {
			if (createIfNull) {
				// The placeholder has id 0 and a default name. ContactManager is asked to fetch
				// the real data for this openId.
				user = new User();
				user.id = 0L;
				user.openId = openId;
				user.setName(user.getDefaultName());
				ContactManager.getInstance().fetchBaseShowInfo(openId, null);
			}
		}

		if (user != null && user.getName().length() > 0) {
			synchronized (userIdCache) {
				openIdCache.put(openId, user);
				// Id-0 placeholders are cached only by openId, so they never occupy the id-0 slot
				// in userIdCache.
				if (user.id > 0L) {
					userIdCache.put(user.id, user);
					weakRefCache.put(user.id, new WeakReference(user));
				}
			}


		} else {
			// This is reached when there is no named user, so the openId is remembered as missing.
			// HashSet.add already ignores duplicates.
			synchronized (userIdCache) {
				if (!missingKeys.contains(openId)) {
					missingKeys.add(openId);
				}
			}
		}
		return user;
	}


	/**
	 * The database is consulted only when allowFetch is true. ID_EXTRA always gets the localized
	 * "all team members" name, whether cached or new. ID_DEVICE gets a new user even when
	 * createIfAbsent is false.
	 */
	public final User getUserById(Long userId, boolean createIfAbsent, boolean allowFetch) {
		User user = this.findCachedUser(userId.longValue(), allowFetch);
		if (user != null) {
			if (userId.longValue() == ContactManager.ID_EXTRA) {
				user.setName(this.context.getString(R.string.at_all_team_members));
			}
		} else {
			if (!createIfAbsent && userId.longValue() != ContactManager.ID_DEVICE) {
				return null;
			}

			user = new User();
			user.id = userId;
			if (userId.longValue() == ContactManager.ID_EXTRA) {
				user.setName(this.context.getString(R.string.at_all_team_members));
			}

			// A newly created user is cached right away, so repeated calls for the same id return
			// the same instance.
			synchronized (userIdCache) {
				this.userIdCache.put(userId, user);
				if (user.id > 0L) {
					this.openIdCache.put(user.getOpenId(), user);
					this.missingKeys.remove(user.getOpenId());
				}
			}


		}

		return user;
	}


	/**
	 * Only the first matching row is read. Any exception thrown by readUser is printed and gives
	 * null. The read lock is released in the finally block even if the query itself throws.
	 */
	private User queryByOpenId(String openId) {
		String[] param = new String[] { openId };
		User user = null;

		UserDatabaseHelper helper = this.getDbHelper();
		helper.lockRead();


		try {
			SQLiteDatabase database = helper.getReadableDatabase();
			Cursor cursor = null;

			try {
				cursor = database.query("user", (String[]) null, "openID = ?", param, (String) null, (String) null, (String) null);
				if (cursor.moveToNext()) {
					try {
						user = this.readUser(cursor, cursor.getLong(cursor.getColumnIndex("userID")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
		} finally {
			helper.unlockRead();


		}

		return user;
	}


	/**
	 * This works like queryByOpenId but matches on userID; the id is bound as a string parameter.
	 */
	private User queryById(long userId) {
		String[] param = new String[] { String.valueOf(userId) };
		User user = null;

		UserDatabaseHelper helper = this.getDbHelper();
		helper.lockRead();


		try {
			SQLiteDatabase database = helper.getReadableDatabase();
			Cursor cursor = null;

			try {
				cursor = database.query("user", (String[]) null, "userID = ?", param, (String) null, (String) null, (String) null);
				if (cursor.moveToNext()) {
					try {
						user = this.readUser(cursor, userId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
		} finally {

			helper.unlockRead();
		}

		return user;
	}


	public final User getUserByPhone(String phone) {
		if (phone != null && phone.length() != 0) {
			// The number is stripped of quotes and wrapped in pipes: for example, 138 becomes
			// |138|. A row matches only where its userPhone key contains those delimiters around
			// the number.
			String source = "|" + phone.replace("'", "").replace("\"", "") + "|";
			User user = null;
			UserDatabaseHelper helper = this.getDbHelper();
			helper.lockRead();


			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				Cursor cursor = null;

				try {
					// instr() may be unavailable; on failure switch to LIKE for good
					if (this.instrSupported) {
						try {
							cursor = database.rawQuery("select * from user where instr(userPhone,?) > 0 limit 100", new String[] { source });
						} catch (SQLiteException e) {
							this.instrSupported = false;
						}
					}

					// This also runs in the same call right after an instr failure, so the query
					// is retried at once with LIKE.
					if (!this.instrSupported) {
						cursor = database.rawQuery("select * from user where userPhone like ? escape '\\' limit 100", new String[] { "%" + escapeLike(source) + "%" });
					}

					// Each row overwrites user, so among up to 100 matches the last row read is
					// returned.
					while (cursor.moveToNext()) {
						try {
							user = this.readUser(cursor, cursor.getLong(cursor.getColumnIndex("userID")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}

				}
			} finally {
				helper.unlockRead();
			}

			return user;
		} else {
			return null;
		}
	}


	/**
	 * The column to search is chosen from the key. An all-digit key searches userPhone (for
	 * example, "138"). A key with no Chinese character searches userPinyin (for example, "zhang").
	 * Any other key searches userName. A null or empty key returns null rather than an empty list.
	 */
	public final List<User> searchUsers(String key) {
		if (key != null && key.length() != 0) {
			boolean isDigit = TextUtils.isDigitsOnly(key);
			boolean isKeyChinese = isDigit;
			User user;
			if (!isDigit) {
				char[] keyChars = key.trim().toCharArray();
				char[] chars = keyChars;
				int keyCharCount = keyChars.length;

				for (int chinese = 0; chinese < keyCharCount; ++chinese) {
					char c = chars[chinese];
					if (Pinyin.isChinese(c)) {
						isKeyChinese = true;
						break;
					}
				}

				// Here the flag ends up true when no Chinese character was found, and that selects
				// the pinyin column below.
				if (!isKeyChinese) {
					isKeyChinese = true;
				} else {
					isKeyChinese = false;
				}
			}

			ArrayList list = new ArrayList();
			UserDatabaseHelper helper = this.getDbHelper();
			helper.lockRead();


			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				Cursor cursor = null;

				try {
					String keyname = "userName";
					if (isDigit) {
						keyname = "userPhone";
					} else if (isKeyChinese) {
						keyname = "userPinyin";
					}

					// The key is bound as a parameter, so removing quotes only changes the text
					// that is matched. The trimmed key is used just for the Chinese check above,
					// not for the search.
					String key1 = key.replace("'", "").replace("\"", "");
					// Only the column name is concatenated into the SQL, and it is always one of
					// the three fixed names chosen above.
					String instrWhere = " where instr(" + keyname + ",?) > 0 limit 50 ";
					String likeWhere = " where " + keyname + " like ? escape '\\' limit 50 ";

					if (this.instrSupported) {
						try {
							cursor = database.rawQuery("select * from user" + instrWhere, new String[] { key1 });
						} catch (SQLiteException e) {
							this.instrSupported = false;
						}
					}

					if (!this.instrSupported) {
						cursor = database.rawQuery("select * from user" + likeWhere, new String[] { "%" + escapeLike(key1) + "%" });
					}

					while (cursor.moveToNext()) {
						try {
							user = this.readUser(cursor, cursor.getLong(cursor.getColumnIndex("userID")));
							list.add(user);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}

				}
			} finally {
				helper.unlockRead();
			}

			return list;
		} else {
			return null;
		}
	}


	/**
	 * Backslashes are doubled first so that the escapes added next are not doubled too. For
	 * example, a_% becomes a\_\%, which matches the pattern literally when used with escape '\'.
	 */
	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}


	/**
	 * The cached instance is reused without a database load, so existing references see the
	 * refreshed fields. Fields come from the table columns, then from the optional userInfo JSON,
	 * then from the userStates JSON array.
	 */
	private User readUser(Cursor reader, long userId) {
		User user = this.findCachedUser(userId, false);
		if (user == null) {
			user = new User();
			user.id = userId;
		}

		user.setName(reader.getString(reader.getColumnIndex("userName")));
		user.parseFields(reader.getString(reader.getColumnIndex("userPhone")));
		user.setPinyin(reader.getString(reader.getColumnIndex("userPinyin")));
		user.setNumber(reader.getLong(reader.getColumnIndex("userNumber")));
		user.setPhoto(reader.getString(reader.getColumnIndex("userPhoto")));
		user.setSex(User.Sex.valueOf(reader.getInt(reader.getColumnIndex("userSex"))));
		user.setSign(reader.getString(reader.getColumnIndex("userSign")));
		user.setCompanySign(reader.getString(reader.getColumnIndex("userCompanySign")));
		user.setPosition(reader.getDouble(reader.getColumnIndex("userPosition")));
		String userInfo = reader.getString(reader.getColumnIndex("userInfo"));
		String userStates;
		if (userInfo != null && userInfo.length() != 0) {
			try {
				JSONObject object = JSON.parseObject(userInfo);
				if (object != null) {
					user.username = !object.containsKey("username") ?
							user.username : object.getString("username");
					user.position = object.containsKey("position")
							? object.getDouble("position").doubleValue() : user.position;
					user.birthday = object.containsKey("birthday")
							? object.getDate("birthday") : user.birthday;
					// An absent groupID resets to 0 and an absent sortString resets to "". Other
					// absent keys keep the user's current value.
					user.groupId = !object.containsKey("groupID")
							? 0L : object.getLong("groupID").longValue();
					user.remark = !object.containsKey("remark")
							? user.remark : object.getString("remark");
					user.sortString = !object.containsKey("sortString")
							? "" : object.getString("sortString");
					userStates =
							!object.containsKey("companyDuties") ? "" : object.getString("companyDuties");

					try {
						// companyDuties is stored as a JSON string nested inside userInfo. A null
						// parse result or a parse error leaves an empty object.
						user.companyDuties = JSON.parseObject(userStates);
						if (user.companyDuties == null) {
							user.companyDuties = new JSONObject();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						user.companyDuties = new JSONObject();
					}

					// The hash is taken over the stored text, so it reflects exactly what is in
					// the row.
					user.infoMd5 = Md5.md5(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The userInfo variable is reused here to hold the userStates column.
		userInfo = reader.getString(reader.getColumnIndex("userStates"));
		// Old statuses are cleared even when the column is empty, so no stale statuses carry over
		// from the cached instance.
		if (user.states != null) {
			user.states.clear();
		}
		if (userInfo != null && userInfo.length() != 0) {
			try {
				JSONArray object = JSON.parseArray(userInfo);
				if (object != null) {
					for (int i = 0; i < object.size(); i++) {
						if (user.states == null) {
							user.states = new ArrayList<>();
						}

						UserStatus status = new UserStatus();
						JSONObject state = object.getJSONObject(i);
						status.setClientType(UserStatus.ClientType.valueOf(state.getIntValue("clientType")));
						status.setOsType(UserStatus.OsType.valueOf(state.getIntValue("osType")));
						status.setStateType(UserStatus.StateType.valueOf(state.getIntValue("stateType")));
						user.states.add(status);
					}

					user.statesMd5 = Md5.md5(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The flags are reset after loading, whatever the setters above did to them. A row just
		// read therefore does not pass the save tasks' dirty test.
		user.companySignChanged = false;
		user.signChanged = false;
		user.pinyinChanged = false;
		user.openIdChanged = false;
		user.nameChanged = false;
		user.photoChanged = false;
		user.sexChanged = false;
		OnlineUserManager.getInstance().updateOnlineUsers(user);
		return user;
	}


	/**
	 * Every record is written unconditionally in one transaction under the write lock. The
	 * callback runs on the handler thread after the task finishes.
	 */
	public final void saveUserRecords(final List<UserRecord> records, final Callback callback) {
		this.executor.execute(new AsyncDbTask() {
			protected final Object doInBackground() {
				com.beltatra.db.UserDatabaseHelper helper = UserRepository.this.getDbHelper();
				helper.lockWrite();
				try {
					helper.getWritableDatabase().beginTransaction();
				} catch (RuntimeException e) {
					helper.unlockWrite();
					throw e;
				}

				SQLiteStatement statement = null;
				try {
					statement = helper.getWritableDatabase().compileStatement("replace into user (userID,openID,userNumber,userSex,userPhoto,userName,userPhone,userPinyin,userCompanySign,userPosition) values (?,?,?,?,?,?,?,?,?,?)");
					Iterator iterator = records.iterator();

					while (iterator.hasNext()) {
						UserRecord record = (UserRecord) iterator.next();
						statement.bindLong(1, record.userId);
						// The openId is derived as the MD5 of the decimal id; for example, id 42
						// is stored as md5("42").
						statement.bindString(2, Md5.md5(String.valueOf(record.userId)));
						statement.bindLong(3, record.userNumber);
						statement.bindLong(4, record.userSex.value());
						statement.bindString(5, record.userPhoto);
						statement.bindString(6, record.userName);
						statement.bindString(7, User.buildKey(record.phone, record.mobile, record.account));
						statement.bindString(8, record.userPinyin);
						statement.bindString(9, record.userCompanySign);
						statement.bindDouble(10, record.userPosition);
						statement.execute();
					}
				} finally {
					// The finally block ends the transaction, closes the statement and releases
					// the lock in every case.
					helper.getWritableDatabase().setTransactionSuccessful();
					helper.getWritableDatabase().endTransaction();
					if (statement != null) {
						statement.close();
					}
					helper.unlockWrite();
				}

				return null;
			}
			protected final void onPostExecute() {
				if (callback != null) {
					callback.onDone();
				}
			}
		});
	}

	/**
	 * This applies the same dirty test as SaveSingleUserTask to each user, writes only the changed
	 * users in one transaction, and clears their flags.
	 */
	public final void saveUsers(final List<User> users, final Callback callback) {
		this.executor.execute(new AsyncDbTask() {
			protected final Object doInBackground() {
				com.beltatra.db.UserDatabaseHelper helper = UserRepository.this.getDbHelper();
				helper.lockWrite();
				try {
					helper.getWritableDatabase().beginTransaction();
				} catch (RuntimeException e) {
					helper.unlockWrite();
					throw e;
				}

				SQLiteStatement statement = null;
				try {
					statement = helper.getWritableDatabase().compileStatement("replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
					Iterator iterator = users.iterator();

					while (iterator.hasNext()) {
						User user = (User) iterator.next();
						// The old hashes are captured before the JSON getters run, so a changed
						// hash can be detected by the comparison below.
						String oldStatesMd5 = user.statesMd5;
						String oldInfoMd5 = user.infoMd5;
						String statesJson = user.getStatesJson();
						String infoJson = user.getInfoJson();
						if (user.nameChanged || user.photoChanged || user.openIdChanged || user.pinyinChanged || user.signChanged || user.companySignChanged || user.sexChanged || !oldStatesMd5.equals(user.statesMd5) || !oldInfoMd5.equals(user.infoMd5)) {

							statement.bindLong(1, user.id);
							statement.bindString(2, user.getOpenId());
							statement.bindLong(3, user.number);
							statement.bindLong(4, user.getSex().value());
							statement.bindString(5, user.photo == null ? "" : user.photo);
							statement.bindString(6, infoJson);
							statement.bindString(7, user.getName());
							statement.bindString(8, User.buildKey(user.getTel(), user.getMobile(), user.getUsername()));
							statement.bindString(9, user.getPinyin());
							statement.bindString(10, user.getSign());
							statement.bindString(11, user.getCompanySign());
							statement.bindDouble(12, user.position);
							statement.bindString(13, statesJson);
							statement.execute();
							user.nameChanged = false;
							user.photoChanged = false;
							user.openIdChanged = false;
							user.pinyinChanged = false;
							user.signChanged = false;
							user.companySignChanged = false;
							user.sexChanged = false;
							OnlineUserManager.getInstance().updateOnlineUsers(user);
						}
					}
				} finally {
					helper.getWritableDatabase().setTransactionSuccessful();
					helper.getWritableDatabase().endTransaction();
					if (statement != null) {
						statement.close();
					}
					helper.unlockWrite();
				}

				return null;
			}
			protected final void onPostExecute() {
				if (callback != null) {
					callback.onDone();
				}

			}
		});
	}

	public interface Callback {
		void onDone();
	}

	/**
	 * run calls doInBackground on the executor thread and discards its return value, then posts
	 * onPostExecute to mainHandler. If doInBackground throws, nothing is posted and the callback
	 * never runs.
	 */
	abstract class AsyncDbTask
			implements Runnable {
		@Override
		public void run() {
			this.doInBackground();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AsyncDbTask.this.onPostExecute();
				}
			});
		}

		protected abstract Object doInBackground();

		protected abstract void onPostExecute();
	}

	/**
	 * UserRecord is an inner class, so instances must be created through a repository instance.
	 */
	public final class UserRecord {
		public long userId;
		public long userNumber;
		public String userName;
		public String userCompanySign;
		public String userPhoto;
		public User.Sex userSex;
		public String userPinyin;
		// Members come without these; empty keeps "null" out of the stored phone key.
		public String phone = "";
		public String mobile = "";
		public String account = "";
		public double userPosition;
		public String userPhone;
		public String userSign;
		public String userStates;
	}

}
