/*
 * Keeps per-user card data as JSON strings in SharedPreferences and refreshes it from server
 * responses. toJson and fromJson write and read the stored form under the key from cardKey. The
 * two ResponseCallback classes update a TeamCard, write it back with toJson, and broadcast an
 * event carrying the user id. The singleton's public context and prefs fields must be set before
 * either callback runs, since both dereference them.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamCard;
import com.beltatra.utils.Logger2;

import java.util.Date;

public final class UserCardCache {
	private static UserCardCache instance = new UserCardCache();

	private UserCardCache() {
	}

	public static UserCardCache getInstance() {
		return instance;
	}

	private static final String USER_CARD_INFO = "userCardInfo";
	private static final String USER_ONLINE_TIME = "onlineTime";
	private static final String USER_CARD_FIELD_INFO = "cardInfo";
	private static final String USER_CARD_FIELD_VERSION = "version";
	private static final String USER_ONLINE_TIME_GET_DATE = "onlineTimeGetDate";
	private static final String USER_CARD_FIELD_GET_DATE = "cardInfoGetDate";

	/**
	 * 用户名片的存储键
	 * 
	 * @param uid
	 *            the uid
	 * @return the key
	 */
	public static String cardKey(long uid) {
		// For uid 42 the key is user_card_42, and both callbacks write under it.
		return "user_card_" + uid;
	}

	/**
	 * 转成用于存储的Json字串
	 * 
	 * @param card
	 *            the card
	 * @return the string
	 */
	static String toJson(TeamCard card) {
		// Version, info and onlineTime are always written, while the two dates are written only
		// when set, so cards never refreshed come back from fromJson without them.
		JSONObject obj = new JSONObject();
		try {
			obj.put(USER_CARD_FIELD_VERSION, card.infoVersion);
			obj.put(USER_CARD_FIELD_INFO, card.info);
			obj.put(USER_ONLINE_TIME, card.onlineTime);
			if (card.updateTime != null)
				obj.put(USER_CARD_FIELD_GET_DATE, card.updateTime);
			if (card.onlineTimeGetDate != null)
				obj.put(USER_ONLINE_TIME_GET_DATE, card.onlineTimeGetDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	/**
	 * 从Json反序列化
	 * 
	 * @param json
	 *            the json
	 * @return the card
	 */
	@SuppressWarnings("static-access")
	public static TeamCard fromJson(String json) {
		TeamCard card = new TeamCard();
		try {
			// Each field is copied only if its key exists, so missing keys keep TeamCard's
			// defaults. A parse or read failure sets the version to -1 instead of throwing.
			JSONObject obj = JSON.parseObject(json);

			if (obj != null) {
				if (obj.containsKey(USER_CARD_FIELD_VERSION))
					card.setVersion(obj.getLong(USER_CARD_FIELD_VERSION));
				if (obj.containsKey(USER_CARD_FIELD_INFO))
					card.setInfo(obj.getJSONObject(USER_CARD_FIELD_INFO));
				if (obj.containsKey(USER_CARD_FIELD_GET_DATE))
					card.updateTime = obj.getDate(USER_CARD_FIELD_GET_DATE);
				if (obj.containsKey(USER_ONLINE_TIME))
					card.onlineTime = obj.getIntValue(USER_ONLINE_TIME);
				if (obj.containsKey(USER_ONLINE_TIME_GET_DATE))
					card.onlineTimeGetDate = (obj.getDate(USER_ONLINE_TIME_GET_DATE));
			}
		} catch (Exception e) {
			e.printStackTrace();
			card.setVersion(-1L);
		}

		return card;
	}

	public Context context;
	public SharedPreferences prefs;

	/**
	 * Handles one user's card-info reply, replacing the cached card only when the server's InfoVer
	 * differs from the cached version.
	 */
	public static final class CardInfoCallback implements ApiHelper.ResponseCallback {
		final UserCardCache cache;
		final TeamCard card;
		final long userId;

		public CardInfoCallback(UserCardCache cache, TeamCard card, long userId) {
			this.cache = cache;
			this.card = card;
			this.userId = userId;
		}

		@Override
		public boolean onResult(boolean ok, int code, JSONObject result) {
			boolean success = false;
			if (!ok || result == null) {
				success = false;
			} else {
				try {
					Logger2.logInfo("GetMobileCardUserInfo", result.toString());
					try {
						// Equal versions skip the write, so an unchanged card keeps its earlier
						// updateTime. A differing version stores the whole response as info and
						// persists it under cardKey.
						if (result.getLong("InfoVer").longValue() != this.card.infoVersion) {
							this.card.setVersion(result.getLong("InfoVer").longValue());
							this.card.setInfo(result);
							this.card.updateTime = new Date();
							SharedPreferences.Editor editor = this.cache.prefs.edit();
							editor.putString(UserCardCache.cardKey(this.userId), UserCardCache.toJson(this.card));
							editor.commit();
						}
						success = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Throwable error) {
					// Any other throwable still broadcasts the event before being rethrown, so
					// receivers waiting on this user get an answer.
					Intent intent = new Intent(EventNames.getUserCardInfoAction());
					Bundle bundle = new Bundle();
					bundle.putLong(EventNames.getUserIdAction(), this.userId);
					bundle.putBoolean(EventNames.getSuccessAction(), true);
					intent.putExtras(bundle);
					this.cache.context.sendBroadcast(intent);
					throw error;
				}
				// A JSONException while reading InfoVer leads here, where the event is broadcast
				// and the method returns false.
				if (!success) {
					Intent intent = new Intent(EventNames.getUserCardInfoAction());
					Bundle bundle = new Bundle();
					bundle.putLong(EventNames.getUserIdAction(), this.userId);
					bundle.putBoolean(EventNames.getSuccessAction(), true);
					intent.putExtras(bundle);
					this.cache.context.sendBroadcast(intent);
					return false;
				}
			}
			// Both a failed request or null result (success false) and a handled reply (success
			// true) end here and return true.
			Intent intent = new Intent(EventNames.getUserCardInfoAction());
			Bundle bundle = new Bundle();
			bundle.putLong(EventNames.getUserIdAction(), this.userId);
			bundle.putBoolean(EventNames.getSuccessAction(), success);
			intent.putExtras(bundle);
			this.cache.context.sendBroadcast(intent);
			return true;
		}
	}

	/**
	 * Stores one user's online-time reply on the shared card and persists it under cardKey.
	 */
	public static final class OnlineTimeCallback implements ApiHelper.ResponseCallback {
		final UserCardCache cache;
		final TeamCard card;
		final long userId;

		public OnlineTimeCallback(UserCardCache cache, TeamCard card, long userId) {
			this.cache = cache;
			this.card = card;
			this.userId = userId;
		}

		@Override
		public boolean onResult(boolean ok, int code, JSONObject result) {
			try {
				// A failed request returns true without touching the card, yet the finally block
				// still broadcasts.
				if (!ok || result == null) {
					return true;
				}
				Logger2.logInfo("GetOnlineTime", result.toString());
				try {
					this.card.onlineTime = result.getIntValue("OnlineTime");
					this.card.onlineTimeGetDate = new Date();
					SharedPreferences.Editor editor = this.cache.prefs.edit();
					editor.putString(UserCardCache.cardKey(this.userId), UserCardCache.toJson(this.card));
					editor.commit();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} finally {
				// The broadcast runs on every exit, including the JSONException path that returns
				// false.
				Intent intent = new Intent(EventNames.getUserOnlineTimeAction());
				Bundle bundle = new Bundle();
				bundle.putLong(EventNames.getUserIdAction(), this.userId);
				intent.putExtras(bundle);
				this.cache.context.sendBroadcast(intent);
			}
		}
	}
}
