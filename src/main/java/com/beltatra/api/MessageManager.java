/*
 * Singleton that sends, receives and tracks chat messages for user, team and app chats. An
 * outgoing message is built by newMessage and saved locally. A message carrying a file is uploaded
 * first, and sendMessage then posts it. Each send path ends in finishMessage, which notifies the
 * listener and drops the message from the pending list a few seconds later. Incoming messages come
 * through three fetch methods, which parse and expand server records, merge status updates,
 * advance the per-kind status and version counters and save the batch. Unconfirmed status updates
 * are kept in a map that saveState and restoreState persist per user with the counters.
 */
package com.beltatra.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper.UploadType;
import com.beltatra.api.NotificationHelper.NotificationType;
import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDatabase;
import com.beltatra.db.MarkReadTask;
import com.beltatra.db.LoadCallMessagesTask;
import com.beltatra.message.AppInfo;
import com.beltatra.message.BadgeList;
import com.beltatra.message.FaceManager;
import com.beltatra.message.FaceManager.Face;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.TeamInfo.TeamType;
import com.beltatra.message.User;
import com.beltatra.message.UserStatus.ClientType;
import com.beltatra.update.JsonUtils;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DateUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vos.hs.R;

public final class MessageManager {
	/**
	 * Created eagerly when the class loads, so getInstance returns the same object for the life of
	 * the process. The context and listener fields are not set anywhere in this class; whoever
	 * uses it assigns them.
	 */
	private static MessageManager	instance	= new MessageManager();

	/**
	 * 返回MessageManager实例
	 * 
	 * @return MessageManager实例
	 */
	public static MessageManager getInstance() {
		return instance;
	}

 

	/**
	 * 本地消息状态缓存文件名
	 */
	private static final String	STATE_STATUS_FILENAME	= "status.bin";
	/**
	 * 个人消息最大状态ID保存键名
	 */
	private static final String	STATE_USER_MAX_STATUS_ID		= "Messages_userMaxStatusID";
	/**
	 * 群群消息最大状态ID保存键名
	 */
	private static final String	STATE_TEAM_MAX_STATUS_ID		= "Messages_teamMaxStatusID";
	/**
	 * 应用消息最大状态ID保存键名
	 */
	private static final String	STATE_APP_MAX_STATUS_ID			= "Messages_appMaxStatusID";
	/**
	 * 最近消息记录版本保存键名
	 */
	private static final String	STATE_USER_MESSAGE_VERSION		= "Messages_userMessageVersion";
	/**
	 * 群组消息记录版本保存键名
	 */
	private static final String	STATE_TEAM_MESSAGE_VERSION		= "Messages_teamMessageVersion";
	/**
	 * 应用消息记录版本保存键名
	 */
	private static final String	STATE_APP_MESSAGE_VERSION			= "Messages_appMessageVersion";

	/**
	 * 个人消息最大状态ID
	 */
	public long					userMaxStatusId;
	/**
	 * 群组消息最大状态ID
	 */
	public long					teamMaxStatusId;
	/**
	 * 应用消息最大状态ID
	 */
	public long					appMaxStatusId;
	/**
	 * 消息最大状态版本
	 */
	public long					statusVersion;
	/**
	 * 用户消息记录版本
	 */
	public long					userMessageVersion;
	/**
	 * 群组消息记录版本
	 */
	public long					teamMessageVersion;
	/**
	 * 应用消息记录版本
	 */
	public long					appMessageVersion;

	/**
	 * Rewritten by every successful fetch from the reply's "PA" value, true only when it equals 1;
	 * a reply without PA sets it back to false.
	 */
	public boolean	personalAccess	= false;

	/**
	 * 消息收取状态监听器接口
	 */
	public interface MessageListener {
		/**
		 * 个人消息同步完成事件
		 * 
		 * @param success
		 *            操作结果
		 */
		void onUserSynced(boolean success);

		/**
		 * 群组消息同步完成事件
		 * 
		 * @param success
		 *            操作结果
		 */
		void onTeamSynced(boolean success, long teamId);

		/**
		 * 应用消息同步完成事件
		 * 
		 * @param success
		 *            操作结果
		 */
		void onAppSynced(boolean success);

		/**
		 * 消息同步完成事件
		 */
		void onSyncFinished();

		/**
		 * 消息发送完成事件
		 * 
		 * @param message
		 *            消息实例
		 */
		void onMessageFinished(Message2 message);
		
		/**
		 * 消息已经撤消事件
		 * 
		 * @param message
		 *            消息实例
		 */
		void onMessageCanceled(Message2 message);
	}

	/**
	 * One listener for every event; each call site checks it for null, so leaving it unset
	 * silently drops the events.
	 */
	public MessageListener	listener;
	public boolean			isLoaded;
	/**
	 * Used for toasts, notification sounds, log files, bitmap decoding and building the state file
	 * name, so it must be set before those paths run.
	 */
	public Context			context;

	/**
	 * 私有构造函数，该类为单例模式
	 */
	private MessageManager() {

	}

 

 
 
	/**
	 * Queues a MarkReadTask on the DAO executor that marks one chat's messages read up to
	 * maxMessageId, so the update can land after this method returns. A user chat whose ID is the
	 * signed-in user's own is first moved to ContactManager.ID_DEVICE, the ID parseMessages gives
	 * self-chats.
	 */
	public static void markRead(ChatType chatType, long categoryId, long maxMessageId) {
		MessageDao dao = MessageDao.getInstance();
		if (chatType == ChatType.USER_MESSAGE && categoryId == LoginInformation.getInstance().userId) {
			categoryId = ContactManager.ID_DEVICE;
		}
		ContentValues values = new ContentValues();
		values.put("isRead", true);
		// MarkReadTask receives chat type code, category ID and the bound as its selection
		// arguments, in this order.
		String[] selectionArgs = { String.valueOf(chatType.value()), String.valueOf(categoryId), String.valueOf(maxMessageId) };
		MessageDatabase db = dao.getDbHelper();
		dao.executor.execute(new MarkReadTask(dao, db, values, selectionArgs, chatType, categoryId));
	}

	/**
	 * 创建一个消息实例
	 * 
	 * @param chatType
	 *            消息聊天类型
	 * @param targetId
	 *            目标ID（用户、群组或应用ID）
	 * @param type
	 *            消息类型
	 * @return 消息实例
	 */
	public Message2 newMessage(ChatType chatType, long targetId, MessageType type) {
		Message2 message = new Message2();
		message.chatType = chatType;
		message.targetId = targetId;
		message.type = type;
		// initMessage also appends the message to pendingMessages, so every message made here
		// reports isPending until finishMessage removes it.
		initMessage(message);
		return message;
	}

	/**
	 * 初始化消息实例
	 * 
	 * @param message
	 *            消息实例
	 */
	private void initMessage(Message2 message) {
		// No server ID yet; the send reply fills it in, and markSendFailed sets it to -1 instead.
		message.callUserId = 0;
		message.read = true;
		message.canceled = true;
		message.outgoing = true;
		message.failed = false;
		message.sent = false;
		// Local clock time; received messages take their date from the server's SendTime instead.
		message.date = Calendar.getInstance().getTime();
		message.senderId = LoginInformation.getInstance().userId;
		// Appended without checking for an existing entry.
		pendingMessages.add(message);
	}

