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
 * Card-info response for userId. The card is stored only when the server InfoVer differs from the
 * cached version. Every path broadcasts the card-info action with the user id.
 */
public final class UserCardCache$1 implements ApiHelper.ResponseCallback {
    final UserCardCache cache;
    final TeamCard card;
    final long userId;

    public UserCardCache$1(UserCardCache cache, TeamCard card, long userId) {
        this.cache = cache;
        this.card = card;
        this.userId = userId;
    }

    @Override
    public boolean onResult(boolean ok, int code, JSONObject result) {
        boolean success = false;
        // A failed request falls through to the broadcast with success false and returns true.
        if (!ok || result == null) {
            success = false;
        } else {
            try {
                Logger2.logInfo("GetMobileCardUserInfo", result.toString());
                try {
                    // An equal version stores nothing but still counts as success.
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
                // Listeners get the event even when processing throws; the throwable is then
                // rethrown.
                Intent intent = new Intent(EventNames.getUserCardInfoAction());
                Bundle bundle = new Bundle();
                bundle.putLong(EventNames.getUserIdAction(), this.userId);
                bundle.putBoolean(EventNames.getSuccessAction(), true);
                intent.putExtras(bundle);
                this.cache.context.sendBroadcast(intent);
                throw error;
            }
            // Reached on JSONException: broadcast, then return false.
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
        // Reached when the request failed (success false) or the card is current (true).
        Intent intent = new Intent(EventNames.getUserCardInfoAction());
        Bundle bundle = new Bundle();
        bundle.putLong(EventNames.getUserIdAction(), this.userId);
        bundle.putBoolean(EventNames.getSuccessAction(), success);
        intent.putExtras(bundle);
        this.cache.context.sendBroadcast(intent);
        return true;
    }
}
