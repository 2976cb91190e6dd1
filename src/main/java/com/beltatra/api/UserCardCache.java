package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.TeamCard;

/**
 * Singleton. The public context and prefs fields are read by the response callbacks.
 */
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
		// For example, uid 42 gives "user_card_42".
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
		JSONObject obj = new JSONObject();
		try {
			obj.put(USER_CARD_FIELD_VERSION, card.infoVersion);
			obj.put(USER_CARD_FIELD_INFO, card.info);
			obj.put(USER_ONLINE_TIME, card.onlineTime);
			// Dates are written only when set; fromJson leaves them unset when absent.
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
		// Keys missing from the JSON leave the TeamCard defaults untouched. A null parse result
		// returns the card unchanged.
		TeamCard card = new TeamCard();
		try {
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
			// Version -1 marks a card whose stored JSON could not be read.
			card.setVersion(-1L);
		}

		return card;
	}

	public Context context;
	public SharedPreferences prefs;
}