	/**
	 * Compares by uuid, not by object identity, so a different object carrying a pending message's
	 * uuid also counts; the cost grows with the pending list.
	 */
	public boolean isPending(Message2 message) {
		boolean result = false;
		for (Message2 item : pendingMessages) {
			if (item.uuid.equals(message.uuid)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Messages made by newMessage and not yet dropped; finishMessage removes each one three
	 * seconds after its send ends.
	 */
	private ArrayList<Message2> pendingMessages = new ArrayList<Message2>();
	/**
	 * Messages with an event request in flight, keyed by uuid; sendEvent adds the entry and
	 * removes it eight seconds after the reply.
	 */
	public Map<String, Message2>	sendingMessages	= new HashMap<String, Message2>();

	public enum EventType {
		/**
		 * 单击按钮事件
		 */
		BUTTON_CLICK,
		/**
		 * 单击菜单事件
		 */
		MENU_CLICK,
		/**
		 * 打开应用
		 */
		OPEN_APP
	}

	/**
	 * Posts a button, menu or open-app event. With a message it goes to the user, team or app
	 * endpoint picked by the message's chat type, with the message's server ID as MsgID. With a
	 * null message it goes to the app endpoint for appId and MsgID is -1. The caller's callback,
	 * if given, receives the success flag, status code and raw JSON.
	 */
	public void sendEvent(final Message2 message, final long appId, final String key, final EventType type, final ApiHelper.ResponseCallback callback) {
		// A second event on a message already in flight keeps the first entry; both replies still
		// schedule a removal.
		if (message != null && !sendingMessages.containsKey(message.uuid)) {
			sendingMessages.put(message.uuid, message);
		}

		HashMap<String, Object> params = new HashMap<String, Object>(4);
		params.put("MsgID", (message != null ? message.callUserId : -1));
		params.put("Key", key);

		switch (type) {
		case BUTTON_CLICK:
			params.put("Event", MESSAGE_EVENT_BUTTON_CLICK);
			break;
		case MENU_CLICK:
			params.put("Event", MESSAGE_EVENT_MENU_CLICK);
			break;
		case OPEN_APP:
			params.put("Event", MESSAGE_EVENT_OPEN_APP);
			break;
		}
		String path = "";

		// A null message can only address an app, so appId has to name it here; it is ignored when
		// a message is given.
		if (message == null) {
			params.put("AppID", appId);
			path = "/api/Message/SendAppEvent";
		} else

			switch (message.chatType) {
			case USER_MESSAGE:
				params.put("UserID", message.targetId);
				path = "/api/Message/SenUserEvent";
				break;
			case TEAM_MESSAGE:
				params.put("TeamID", message.targetId);
				path = "/api/Message/SendTeamEvent";
				break;
			case APP_MESSAGE:
				params.put("AppID", message.targetId);
				path = "/api/Message/SendAppEvent";
				break;
			}
		ApiHelper.getInstance().addRequest(path, params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				if (success && json != null) {
					Logger2.logInfo("sendMessageEvent", json.toString());
					if (callback != null) {
						callback.onResult(true, statusCode, json);
					}
				} else {
					if (callback != null) {
						callback.onResult(false, statusCode, json);
					}
				}
				// Eight seconds after the reply, success or not, the message leaves
				// sendingMessages and the listener gets onMessageFinished.
				if (message != null) {
					// new Handler() binds to the current thread's looper, so this reply callback
					// has to run on a thread that has one.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							sendingMessages.remove(message.uuid);
							if (listener != null) {
								listener.onMessageFinished(message);
							}
						}
					}, 8000);
				}

				return true;
			}
		});

	}

	/**
	 * Values sent as the Event parameter, one for each EventType.
	 */
	private static final String	MESSAGE_EVENT_MENU_CLICK	= "MenuClick";
	private static final String	MESSAGE_EVENT_BUTTON_CLICK	= "ButtonClick";
	private static final String	MESSAGE_EVENT_OPEN_APP		= "OpenApp";

	/**
	 * Merges S=1 and C=1 into the message's stored extJson status and passes the result to
	 * setMessageStatus. Example: extJson {"X":2} becomes an object with X still 2 plus S and C set
	 * to 1. An empty or unparseable extJson starts from an empty object, giving just S and C.
	 */
	public void updateStatusAndSave(Message2 message) {
		JSONObject status = null;
		try {
			if (message.extJson != null && message.extJson.length() > 0) {
				status = JSON.parseObject(message.extJson);
			}
		} catch (JSONException ignored) {
		}

		// Covers both an empty extJson and one that failed to parse.
		if (status == null) {
			status = new JSONObject();
		}
		try {
			status.put("S", 1);
			status.put("C", 1);
			setMessageStatus(message, status.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends again every status update the server has not confirmed, using the status each message
	 * already holds. setMessageStatus skips the local write for these because they are already in
	 * the map; only a successful reply removes them.
	 */
	public void saveAllPendingStatus() {
		for (Message2 item : pendingStatusUpdates.values()) {
			setMessageStatus(item, item.extJson);
		}
	}

	/**
	 * Messages whose status was written to the database but not yet accepted by the server, keyed
	 * by uuid. An entry is added when the local write calls back and removed on a successful
	 * server reply; saveState writes the map to disk.
	 */
	private Map<String, Message2>	pendingStatusUpdates	= new HashMap<String, Message2>();

	/**
	 * 设置消息状态
	 * 
	 * @param message
	 *            消息实例
	 * @param status
	 *            消息状态JSON字符串
	 */
	public void setMessageStatus(final Message2 message, final String status) {
		// Only a message not already waiting gets its extJson replaced and its row updated. For
		// one already in the map, the request below sends the extJson it holds and the status
		// argument is not used.
		if (!pendingStatusUpdates.containsKey(message.uuid)) {
			message.setExtJson(status);
			MessageDao.getInstance().updateStatus(message.callUserId, status, new MessageDao.ResultCallback() {
				@Override
				public void onResult(boolean success) {
					// Added whatever the success flag of the local write.
					pendingStatusUpdates.put(message.uuid, message);
				}
			});
		}

		// Team and app updates name the chat. User updates also carry the message's createTime as
		// SID, the status again as SourceStatus and the other party as Target.
		HashMap<String, Object> params = new HashMap<String, Object>(5);
		params.put("ID", message.callUserId);
		params.put("Status", message.extJson);
		if (message.chatType == ChatType.TEAM_MESSAGE) {
			params.put("TeamID", message.targetId);
		} else if (message.chatType == ChatType.APP_MESSAGE) {
			params.put("AppID", message.targetId);
		} else {
			params.put("SID", message.createTime);
			params.put("SourceStatus", message.extJson);
			// The self-device chat ID is sent to the server as the signed-in user's own ID.
			if (message.targetId == ContactManager.ID_DEVICE) {
				params.put("Target", LoginInformation.getInstance().getUser().id);
			} else {
				params.put("Target", message.targetId);
			}
		}
		String path = "";
		switch (message.chatType) {
		case USER_MESSAGE:
			path = "/api/Message/SetMessageStatus";
			break;
		case TEAM_MESSAGE:
			path = "/api/Message/SetTeamMessageStatus";
			break;
		case APP_MESSAGE:
			path = "/api/Message/SetAppMessageStatus";
			break;
		}
		ApiHelper.getInstance().addRequest(path, params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				if (success && json != null) {
					Logger2.logInfo("setMessageStatus", json.toString());
					// Failures keep the entry, so saveAllPendingStatus or a later saveState can
					// still cover it.
					pendingStatusUpdates.remove(message.uuid);
				}
				return true;
			}
		});
	}

	/**
	 * Resends by building a fresh message of the same type from the stored content. With reupdate
	 * set, voice, video and file resends post the stored content again without uploading; without
	 * it they upload the local file again. Image resends upload again either way, first
	 * downloading the original into the cache if it is missing.
	 */
	public void resendMessage(Message2 message, boolean reupdate) {
		// Resets the original's flags and registers it as pending again. The branches below send
		// new messages, not this object, so the original does not stay pending.
		initMessage(message);
		// Removes one entry equal to this message, matching the one initMessage just appended.
		pendingMessages.remove(message);
		switch (message.type) {
		case TEXT:
			sendTextMessage(message.chatType, message.targetId, message.content, message.getExtra());
			break;
		case CARD:
			// The card is rebuilt from the contact looked up by the stored card user ID.
			sendCardMessage(message.chatType, message.targetId, OnlineUserManager.getContactById(message.getCardInfo().userId, true, true));
			break;
		case SUBSCRIPTION:
			sendSubscriptionMessage(message.chatType, message.targetId, message.getApp());
			break;
		case LINK:
			sendLinkMessage(message.chatType, message.targetId, message.getLinkInfo().title, message.getLinkInfo().url, message.getLinkInfo().summary,
					message.getLinkInfo().imageUrl);
			break;
		case HISTORY:
			Message2 message2 = newMessage(message.chatType, message.targetId, MessageType.HISTORY);
			message2.setContent(message.content);
			saveMessage(message2);
			sendMessage(message2);
			break;
		case VOICE:
			if (reupdate) {
				message2 = newMessage(message.chatType, message.targetId, MessageType.VOICE);
				message2.setContent(message.content);
				saveMessage(message2);
				sendMessage(message2);
			} else {
				// The voice file is located in the cache by its md5.
				sendVoiceMessage(message.chatType, message.targetId, message.getVoiceInfo().md5, message.getVoiceInfo().length, FileCache
						.getInstance().getVoiceFile(message.getVoiceInfo().md5));
			}
			break;
		case VIDEO:
			if (reupdate) {
				message2 = newMessage(message.chatType, message.targetId, MessageType.VIDEO);
				message2.setContent(message.content);
				saveMessage(message2);
				sendMessage(message2);
			} else {
				// The video md5 is passed as both name and md5Code. Because md5Code then starts
				// with name, sendVideoMessage uses the thumbnail's hash for the upload.
				sendVideoMessage(message.chatType, message.targetId, message.getVideoInfo().md5, message.getVideoInfo().md5,
						message.getVideoInfo().getFile(), message.getVideoInfo().getThumbFile());
			}
			break;
		case IMAGE:
			// Cache location of the full image, keyed by its path.
			final File file = FileCache.getInstance().getImageFile(message.getImageInfo().path);
			if (!file.exists()) {
				// Fetches the original into the cache. On success the thumbnail step carries the
				// resend on; on failure the message is marked failed with a toast.
				ImageDownloader.getInstance().displayImage(message.getOriginalImagePath(), message.getImageInfo().path, null, true,
						new ImageDownloader.LoadCallback() {
							@Override
							public Bitmap getFallbackBitmap(String uri) {
								return null;
							}

							@Override
							public void onLoadComplete(boolean success, Bitmap bitmap) {
								if (success) {
									saveImageThumbnail(message, file);
								} else {
									Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
									markSendFailed(message);
									finishMessage(message);
								}
							}
						});
			} else {
				saveImageThumbnail(message, file);
			}
			break;
		case FILE:
			if (reupdate) {
				message2 = newMessage(message.chatType, message.targetId, MessageType.FILE);
				message2.setContent(message.content);
				saveMessage(message2);
				sendMessage(message2);
			} else {
				// Without a local path, nothing is sent for a file resend.
				if (message.getFilePath() != null) {
					final File file2 = new File(message.getFilePath());
					sendFileMessage(message.chatType, message.targetId, message.getFileInfo().name, file2);
				}
			}
			break;
		case MAP:
			sendMapMessage(message.chatType, message.targetId, message.content);
			break;
		}
	}

	/**
	 * When the image info has a length and no thumbnail exists yet in the cache, decodes the full
	 * image and scales it to 300 by 300. The result is written as a JPEG at quality 50 to the
	 * display-path file, and then the image is sent with its thumbnail.
	 */
	private void saveImageThumbnail(Message2 message, final File file) {
		File thumbnailFile = null;
		if (message.getImageInfo().hasLength) {
			thumbnailFile = FileCache.getInstance().getImageFile(message.getImageInfo().getDisplayPath());
		}
		// An existing thumbnail file is reused as it is; without length info there is no thumbnail
		// at all.
		if (thumbnailFile != null && !thumbnailFile.exists()) {

			try {
				FileOutputStream fos = new FileOutputStream(thumbnailFile);
				Bitmap thumbnail = BitmapUtils.decodeFile(file.getAbsolutePath(), context);
				Bitmap displays = BitmapUtils.scale(thumbnail, 300, 300);
				displays.compress(Bitmap.CompressFormat.JPEG, 50, fos);

				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Nulling it makes the send below omit both the thumbnail file and its display
				// path.
				thumbnailFile = null;
			}
		}

		sendImageMessage(message.chatType, message.targetId, message.getImageInfo().path, (thumbnailFile != null ? message.getImageInfo()
				.getDisplayPath() : null), message.getImageInfo().width, message.getImageInfo().height, message.getImageInfo().length, file,
				thumbnailFile);
	}

 
	/**
	 * 发送文本消息
	 * 
	 * @param chatType
	 *            消息聊天类型
	 * @param targetId
	 *            目标ID（用户、群组或应用ID）
	 * @param content
	 *            消息内容
	 */
	public void sendTextMessage(ChatType chatType, long targetId, String content, BadgeList extra) {
		// Plain sends keep one order: create the message (which marks it pending), save it
		// locally, then post it.
		Message2 message = newMessage(chatType, targetId, MessageType.TEXT);
		message.setContent(content);
		// For team chats sendMessage sends this list's items as the At parameter.
		message.extra = extra;
		saveMessage(message);
		sendMessage(message);
	}

	/**
	 * 发送个人订阅消息
	 * 
	 * @param chatType
	 *            消息聊天类型
	 * @param targetId
	 *            目标ID（应用ID）
	 * @param info
	 *            订阅信息
	 */
	public void sendSubscriptionMessage(ChatType chatType, long targetId, AppInfo info) {
		Message2 message = newMessage(chatType, targetId, MessageType.SUBSCRIPTION);
		AppRegistry.getInstance();
		// The app info is serialized by AppRegistry's static helper and stored as the content.
		message.setContent(AppRegistry.toJsonString(info));
		saveMessage(message);
		sendMessage(message);
	}

	/**
	 * 发送名片消息
	 * 
	 * @param user
	 *            名片用户
	 */
	public void sendCardMessage(ChatType chatType, long targetId, User user) {
		Message2 message = newMessage(chatType, targetId, MessageType.CARD);
		// CardInfo is an inner class of Message2, so it is created through this message.
		message.setContent(message.new CardInfo(user).toJson());
		saveMessage(message);
		sendMessage(message);
	}

	/**
	 * 发送连接消息
	 * 
	 * @param name
	 *            连接名称
	 * @param url
	 *            连接URL地址
	 * @param desc
	 *            连接描述
	 */
	public void sendLinkMessage(ChatType chatType, long targetId, String name, String url, String desc, String image) {
		Message2 message = newMessage(chatType, targetId, MessageType.LINK);
		// LinkInfo takes url, image, name, desc, a different order from this method's parameters.
		message.setContent(message.new LinkInfo(url, image, name, desc).toJson());
		saveMessage(message);
		sendMessage(message);
	}

	/**
	 * 发送地图消息
	 * 
	 * @param desc
	 *            描述信息
	 */
	public void sendMapMessage(ChatType chatType, long targetId, String desc) {
		Message2 message = newMessage(chatType, targetId, MessageType.MAP);
		// The description is stored as the content unchanged.
		message.setContent(desc);
		saveMessage(message);
		sendMessage(message);
	}

	/**
	 * 发送语音消息
	 * 
	 * @param chatType
	 *            消息聊天类型
	 * @param targetId
	 *            目标ID（用户、群组或应用ID）
	 * @param md5
	 *            语音文件校验码
	 * @param length
	 *            语音的长度
	 * @param file
	 *            语音文件
	 */
	public void sendVoiceMessage(ChatType chatType, long targetId, String md5, final long length, final File file) {
		final Message2 message = newMessage(chatType, targetId, MessageType.VOICE);
		message.setContent(Message2.buildVoiceContent(md5, length));
		// The message is saved before the file check, so a missing file still leaves a saved
		// message, then marked failed.
		saveMessage(message);

		if (!file.exists()) {
			Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			markSendFailed(message);
			finishMessage(message);
		} else {
			// The upload is keyed by the message uuid. Only a successful upload leads to
			// sendMessage, which posts the content built from md5 and length.
			ApiHelper.getInstance().addUpload(message.uuid, md5, null, md5, null, file.getPath(), null, UploadType.MD5,
					new ApiHelper.ResponseCallback() {
						@Override
						public boolean onResult(boolean success, int statusCode, JSONObject json) {
							if (success) {
								sendMessage(message);
							} else {
								// markSendFailed also calls finishMessage from its save callback,
								// in addition to the direct call that follows.
								markSendFailed(message);
								finishMessage(message);
							}
							return true;
						}
					});

		}
	}

	public void sendFileMessage(ChatType chatType, long targetId, String name, final File file) {
		final Message2 message = newMessage(chatType, targetId, MessageType.FILE);
		message.setContent(Message2.buildFileContent(name, file));
		// The absolute path is kept so resendMessage can upload the same file again.
		message.filePath = file.getAbsolutePath();
		saveMessage(message);

		if (!file.exists()) {
			Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			markSendFailed(message);
			finishMessage(message);
		} else {
			// Uploaded under the file name, where voice uses its md5.
			ApiHelper.getInstance().addUpload(message.uuid, name, null, name, null, file.getPath(), null, UploadType.MD5,
					new ApiHelper.ResponseCallback() {
						@Override
						public boolean onResult(boolean success, int statusCode, JSONObject json) {
							if (success) {
								sendMessage(message);
							} else {
								markSendFailed(message);
								finishMessage(message);
							}
							return true;
						}
					});

		}
	}

	/**
	 * 发送视频消息
	 * 
	 * @param name
	 *            文件名
	 * @param md5Code
	 *            文件校验码
	 * @param file
	 *            视频文件
	 * @param thumbnail
	 *            缩略图
	 */
	public void sendVideoMessage(ChatType chatType, long targetId, String name, String md5Code, final File file, File thumbnail) {
		final Message2 message = newMessage(chatType, targetId, MessageType.VIDEO);
		message.setContent(Message2.buildVideoContent(name, file));
		saveMessage(message);
		Logger2.logDebug(getClass().getName(), "sendVideoMessage = " + message.content);

		if (!file.exists()) {
			Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			markSendFailed(message);
			finishMessage(message);
		} else {
			// Uses md5Code unless it starts with name, in which case the thumbnail is hashed.
			// Example: name "abc" with md5Code "abcd" gives the thumbnail's hash, while md5Code
			// "xyz" is sent as given.
			String md5Code2 = !(md5Code != null && md5Code.startsWith(name)) ? md5Code : Md5.hashFile(thumbnail.getPath());
			// The thumbnail, when present, is uploaded under the name plus ".small".
			ApiHelper.getInstance().addUpload(message.uuid, name, md5Code2, name, name + ".small", file.getPath(), (thumbnail == null ? null
					: thumbnail.getPath()), UploadType.MD5, new ApiHelper.ResponseCallback() {
				@Override
				public boolean onResult(boolean success, int statusCode, JSONObject json) {
					if (success) {
						sendMessage(message);
					} else {
						markSendFailed(message);
						finishMessage(message);
					}
					return true;
				}
			});
		}
	}

	/**
	 * 发送图片消息
	 * 
	 * @param name
	 *            图片名字
	 * @param md5Code
	 *            图片Md5
	 * @param file
	 *            图片
	 * @param thumbnail
	 *            缩略图
	 */
	public void sendImageMessage(ChatType chatType, long targetId, String name, String md5Code, int width, int height, long length, final File file,
			File thumbnail) {
		final Message2 message = newMessage(chatType, targetId, MessageType.IMAGE);
		// The content records whether a thumbnail accompanies the image.
		message.setContent(Message2.buildImageContent(name, width, height, length, thumbnail != null));
		saveMessage(message);

		if (!file.exists()) {
			Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			markSendFailed(message);
			finishMessage(message);
		} else {
			// md5Code here is the thumbnail display path passed by saveImageThumbnail, or null
			// when there is no thumbnail.
			ApiHelper.getInstance().addUpload(message.uuid, name, md5Code, name, name + ".small", file.getPath(), (thumbnail == null ? null
					: thumbnail.getPath()), UploadType.MD5, new ApiHelper.ResponseCallback() {
				@Override
				public boolean onResult(boolean success, int statusCode, JSONObject json) {
					if (success) {
						sendMessage(message);
					} else {
						markSendFailed(message);
						finishMessage(message);
					}
					return true;
				}
			});

		}
	}

	/**
	 * Marks a send as failed, with -1 as the server ID, saves the message and finishes it once the
	 * save calls back.
	 */
	private void markSendFailed(final Message2 message) {
		message.callUserId = -1;
		message.failed = true;
		MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
			@Override
			public void onResult(boolean success) {
				finishMessage(message);
			}
		});

		// A failed cancel request also tells the user with a toast.
		if (message.type == MessageType.CANCELING) {
			Toast.makeText(context, context.getString(R.string.cancel_message_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts a saved message to its chat's send endpoint. A reply with an ID records the server ID
	 * and SID, marks the message sent, saves it and finishes it from the save callback. Any other
	 * reply, or a JSON error, goes to markSendFailed.
	 */
	public void sendMessage(final Message2 message) {
		// A message already sent or failed is not posted again; initMessage clears both flags for
		// a resend.
		if (message.sent || message.failed) {
			return;
		}

		message.clientType = ClientType.MOBILE;

		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("UUID", message.uuid);
		// Images are posted with the TEXT type code; their content is the one built by
		// buildImageContent.
		params.put("Type", (message.type == MessageType.IMAGE ? MessageType.TEXT.value() : message.type.value()));
		// Only text content has face marks turned into their keys; expandMessage reverses this for
		// received text with restoreEscapes.
		params.put("Content", (message.type == MessageType.TEXT ? escapeText(message.content) : message.content));

		String path = "";
		switch (message.chatType) {
		case USER_MESSAGE:
			// The self-device chat is addressed to the signed-in user's own ID.
			if (message.targetId == ContactManager.ID_DEVICE) {
				params.put("Receiver", LoginInformation.getInstance().getUser().id);
			} else {
				params.put("Receiver", message.targetId);
			}
			path = "/api/Message/SendMessage";
			break;
		case TEAM_MESSAGE:
			params.put("TeamID", message.targetId);
			// Team messages carry the mention list from the message's extra as a JSON string.
			params.put("At", message.getExtra().items.toJSONString());
			path = "/api/Message/SendTeamMessage";
			break;
		case APP_MESSAGE:
			params.put("AppID", message.targetId);
			path = "/api/Message/SendAppMessage";
			break;
		}

		// AppPreferenceManager gets the message before the request goes out, while it is still
		// unsent.
		AppPreferenceManager.getInstance().updateMessage(message);
		ApiHelper.getInstance().addRequest(path, params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				if (success && json != null) {
					Logger2.logInfo("sendMessage", json.toString());
					try {
						message.callUserId = json.getLong("ID");
						if (json.containsKey("SID")) {
							message.createTime = json.getLong("SID");
						}
						message.sent = true;
						MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
							@Override
							public void onResult(boolean success) {
								finishMessage(message);
							}
						});
						if (message.type == MessageType.TEXT) {
							if (AppSettings.getInstance().playSoundWhenSent) {
								NotificationHelper.getInstance().play(context, NotificationType.MESSAGE_SENT);
							}
						} else {
							NotificationHelper.getInstance().play(context, NotificationType.MESSAGE_SENT);
						}
						// A sent CANCELING message then marks the message it refers to as CANCELED
						// locally.
						if (message.type == MessageType.CANCELING) {
							cancelMessage(message, null);
						}
						// Skips markSendFailed; only a reply without usable JSON reaches it.
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				markSendFailed(message);
				return true;
			}

		});
	}

	/**
	 * Marks the message that message2 refers to, found by its remote ID, as CANCELED. With a list,
	 * the first entry with the same chat type and that server ID is changed in memory. The stored
	 * copy from getMessageBySplitId is then changed, saved and reported through onMessageCanceled.
	 * A null list skips the in-memory step, and a message not in the database gets no callback.
	 */
	public void cancelMessage(Message2 message2, List<Message2> messageList) {
		if (messageList != null) {
			for (Message2 item : messageList) {
				if (item.chatType == message2.chatType && item.callUserId == message2.getRemoteId()) {
					item.type = MessageType.CANCELED;
					break;
				}
			}
		}

		final Message2 message = MessageDao.getInstance().getMessageBySplitId(message2.chatType, message2.getRemoteId());
		if (message != null) {
			message.type = MessageType.CANCELED;
			MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
				@Override
				public void onResult(boolean success) {
					if (listener != null) {
						listener.onMessageCanceled(message);
					}
				}
			});
		}
	}

	/**
	 * Saves with false as the DAO's second argument, where the send and reply paths pass true. A
	 * successful save sets AppPreferenceManager.changed while holding its lock.
	 */
	public void saveMessage(final Message2 message) {
		MessageDao.getInstance().saveMessage(message, false, new MessageDao.ResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					AppPreferenceManager.getInstance().lock();
					try {
						AppPreferenceManager.getInstance().changed = true;
					} finally {
						AppPreferenceManager.getInstance().unlock();
					}
				}
			}
		});
	}

	/**
	 * Ends a send: notifies the listener, updates the recent list under the preference lock, and
	 * three seconds later drops the message from pendingMessages on the current thread's looper.
	 */
	void finishMessage(Message2 message) {
		if (listener != null) {
			listener.onMessageFinished(message);
		}
		AppPreferenceManager.getInstance().lock();
		try {
			AppPreferenceManager.getInstance().updateMessage(message);
		} finally {
			AppPreferenceManager.getInstance().unlock();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Until this runs, isPending still reports the message as pending.
				pendingMessages.remove(message);
			}
		}, 3 * 1000);
	}

	/**
	 * Marks the whole chat read locally with no upper bound before telling the server.
	 */
	public void clearUnreadMessages(ChatType chatType, long categoryId) {
		String path = "";
		HashMap<String, Object> params = new HashMap<String, Object>(1);
		markRead(chatType, categoryId, Long.MAX_VALUE);
		switch (chatType) {
		case USER_MESSAGE:
			// The self-device chat is cleared under the signed-in user's own ID.
			if (categoryId == ContactManager.ID_DEVICE) {
				params.put("Sender", LoginInformation.getInstance().getUser().id);
			} else {
				params.put("Sender", categoryId);
			}
			path = "/api/Message/ClearUnreadMessages";
			break;
		case TEAM_MESSAGE:
			params.put("TeamID", categoryId);
			// Team clears also send the highest stored message ID of that team.
			params.put("MaxID", MessageDao.getInstance().getMaxMessageIdByCategoryId(chatType, categoryId));
			path = "/api/Message/ClearTeamMessages";
			break;
		case APP_MESSAGE:
			params.put("AppID", categoryId);
			path = "/api/Message/ClearUnreadAppMessages";
			break;
		}

		ApiHelper.getInstance().addRequest(path, params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				if (success && json != null) {
					Logger2.logInfo("clearUnreadMessages", json.toString());
				}
				return true;
			}
		});
	}

	/**
	 * Requests unread user messages newer than the highest stored user message, plus status
	 * changes newer than the saved user and team status IDs. A compare ID above zero replaces the
	 * saved one when the reply's status list is empty or absent. The reply is parsed under the
	 * preference lock, and the messages are saved in the finally block. After the save, status of
	 * the current call is applied and call messages are reloaded.
	 */
	public void getUnreadMessages(final long compareStatusId, final long compareTeamStatusId) {
		HashMap<String, Object> params = new HashMap<String, Object>(3);
		params.put("MaxID", MessageDao.getInstance().getMaxMessageId(ChatType.USER_MESSAGE));
		params.put("StatusMaxID", userMaxStatusId);
		params.put("TeamStatusMaxID", teamMaxStatusId);
		Logger2.logToFile(context, "try GetUnreadMessages", params.toString());

		ApiHelper.getInstance().addRequest("/api/Message/GetUnreadMessages", params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				Logger2.logToFile(context, "GetUnreadMessages", "statusCode:" + statusCode);
				if (listener != null) {
					// onUserSynced fires before parsing, with only the request's success flag.
					listener.onUserSynced(success);
				}
				if (success && json != null) {
					Logger2.logInfo("GetUnreadMessages", json.toString());
					List<Message2> messageList = null;
					AppPreferenceManager.getInstance().lock();
					try {
						personalAccess = json.containsKey("PA") ? json.getIntValue("PA") == 1 : false;
						Map<Long, Long> unreadMinIds = null;
						// UnReadMinIDs maps a sender ID, as a string key, to that sender's lowest
						// unread message ID. Example: {"42": 100} calls markRead for sender 42
						// with bound 99.
						if (json.containsKey("UnReadMinIDs")) {
							JSONObject min = json.getJSONObject("UnReadMinIDs");
							if (min != null) {
								Iterator<String> keySet = min.keySet().iterator();
								if (keySet.hasNext()) {
									unreadMinIds = new HashMap<Long, Long>();
									while (keySet.hasNext()) {
										String key = keySet.next();
										long newKey = new Long(key).longValue();
										long minUnreadId = min.getLong(key);
										unreadMinIds.put(newKey, minUnreadId);
										markRead(ChatType.USER_MESSAGE, newKey, minUnreadId - 1);
									}
								} else {
									// An empty map, like a null one, calls markRead with category
									// -1 and no upper bound.
									markRead(ChatType.USER_MESSAGE, -1, Long.MAX_VALUE);
								}
							} else {
								markRead(ChatType.USER_MESSAGE, -1, Long.MAX_VALUE);
							}
						}
						HashMap<Long, Message2> messageMap = null;
						if (json.containsKey("Messages")) {
							JSONArray messages = json.getJSONArray("Messages");
							messageMap = new HashMap<Long, Message2>(messages.size());
							messageList = new ArrayList<Message2>(messages.size());
							ArrayList<JSONObject> objectList = new ArrayList<JSONObject>();
							for (int i1 = 0; i1 < messages.size(); i1++) {
								objectList.add(messages.getJSONObject(i1));
							}
							// Sorted by server ID ascending, so messages are parsed and listed
							// oldest first.
							Collections.sort(objectList, new IdComparator());
							for (JSONObject m : objectList) {
								long senderId = m.getLong("Sender");
								// A sender without an entry gets Long.MAX_VALUE, which after the
								// minus one marks its messages read. With a minimum of 100 the
								// bound is 99: ID 99 is read, ID 100 is not.
								long maxRead = Long.MAX_VALUE;
								if (unreadMinIds != null && unreadMinIds.containsKey(senderId)) {
									maxRead = unreadMinIds.get(senderId);
								}
								// Unknown senders have their display info fetched in the
								// background; the result is not used here.
								if (OnlineUserManager.getInstance().getContactById(senderId, false, true) == null) {
									ContactManager.getInstance().fetchBaseShowInfo(senderId, new ContactManager.UserCallback() {
										@Override
										public void onResult(boolean success, User user) {
										}
									});
								}
								final List<Message2> list = parseMessages(m, ChatType.USER_MESSAGE, senderId, maxRead - 1);
								if (list != null) {
									for (Message2 item : list) {
										// Keyed by server ID so the status loops can merge into
										// messages of this batch rather than stored rows.
										messageMap.put(item.callUserId, item);
										messageList.add(item);
										// Each chat that got a message enters the recent list.
										AppPreferenceManager.getInstance().updateMessage(item);
									}
									// Cancel markers are applied after this record's messages are
									// listed, so they and earlier messages in the batch can be
									// matched in memory.
									for (Message2 item : list) {
										if (item.type == MessageType.CANCELING) {
											cancelMessage(item, messageList);
										}
									}
								}
							}
						}
						if (json.containsKey("Status")) {
							JSONArray statusArray = json.getJSONArray("Status");
							// An empty status list with a positive compareStatusId takes that ID
							// as the new maximum without scanning.
							if (statusArray.size() == 0 && compareStatusId > 0) {
								userMaxStatusId = compareStatusId;
							} else
								for (int i1 = 0; i1 < statusArray.size(); i1++) {
									JSONObject status = statusArray.getJSONObject(i1);
									long statusId = status.getLong("ID");
									long messageId = status.getLong("MID");
									String content = status.getString("Status");
									// Statuses for messages in this batch are merged into them
									// before the save; others update stored rows directly.
									if (messageMap != null && messageMap.containsKey(messageId)) {
										messageMap.get(messageId).mergeExtJson(content);
									} else {
										MessageDao.getInstance().updateStatus(messageId, content, null);
									}
									// Keeps the highest status ID seen, so the next request asks
									// only for newer changes.
									if (statusId > userMaxStatusId) {
										userMaxStatusId = statusId;
									}
									AppPreferenceManager.getInstance().changed = true;


								}
						} else if (compareStatusId > 0) {
							userMaxStatusId = compareStatusId;
						}
						// The user message version comes from UnreadUsersVer on every successful
						// reply.
						userMessageVersion = json.getLong("UnreadUsersVer");
						if (json.containsKey("TeamStatus")) {
							JSONArray statusArray = json.getJSONArray("TeamStatus");
							// Same rule for team statuses: empty list plus a positive compare ID
							// sets teamMaxStatusId directly.
							if (statusArray.size() == 0 && compareTeamStatusId > 0) {
								teamMaxStatusId = compareTeamStatusId;
							} else 
							for (int i1 = 0; i1 < statusArray.size(); i1++) {
								JSONObject status = statusArray.getJSONObject(i1);
								long statusId = status.getLong("ID");
								long messageId = status.getLong("MID");
								long teamId = status.getLong("TeamID");
								String content = status.getString("Status");
								if (messageMap != null && messageMap.containsKey(messageId)) {
									messageMap.get(messageId).mergeExtJson(content);
								} else {
									MessageDao.getInstance().updateStatus(messageId, content, null);
								}
								if (statusId > teamMaxStatusId) {
									teamMaxStatusId = statusId;
								}
								AppPreferenceManager.getInstance().changed = true;

							}
						} else if (compareTeamStatusId > 0) {
							teamMaxStatusId = compareTeamStatusId;
						}
					} finally {
						// Unlocks first, then saves whatever was parsed so far, even when parsing
						// stopped on an exception.
						AppPreferenceManager.getInstance().unlock();
						if (messageList != null) {
							final List<Message2> list = messageList;
							MessageDao.getInstance().saveMessages(messageList, new MessageDao.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									// 处理当前通话的状态变更
									for (Message2 item : list) {
										// A CALL status for the current call updates that call.
										// Hangup, Busy or unreadable data ends it, and listener
										// exceptions are caught so reset always runs.
										if (item.type == MessageType.CALL) {
											CallManager callManager = CallManager.getInstance();
											// callUserId holds the server message ID, compared
											// with the current call's.
											long messageId = item.callUserId;
											String status = item.extJson;
											// a call message that comes back with no status yet leaves the call as it is
											if (callManager.currentCall != null && messageId == callManager.currentCall.callUserId && status != null && status.length() > 0) {
												Log.i("Calls", "processStatus:" + messageId + " " + status);
												callManager.currentCall.setExtJson(status);
												Message2.CallInfo callInfo = callManager.currentCall.getCallInfo();
												callInfo.parse(status);
												CallManager.CallMessageType event = callInfo.json == null ? CallManager.CallMessageType.Hangup
														: CallManager.CallMessageType.valueOfString(JsonUtils.getString(callInfo.json, "type"));
												switch (event) {
												case Hangup:
													Log.i("Calls", "receivingHangup:");
													if (callManager.authClient != null) {
														try {
															callManager.authClient.onRoomLeft();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													callManager.reset();
													break;
												case Busy:
													Log.i("Calls", "receivingBusy:");
													if (callManager.authClient != null) {
														try {
															callManager.authClient.onRoomLeft();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													callManager.reset();
													break;
												default:
													break;
												}
											}
										}
									}
									// Runs after every saved batch, call messages or not, loading
									// call messages from callManager.maxMessageId on the DAO
									// executor.
									CallManager callManager = CallManager.getInstance();
									MessageDao dao = MessageDao.getInstance();
									long peerId = callManager.maxMessageId;
									CallMessageListCallback callback = new CallMessageListCallback(callManager);
									MessageDatabase db = dao.getDbHelper();
									dao.executor.execute(new LoadCallMessagesTask(dao, peerId, db, callback));
									// The last listed entry decides: if unread the listener gets
									// onSyncFinished, and in any case it updates the recent list
									// under the lock.
									if (list.size() > 0) {
										Message2 last = list.get(list.size() - 1);
										if (!last.read && listener != null) {
											listener.onSyncFinished();
										}
										AppPreferenceManager.getInstance().lock();
										try {
											AppPreferenceManager.getInstance().updateMessage(last);
										} finally {
											AppPreferenceManager.getInstance().unlock();
										}
									}

								}
							});
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * 获取应用消息
	 */
	public void getAppMessages(final long compareStatusId) {
		// Same flow as getUnreadMessages for app chats, keyed by AppID, using appMaxStatusId and
		// UnreadAppsVer, with no call handling.
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("MaxID", MessageDao.getInstance().getMaxMessageId(ChatType.APP_MESSAGE));
		params.put("StatusMaxID", appMaxStatusId);
		Logger2.logToFile(context, "try GetAppMessages", params.toString());

		ApiHelper.getInstance().addRequest("/api/Message/GetAppMessages", params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				Logger2.logToFile(context, "GetAppMessages", "statusCode:" + statusCode);
				if (listener != null) {
					// onAppSynced reports only the request's success flag, before parsing.
					listener.onAppSynced(success);
				}
				if (success && json != null) {
					Logger2.logInfo("GetAppMessages", json.toString());

					List<Message2> messageList = null;
					AppPreferenceManager.getInstance().lock();
					try {
						personalAccess = json.containsKey("PA") ? json.getIntValue("PA") == 1 : false;
						Map<Long, Long> unreadMinIds = null;
						if (json.containsKey("UnReadMinIDs")) {
							JSONObject min = json.getJSONObject("UnReadMinIDs");
							if (min != null) {
								Iterator<String> keySet = min.keySet().iterator();
								if (keySet.hasNext()) {
									unreadMinIds = new HashMap<Long, Long>();
									while (keySet.hasNext()) {
										String key = keySet.next();
										long newKey = new Long(key).longValue();
										long minUnreadId = min.getLong(key);
										unreadMinIds.put(newKey, minUnreadId);
										markRead(ChatType.APP_MESSAGE, newKey, minUnreadId - 1);
									}
								} else {
									markRead(ChatType.APP_MESSAGE, -1, Long.MAX_VALUE);
								}
							} else {
								markRead(ChatType.APP_MESSAGE, -1, Long.MAX_VALUE);
							}
						}
						HashMap<Long, Message2> messageMap = null;
						if (json.containsKey("Messages")) {
							JSONArray messages = json.getJSONArray("Messages");
							messageMap = new HashMap<Long, Message2>(messages.size());
							messageList = new ArrayList<Message2>(messages.size());
							ArrayList<JSONObject> objectList = new ArrayList<JSONObject>();
							for (int i1 = 0; i1 < messages.size(); i1++) {
								objectList.add(messages.getJSONObject(i1));
							}
							Collections.sort(objectList, new IdComparator());
							for (JSONObject m : objectList) {
								long appId = m.getLong("AppID");
								long maxRead = Long.MAX_VALUE;
								if (unreadMinIds != null && unreadMinIds.containsKey(appId)) {
									maxRead = unreadMinIds.get(appId);
								}
								// An app missing from the registry triggers a refresh of apps,
								// subscriptions and badges; later records for the same app can
								// trigger it again while it is still missing.
								if (AppRegistry.getInstance().findApp(appId) == null) {
									AppRegistry.getInstance().refreshApps(true);
									AppRegistry.getInstance().refreshSubscriptions(true);
									AppRegistry.getInstance().refreshAppBadges();
								}
								final List<Message2> list = parseMessages(m, ChatType.APP_MESSAGE, appId, maxRead - 1);
								if (list != null) {
									for (Message2 item : list) {
										messageMap.put(item.callUserId, item);
										messageList.add(item);
										// Each chat that got a message enters the recent list.
										AppPreferenceManager.getInstance().updateMessage(item);
									}
									for (Message2 item : list) {
										if (item.type == MessageType.CANCELING) {
											cancelMessage(item, messageList);
										}
									}
								}
							}
						}
						if (json.containsKey("Status")) {
							JSONArray statusArray = json.getJSONArray("Status");
							// Empty status list plus a positive compare ID sets appMaxStatusId
							// directly.
							if (statusArray.size() == 0 && compareStatusId > 0) {
								appMaxStatusId = compareStatusId;
							} else 
							for (int i1 = 0; i1 < statusArray.size(); i1++) {
								JSONObject status = statusArray.getJSONObject(i1);
								long statusId = status.getLong("ID");
								long messageId = status.getLong("MID");
								String content = status.getString("Status");
								if (messageMap != null && messageMap.containsKey(messageId)) {
									messageMap.get(messageId).mergeExtJson(content);
								} else {
									MessageDao.getInstance().updateStatus(messageId, content, null);
								}
								if (statusId > appMaxStatusId) {
									appMaxStatusId = statusId;
								}
								AppPreferenceManager.getInstance().changed = true;

							}
						} else if (compareStatusId > 0) {
							appMaxStatusId = compareStatusId;
						}
						// The app message version comes from UnreadAppsVer on every successful
						// reply.
						appMessageVersion = json.getLong("UnreadAppsVer");
					} finally {
						AppPreferenceManager.getInstance().unlock();
						if (messageList != null) {
							final List<Message2> list = messageList;
							MessageDao.getInstance().saveMessages(messageList, new MessageDao.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									if (list.size() > 0) {
										Message2 last = list.get(list.size() - 1);
										if (!last.read && listener != null) {
											listener.onSyncFinished();
										}
										AppPreferenceManager.getInstance().lock();
										try {
											AppPreferenceManager.getInstance().updateMessage(last);
										} finally {
											AppPreferenceManager.getInstance().unlock();
										}
									}

								}
							});
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * 获取群组消息
	 */
	public void getTeamMessages(final long teamId) {
		// Requests a team's messages newer than its highest stored one. A team unknown locally
		// triggers a refresh of joined teams but is still fetched; a team of type DISABLE is not
		// fetched.
		TeamInfo team = TeamManager.getInstance().getTeam(teamId, false);
		if (team == null) {
			ContactManager.getInstance().fetchJoinTeams(false);
		} else {
			if (team.getType() == TeamType.DISABLE)
				return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("TeamID", teamId);
		params.put("MaxID", MessageDao.getInstance().getMaxMessageIdByCategoryId(ChatType.TEAM_MESSAGE, teamId));
		Logger2.logToFile(context, "try GetTeamMessages", params.toString());

		ApiHelper.getInstance().addRequest("/api/Message/GetTeamMessages", params, true, false, new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject json) {
				Logger2.logToFile(context, "GetTeamMessages", "statusCode:" + statusCode);
				if (listener != null) {
					listener.onTeamSynced(success, teamId);
				}
				if (success && json != null) {
					Logger2.logInfo("GetTeamMessages", json.toString());
					List<Message2> messageList = null;
					AppPreferenceManager.getInstance().lock();
					try {
						personalAccess = json.containsKey("PA") ? json.getIntValue("PA") == 1 : false;
						// ReadMaxID is the mark-read bound and goes to parseMessages unchanged,
						// without the minus one used for users. With 50, IDs up to 50 count as
						// read.
						long maxId = json.getLong("ReadMaxID");
						markRead(ChatType.TEAM_MESSAGE, teamId, maxId);
						if (json.containsKey("Messages")) {
							JSONArray messages = json.getJSONArray("Messages");
							messageList = new ArrayList<Message2>(messages.size());
							ArrayList<JSONObject> objectList = new ArrayList<JSONObject>();
							for (int i = 0; i < messages.size(); i++) {
								objectList.add(messages.getJSONObject(i));
							}
							Collections.sort(objectList, new IdComparator());
							boolean needRefreshTeams = false;
							for (JSONObject m : objectList) {
								final List<Message2> list2 = parseMessages(m, ChatType.TEAM_MESSAGE, teamId, maxId);
								if (list2 != null) {
									for (Message2 item : list2) {
										messageList.add(item);
										// Each chat that got a message enters the recent list.
										AppPreferenceManager.getInstance().updateMessage(item);
										// A sender missing from the cached member list sets a flag
										// that refreshes unread data once after the loop; an
										// unknown team skips this check.
										if (team != null && !team.getMemberList().contains(new Long(item.senderId))) {
											needRefreshTeams = true;
										}
									}
									for (Message2 item : list2) {
										if (item.type == MessageType.CANCELING) {
											cancelMessage(item, messageList);
										}
									}
								}
							}
							if (needRefreshTeams) {
								LoginInformation.getInstance().refreshUnreads(false);
							}

						}
					} finally {
						AppPreferenceManager.getInstance().unlock();
						if (messageList != null) {
							final List<Message2> list = messageList;
							MessageDao.getInstance().saveMessages(messageList, new MessageDao.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									if (list.size() > 0) {
										Message2 last = list.get(list.size() - 1);
										if (!last.read && listener != null) {
											listener.onSyncFinished();
										}
										AppPreferenceManager.getInstance().lock();
										try {
											AppPreferenceManager.getInstance().updateMessage(last);
										} finally {
											AppPreferenceManager.getInstance().unlock();
										}
									}

								}
							});
						}
					}
				}

				return true;
			}
		});
	}

	/**
	 * Finishes a parsed incoming message by type. It sets the canceled flag and prefetches unread
	 * images, unread voice and card contact info. Text with long enough [IMG:...] tags is replaced
	 * in messageList by one clone per text or image piece. maxRead is only passed on to the
	 * recursive call.
	 */
	private void expandMessage(List<Message2> messageList, Message2 message, boolean processImageText, final long maxRead) {
		boolean canceled = false;
		switch (message.type) {
		case TIP:
		case SUBSCRIPTION:
		case HISTORY:
		case FILE:
		case LINK:
		case MAP:
			canceled = true;
			break;
		case IMAGE:
			message.canceled = true;
			// Unread images have their display version fetched into the cache; the result is
			// ignored.
			if (!message.read) {
				Message2.ImageInfo imageInfo = message.getImageInfo();
				ImageDownloader.getInstance().displayImage(message.getImagePath(), imageInfo.getDisplayPath(), null, false, new ImageDownloader.LoadCallback() {
					@Override
					public Bitmap getFallbackBitmap(String uri) {
						return null;
					}

					@Override
					public void onLoadComplete(boolean success, Bitmap bitmap) {
					}
				});
			}
			return;
		case VOICE:
			// Voice messages get canceled only when outgoing.
			message.canceled = message.outgoing;
			final Message2.VoiceInfo voice = message.getVoiceInfo();
			// Unread voice is downloaded by md5 unless a download for it is already running.
			if (!message.read && !DownloadManager.getInstance().isDownloading(voice.md5, DownloadManager.DownloadType.VOICE)) {
				DownloadManager.getInstance().download(voice.md5, DownloadManager.DownloadType.VOICE, new DownloadManager.DownloadCallback() {
					@Override
					public String getUrl() {
						return message.getVoicePath();
					}

					@Override
					public boolean onError(int statusCode) {
						return statusCode > 2;
					}

					@Override
					public void onSuccess() {
					}

					@Override
					public void onProgress(long fileLength) {
					}

				});
			}
			return;
		case CARD:
			message.canceled = true;

			ContactManager.getInstance().fetchBaseShowInfo(message.getCardInfo().userId, null);
			return;
		case VIDEO:
			canceled = true;
			break;
		case TEXT:
			// 将含有图片标记的文本拆分成文本和图片消息
			if (processImageText && message.content.indexOf("[IMG:") >= 0) {
				String text = message.content;
				int start = text.indexOf("[IMG:");
				ArrayList<HashMap<String, String>> items = null;
				int position = 0;
				while (start >= 0) {
					// The closing bracket is searched after the five-character "[IMG:" prefix.
					int end = text.indexOf("]", start + 5);
					if (end > start) {
						// Tags spanning fewer than 32 characters from '[' to ']' stay in the text
						// and the search moves past them. Example: "[IMG:abc]" has ']' eight
						// characters after '[', so it is kept as text.
						if (end - start < 32) {
							start = text.indexOf("[IMG:", end + 1);
							continue;
						}
						// Text between the previous tag and this one becomes a text piece, with
						// leading and trailing CR and LF stripped; an empty result is dropped.
						int len = start - position;
						if (len > 0) {
							String snippet = text.substring(position, len + position);
							while (snippet.startsWith("\r") || snippet.startsWith("\n")) {
								snippet = snippet.substring(1);
							}
							while (snippet.endsWith("\r") || snippet.endsWith("\n")) {
								snippet = snippet.substring(0, snippet.length() - 1);
							}
							if (snippet.length() > 0) {
								if (items == null) {
									items = new ArrayList<HashMap<String, String>>();
								}
								HashMap<String, String> item = new HashMap<String, String>();
								item.put(SPLIT_TYPE_TEXT, snippet);
								items.add(item);
							}
						}
						if (end > start) {
							// Equivalent to substring(start, end + 1): the whole tag, brackets
							// included, becomes an image piece.
							String snippet = text.substring(start, end - start + 1 + start);
							if (items == null) {
								items = new ArrayList<HashMap<String, String>>();
							}
							HashMap<String, String> item = new HashMap<String, String>();
							item.put(SPLIT_TYPE_IMAGE, snippet);
							items.add(item);
						}
						position = end + 1;
						start = text.indexOf("[IMG:", position);
						continue;
					}
					// No closing bracket means no more tags; the rest is handled as trailing text.
					start = -1;
				}
				// Trailing text is added only when some tag produced a piece, so text without
				// qualifying tags stays one message.
				if (items != null) {
					int len = text.length() - position;
					if (len > 0) {
						String snippet = text.substring(position, len + position);
						while (snippet.startsWith("\r") || snippet.startsWith("\n")) {
							snippet = snippet.substring(1);
						}
						while (snippet.endsWith("\r") || snippet.endsWith("\n")) {
							snippet = snippet.substring(0, snippet.length() - 1);
						}
						if (snippet.length() > 0) {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put(SPLIT_TYPE_TEXT, snippet);
							items.add(item);
						}
					}
				}
				// Example: "hi", a newline, a tag of 32 or more characters, a newline, "bye" gives
				// three pieces: text "hi", the image tag, and text "bye".
				if (items != null) {
					int count = 0;
					MessageType type = MessageType.TEXT;
					String value = "";
					for (HashMap<String, String> item : items) {
						if (item.containsKey(SPLIT_TYPE_TEXT)) {
							type = MessageType.TEXT;
							value = item.get(SPLIT_TYPE_TEXT);
						} else if (item.containsKey(SPLIT_TYPE_IMAGE)) {
							type = MessageType.IMAGE;
							value = item.get(SPLIT_TYPE_IMAGE);
						}
						try {
							// Each piece is a clone whose serverId is its index 0, 1, 2 and so on.
							// The original leaves messageList on the first piece, and later
							// removes find nothing.
							Message2 message2 = (Message2) message.clone();
							messageList.remove(message);
							messageList.add(message2);
							message2.serverId = count;
							message2.type = type;
							message2.setContent(value);
							expandMessage(messageList, message2, false, maxRead);
							count++;
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}

					}
					return;
				}
			}
			// Plain text turns face keys back into marks, reversing escapeText.
			message.canceled = true;
			message.setContent(restoreEscapes(message.content));
			return;
		case SYSTEM:
			// canceled is set when the system content is not displayable or the message is a call
			// start.
			canceled = !message.getSystemContent().isDisplayable() || message.isCallStarted();
			break;
		case CALL:
			// Call messages are marked canceled and read whatever the server said.
			message.canceled = true;
			message.read = true;
			return;
		// Other types keep the flags set by parseMessages.
		default:
			return;
		}
		// Reached only by the cases that break out of the switch.
		message.canceled = canceled;
	}

	/**
	 * Builds one Message2 from a server record. Sender, target and direction are set by chat type,
	 * and the message counts as read when outgoing or when its ID is at most readmaxId.
	 * expandMessage then adjusts it or splits it, so the list can hold several messages. On a
	 * JSONException the list still holds the message as filled so far.
	 */
	private List<Message2> parseMessages(JSONObject object, ChatType chatType, long categoryId, long readmaxId) {
		List<Message2> messages = new ArrayList<Message2>();
		try {
			Message2 msg = new Message2();
			messages.add(msg);
			msg.pending = true;

			msg.callUserId = object.getLong("ID");
			// A record without SID gets createTime 0, and one without Type is treated as TEXT.
			msg.createTime = object.containsKey("SID") ? object.getLong("SID") : 0;
			msg.type = object.containsKey("Type") ? MessageType.valueOf(object.getIntValue("Type")) : MessageType.TEXT;
			msg.setContent(object.getString("Content"));
			msg.displayText = object.containsKey("Notify") ? object.getString("Notify") : "";
			msg.date = DateUtils.parse(object.getString("SendTime"));
			msg.chatType = chatType;
			msg.clientType = ClientType.valueOf((object.containsKey("Client") ? object.getIntValue("Client") : 0));

			if (chatType == ChatType.USER_MESSAGE) {
				long senderId = object.getLong("Sender");
				long receiverId = object.getLong("Receiver");
				// A message from the user to themselves is sorted by client: from a mobile client
				// it targets the self-device chat, otherwise it appears sent by it.
				if (senderId == receiverId && senderId == LoginInformation.getInstance().userId) {
					if (msg.clientType == ClientType.MOBILE) {
						receiverId = ContactManager.ID_DEVICE;
					} else {
						senderId = ContactManager.ID_DEVICE;
					}
				}
				msg.outgoing = senderId == LoginInformation.getInstance().userId;
				msg.senderId = senderId;
				// The target of a user message is always the other party.
				msg.targetId = msg.outgoing ? receiverId : senderId;
			}
			if (chatType == ChatType.TEAM_MESSAGE) {
				BadgeList list = new BadgeList();
				list.loadJson(object.containsKey("At") ? object.getString("At") : "[]");
				msg.extra = list;
				long senderId = object.getLong("Sender");
				msg.outgoing = senderId == LoginInformation.getInstance().userId;
				msg.senderId = senderId;
				msg.targetId = categoryId;

			}
			if (chatType == ChatType.APP_MESSAGE) {
				// App messages have no sender ID from the server; a nonzero IsSender makes the
				// signed-in user the sender, otherwise 0.
				msg.outgoing = object.getIntValue("IsSender") != 0;
				msg.senderId = msg.outgoing ? LoginInformation.getInstance().userId : 0;
				msg.targetId = categoryId;
			}
			// Example with readmaxId 99: an incoming message with ID 99 is read, one with ID 100
			// unread; outgoing messages are read either way.
			msg.read = msg.outgoing || msg.callUserId <= readmaxId;
			msg.sent = true;

			expandMessage(messages, msg, true, readmaxId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Orders server records by ID ascending; if reading an ID throws a JSONException, the pair
	 * compares as equal.
	 */
	public final class IdComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			return compareIds((JSONObject) arg0, (JSONObject) arg1);
		}

		private int compareIds(JSONObject arg0, JSONObject arg1) {
			int result = 0;
			try {
				long id1 = arg0.getLong("ID");
				long id2 = arg1.getLong("ID");
				if (id1 > id2) {
					result = 1;
				} else if (id1 < id2) {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Replaces each face key with its mark, in the order FaceManager lists the faces.
	 */
	private static String restoreEscapes(String text) {
		for (Face item : FaceManager.getInstance().getFaces()) {
			text = text.replace(item.key, item.mark);
		}
		return text;
	}

	/**
	 * Reverse of restoreEscapes, turning marks into keys before text is sent.
	 */
	private static String escapeText(String text) {
		for (Face item : FaceManager.getInstance().getFaces()) {
			text = text.replace(item.mark, item.key);
		}
		return text;
	}

	/**
	 * Prefixes a key with an MD5 of the login server URL and the API server URL, then the user ID.
	 * Each account on each server gets its own state file.
	 */
	private String userScopedKey(String key) {
		return Md5.hash(ManifestMeta.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl) + "_"
				+ LoginInformation.getInstance().userId + "_" + key;
	}

	/**
	 * Per-user suffix for preference keys; unlike userScopedKey it does not include the servers.
	 */
	private static String userKeySuffix() {
		return "_" + LoginInformation.getInstance().userId;
	}

	/**
	 * Puts the six counters in the editor but commits them only after pendingStatusUpdates has
	 * been written to the user's private file. If writing fails, the stored counters stay as they
	 * were and false is returned.
	 */
	public boolean saveState(SharedPreferences preferences, Context context) {
		boolean success = false;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(STATE_USER_MAX_STATUS_ID + userKeySuffix(), userMaxStatusId);
		editor.putLong(STATE_TEAM_MAX_STATUS_ID + userKeySuffix(), teamMaxStatusId);
		editor.putLong(STATE_APP_MAX_STATUS_ID + userKeySuffix(), appMaxStatusId);
		editor.putLong(STATE_USER_MESSAGE_VERSION + userKeySuffix(), userMessageVersion);
		editor.putLong(STATE_TEAM_MESSAGE_VERSION + userKeySuffix(), teamMessageVersion);
		editor.putLong(STATE_APP_MESSAGE_VERSION + userKeySuffix(), appMessageVersion);

		try {
			FileOutputStream fos = context.openFileOutput(userScopedKey(STATE_STATUS_FILENAME), Context.MODE_PRIVATE);
			try {
				// Java serialization of the whole map, so it succeeds only if the stored Message2
				// objects are serializable.
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(pendingStatusUpdates);
				fos.flush();
			} finally {
				fos.close();
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (success) {
			editor.commit();
		}
		return success;
	}

	/**
	 * Reloads unconfirmed status updates from the user's file, falling back to an empty map on any
	 * error, including a missing file. It then reads the six counters, defaulting to -1 for a user
	 * with no saved state, and returns true in every case.
	 */
	@SuppressWarnings("unchecked")
	public boolean restoreState(SharedPreferences preferences, Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(userScopedKey(STATE_STATUS_FILENAME));
			ObjectInputStream ois = new ObjectInputStream(fis);
			pendingStatusUpdates = (Map<String, Message2>) ois.readObject();
			fis.close();
		} catch (Exception e) {
			pendingStatusUpdates = new HashMap<String, Message2>();
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		}
		// With no saved state, the first fetch sends -1 as its status maximum.
		userMaxStatusId = preferences.getLong(STATE_USER_MAX_STATUS_ID + userKeySuffix(), -1);
		teamMaxStatusId = preferences.getLong(STATE_TEAM_MAX_STATUS_ID + userKeySuffix(), -1);
		appMaxStatusId = preferences.getLong(STATE_APP_MAX_STATUS_ID + userKeySuffix(), -1);
		userMessageVersion = preferences.getLong(STATE_USER_MESSAGE_VERSION + userKeySuffix(), -1);
		teamMessageVersion = preferences.getLong(STATE_TEAM_MESSAGE_VERSION + userKeySuffix(), -1);
		appMessageVersion = preferences.getLong(STATE_APP_MESSAGE_VERSION + userKeySuffix(), -1);
		return true;
	}

	/**
	 * Keys that mark a split piece as text or image in expandMessage.
	 */
	public static final String	SPLIT_TYPE_TEXT		= "text";
	public static final String	SPLIT_TYPE_IMAGE	= "image";
}
