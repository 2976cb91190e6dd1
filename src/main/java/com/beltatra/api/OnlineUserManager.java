/*
 * Front end over UserRepository for finding contacts, turning server JSON into cached User
 * objects, and applying presence states per client type. Every state change ends in saveUserAsync.
 * That method queues a SaveSingleUserTask on the repository executor, except while the
 * pending-request counter or the user's saveCount is above zero. parseContact raises saveCount
 * before it fills fields, so setters don't trigger saves partway through. A map of online user ids
 * is written to a file scoped by server and user, with a .backup copy kept alongside. Loading
 * tries three candidate files in turn.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.UserRepository;
import com.beltatra.db.SaveSingleUserTask;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.User;
import com.beltatra.message.UserStatus;
import com.beltatra.message.UserStatus.ClientType;
import com.beltatra.message.UserStatus.OsType;
import com.beltatra.message.UserStatus.StateType;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class OnlineUserManager {
	private static OnlineUserManager instance = new OnlineUserManager();

	private OnlineUserManager() {
	}

	public static OnlineUserManager getInstance() {
		return instance;
	}

	/**
	 * Read by userScopedFileName and saveOnlineUsers to build file paths; nothing in this class
	 * assigns it.
	 */
	public Context context;

	/**
	 * 按电话号码查找联系人，号码为空时返回null
	 * 
	 * @param phoneNumber
	 *            手机号
	 * @return 联系人
	 */
	static User findContact(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.length() == 0)
			return null;

		return UserRepository.getInstance().getUserByPhone(phoneNumber);
	}

	/**
	 * 搜索联系人
	 * 
	 * @param keywords
	 *            关键字
	 */
	public static List<User> findContacts(String keywords) {
		// Empty or null keywords give null, not an empty list.
		if (keywords == null || keywords.length() == 0)
			return null;
		return UserRepository.getInstance().searchUsers(keywords);
	}

	/**
	 * While above zero, saveUserAsync drops every save, so each addPendingRequest needs a matching
	 * removePendingRequest or saves stop entirely.
	 */
	private AtomicInteger pendingRequests = new AtomicInteger(0);

	public void addPendingRequest() {
		this.pendingRequests.incrementAndGet();
	}

	public void removePendingRequest() {
		this.pendingRequests.decrementAndGet();
	}

	public void saveUserAsync(final User user) {
		if (this.pendingRequests.get() > 0)
			return;

		// Users without an openId are never queued for saving.
		if (user == null || user.getOpenId() == null || user.getOpenId().length() == 0)
			return;

		// 如果“不保存到数据库”的计数器大于0则退出
		if (user.saveCount.get() > 0)
			return;

		UserRepository repository = UserRepository.getInstance();
		// The save runs on the repository's executor, so this returns before the user is written.
		repository.executor.execute(new SaveSingleUserTask(repository, user));
	}

	/**
	 * 根据OpenId查找
	 * 
	 * @param openId
	 *            the openId
	 * @return the user
	 */
	public static User loadContact(String openId, Boolean saveToLoad) {
		return UserRepository.getInstance().getUserByOpenId(openId,
				saveToLoad);
	}

	/**
	 * 根据OpenId查找
	 * 
	 * @param openId
	 *            the openId
	 * @return the user
	 */
	public static User loadOrCreateContact(String openId) {
		return loadContact(openId, true);
	}

	/**
	 * Gets the user by id.
	 * 
	 * @param id
	 *            the id
	 * @return the user by id
	 */
	public static User getContactById(Long id, boolean autoSave,
			boolean materializeInNeed) {
		return UserRepository.getInstance().getUserById(id, autoSave,
				materializeInNeed);
	}

	/**
	 * All three caches are emptied while holding the userIdCache lock, so other code that locks it
	 * never sees them half-cleared.
	 */
	public static void clearCaches() {
		UserRepository repository = UserRepository.getInstance();
		synchronized (repository.userIdCache) {
			repository.userIdCache.evictAll();
			repository.openIdCache.evictAll();
			repository.weakRefCache.clear();
		}
	}

	/**
	 * Requires "UID". getContactById with autoSave and materializeInNeed set supplies the user
	 * object for that id. Missing optional keys fall back to "" for strings, Sex.UNKNOWN, 0 for
	 * Position and -1 for groupId. On JSONException the trace is printed and the user reached so
	 * far is returned; this is null if UID itself failed.
	 */
	public static User parseContact(JSONObject userJson) {
		User user = null;

		try {
			long id = userJson.getLong("UID");
			user = getContactById(id, true, true);

			// 避免过程中触发自动保存
			user.saveCount.incrementAndGet();

			// The finally makes finishUpdate run even when a field read throws, so it always
			// follows the saveCount increment above.
			try {
				user.setNumber(userJson.getLong("Number"));
				user.setName(userJson.getString("DisplayName"));
				user
						.setPinyin(userJson.containsKey("Py") ? userJson
								.getString("Py") : "");
				user.setMobile(userJson.containsKey("Mobile") ? userJson
						.getString("Mobile") : "");
				user.setPhoto(userJson.containsKey("Photo") ? userJson
						.getString("Photo") : "");
				user.setSign(userJson.containsKey("Sign") ? userJson
						.getString("Sign") : "");
				user.setRemark(userJson.containsKey("Remark") ? userJson
						.getString("Remark") : "");
				user.setSex(userJson.containsKey("Sex") ? User.Sex.valueOf(userJson
						.getIntValue("Sex"))
						: User.Sex.UNKNOWN);
				user
						.setPinyin(userJson.containsKey("Py") ? userJson
								.getString("Py") : "");
				user.setMobile(userJson.containsKey("Mobile") ? userJson
						.getString("Mobile") : "");
				user.setTel(userJson.containsKey("Tel") ? userJson
						.getString("Tel") : "");
				user
						.setCornet(userJson.containsKey("Cornet") ? userJson
								.getString("Cornet") : "");
				user.setPosition(userJson.containsKey("Position") ? userJson
						.getDouble("Position") : 0);
				user.groupId = userJson.containsKey("GroupID") ? userJson
						.getLong("GroupID") : -1;
			} finally {
				user.finishUpdate();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;
	}

	/**
	 * Looked up without autoSave. For the logged-in account, the states are also applied to the
	 * contact with id ContactManager.ID_DEVICE.
	 */
	public static User applyStateUpdate(JSONObject userState) {
		User user = null;
		try {
			// autoSave is false here; the save comes from applyStates calling saveUserAsync.
			user = getContactById(userState.getLong("U").longValue(), false, true);

			if (user != null) {
				// For the logged-in account, the same states are first applied to the ID_DEVICE
				// contact, which applyStates then cuts down to PC entries.
				if (user.id == LoginInformation.getInstance().getUser().id) {
					User otherClientsUser = getContactById(ContactManager.ID_DEVICE,
							true, true);
					applyStates(userState, otherClientsUser);
				}

				if (applyStates(userState, user)) {

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}

		return user;
	}

	/**
	 * 键是在线用户的UserId
	 */
	public Map<Long, Integer> onlineUsers = new HashMap<Long, Integer>(100);

	/**
	 * Keeps onlineUsers in step with user.isOnline(): offline users are removed, and online ones
	 * are added once.
	 */
	public void updateOnlineUsers(User user) {
		Long key = new Long(user.id);
		if (!user.isOnline()) {
			if (onlineUsers.containsKey(key))
				onlineUsers.remove(key);
		} else {
			if (!onlineUsers.containsKey(key))
				onlineUsers.put(key, 1);
		}
	}

	/**
	 * Rebuilds the user's states from the "S" array, keeping at most one entry per client type; a
	 * later entry for a client type replaces the earlier one. OFFLINE entries, and HIDDEN entries
	 * except on the ID_DEVICE contact, leave that client type absent. Returns true only when the
	 * array is empty.
	 */
	private static boolean applyStates(JSONObject userState, User user)
			throws JSONException {
		boolean onlineChanged = false;
		// Clearing first means each update replaces the whole state set instead of merging into
		// it.
		user.getStates().clear();
		JSONArray userStates = userState.getJSONArray("S");
		if (userStates.size() == 0) {
			onlineChanged = true;
			user.sortString = null;
			instance.saveUserAsync(user);
			return onlineChanged;
		}

		// Example: [PC ONLINE, PC OFFLINE] gives []. The first entry is added directly; the second
		// finds the PC entry, removes it, and is itself not added because it is OFFLINE.
		for (int i = 0; i < userStates.size(); i++) {
			JSONObject state = userStates.getJSONObject(i);

			UserStatus userStat = new UserStatus();
			userStat.setStateType(StateType.valueOf(state
					.getIntValue("S")));
			userStat
					.setOsType(OsType.valueOf(state.getIntValue("O")));
			userStat.setClientType(ClientType.valueOf(state
					.getIntValue("C")));

			// 第一个进来的如果是离线或隐身的不直接添加
			if (user.getStates().size() == 0
					&& userStat.getStateType() != StateType.OFFLINE
					&& userStat.getStateType() != StateType.HIDDEN) {
				user.getStates().add(userStat);
				continue;
			}

			boolean statChanged = false;

			// The break ends the for-each right after remove, since Java's standard collections
			// reject further iteration after being modified this way.
			for (UserStatus s : user.getStates()) {
				if (s.getClientType() == userStat.getClientType()) {
					statChanged = true;
					user.getStates().remove(s);
					if (userStat.getStateType() != StateType.OFFLINE
							&& (userStat.getStateType() != StateType.HIDDEN || user.id == ContactManager.ID_DEVICE)) {
						user.getStates().add(userStat);
					}
					break;
				}
			}

			// A client type not already present is added only if visible: not OFFLINE, and not
			// HIDDEN unless this is the ID_DEVICE contact.
			if (!statChanged
					&& userStat.getStateType() != StateType.OFFLINE
					&& (userStat.getStateType() != StateType.HIDDEN || user.id == ContactManager.ID_DEVICE)) {
				user.getStates().add(userStat);
			}
		}

		if (user.id == ContactManager.ID_DEVICE) {
			// 只保留PC状态
			for (int i = user.getStates().size() - 1; i >= 0; i--) {
				UserStatus s = user.getStates().get(i);
				if (s.getClientType() != ClientType.PC) {
					user.getStates().remove(i);
				} else if (s.getStateType() == StateType.HIDDEN) {
					// HIDDEN视为在线
					s.setStateType(StateType.ONLINE);
				}
			}
		}

		user.sortString = null;
		instance.saveUserAsync(user);	
		return onlineChanged;
	}

	/**
	 * Clears the remark of each user still reachable through the repository's weak references;
	 * collected entries are skipped.
	 */
	public static void detachAllContacts() {
		for (WeakReference<User> wr : UserRepository.getInstance()
				.weakRefCache.values()) {
			if (wr != null && wr.get() != null)
				wr.get().setRemark(null);
		}
	}

	private static final String STATE_FILE_BACKUP = ".backup";

	private static final String STATE_ONLINE_USERS_FILENAME = "onlineUsers.bin";

	/**
	 * Produces "<md5 of login URL + "_" + API server URL>_<userId>_<fileName>", e.g.
	 * "<hash>_42_onlineUsers.bin". Files are therefore separate per server pair and per account.
	 */
	private String userScopedFileName(String fileName) {
		return Md5.hash(ManifestMeta.getLoginServerUrl(context) + "_"
				+ ApiHelper.getInstance().serverUrl)
				+ "_" + LoginInformation.getInstance().userId + "_" + fileName;
	}

	/**
	 * Moves the current file to the .backup name, deleting any older backup, before writing the
	 * map, so loadOnlineUsers still has a fallback if this write fails. Returns false on any
	 * exception.
	 */
	public boolean saveOnlineUsers(SharedPreferences prefs, Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			File f = new File(this.context.getFilesDir() + "/"
					+ userScopedFileName(STATE_ONLINE_USERS_FILENAME));
			if (f.exists()) {
				File backup = new File(f.getAbsoluteFile()
						+ STATE_FILE_BACKUP);
				if (backup.exists()) {
					backup.delete();
				}
				f.renameTo(backup);
			}

			FileOutputStream fileout;
			fileout = context.openFileOutput(
					userScopedFileName(STATE_ONLINE_USERS_FILENAME),
					Context.MODE_PRIVATE);
			try {
				ObjectOutputStream objOut = new ObjectOutputStream(fileout);
				objOut.writeObject(onlineUsers);
				fileout.flush();
			} finally {
				fileout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		editor.commit();
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean loadOnlineUsers(Context context) {
		// Tries i=0 for the scoped file, i=1 for its .backup, and i=2 for the unscoped
		// "<userId>_onlineUsers.bin". The first file that deserializes wins and break stops the
		// loop; each failure is printed and the next file is tried.
		for (int i = 0; i <= 2; i++) {
			try {
				FileInputStream fileIn = context.openFileInput(i == 2 ? LoginInformation
						.getInstance().userId
						+ "_" + STATE_ONLINE_USERS_FILENAME
						: userScopedFileName(STATE_ONLINE_USERS_FILENAME)
								+ (i > 0 ? STATE_FILE_BACKUP : ""));
				try {
					ObjectInputStream objIn = new ObjectInputStream(fileIn);

					onlineUsers = (Map<Long, Integer>) objIn.readObject();
				} finally {
					fileIn.close();
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty map, whether loaded or left over from before, triggers a status fetch. The
		// method returns true even when no file could be read.
		if (onlineUsers.size() == 0)
			ContactManager.getInstance().fetchStatus(false);
		
		return true;
	}
}
