package com.beltatra.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.EventNames;
import com.beltatra.message.TeamCard;
import com.beltatra.utils.Logger2;

import java.util.Date;

/**
 * Stores OnlineTime with the fetch date. The finally block broadcasts on every exit, including the
 * early return and failures.
 */
public final class UserCardCache$2 implements ApiHelper.ResponseCallback {
    final UserCardCache cache;
    final TeamCard card;
    final long userId;

    public UserCardCache$2(UserCardCache cache, TeamCard card, long userId) {
        this.cache = cache;
        this.card = card;
        this.userId = userId;
    }

    @Override
    public boolean onResult(boolean ok, int code, JSONObject result) {
        try {
            if (!ok || result == null) {
                // A failed request leaves the card unchanged.
                return true;
            }
            Logger2.logInfo("GetOnlineTime", result.toString());
            try {
                // getIntValue yields 0 when the key is missing.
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
            // This broadcast carries no success flag; receivers only learn that the user id was
            // handled.
            Intent intent = new Intent(EventNames.getUserOnlineTimeAction());
            Bundle bundle = new Bundle();
            bundle.putLong(EventNames.getUserIdAction(), this.userId);
            intent.putExtras(bundle);
            this.cache.context.sendBroadcast(intent);
        }
    }
}
