package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.ManifestMeta;
import com.beltatra.utils.Md5;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The splash screen's maxims and ads. The server sends them with the login information; they are
 * kept in maxims.bin (read by the application at start) and shown one after another, the next
 * index being kept in the "maximStrings" preferences. lastActiveTime is when the main screen was
 * last shown.
 */
public final class SessionInfo {
    private static final String MAXIMS_FILENAME = "maxims.bin";

    private static SessionInfo instance = new SessionInfo();

    public static SessionInfo getInstance() {
        return instance;
    }

    public Context context;
    public SharedPreferences preferences;
    public int lastShowIndex;
    public Date lastShowDate;
    public Date lastActiveTime;
    public List<AdInfo> maxims = new ArrayList<AdInfo>();

    private SessionInfo() {
    }

    /**
     * The name of a file of the login server, e.g. "<md5 of the server URL>_maxims.bin".
     */
    public final String getFileName(String name) {
        return Md5.hash(ManifestMeta.getLoginServerUrl(context)) + "_" + name;
    }

    public final void activate() {
        lastActiveTime = new Date();
    }

    /**
     * The maxim or ad to show, or null when there is none. With next set, the following call
     * returns the one after it.
     */
    public final AdInfo getAdInfo(boolean next) {
        if (maxims == null || maxims.size() == 0) {
            return null;
        }
        int index = Math.abs(lastShowIndex) % maxims.size();
        AdInfo info = maxims.get(index);
        if (next) {
            lastShowIndex = index + 1;
            lastShowDate = new Date();
            if (preferences != null) {
                preferences.edit().putInt("lastShowIndex", lastShowIndex).commit();
            }
        }
        return info;
    }

    /**
     * Takes the "Maxims" array of the login information and stores it for the next start.
     */
    final void setMaxims(JSONArray array) {
        List<AdInfo> list = new ArrayList<AdInfo>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            AdInfo info = new AdInfo();
            info.maxim = item.getString("Maxim");
            info.from = item.getString("From");
            info.imageFile = item.getString("Image");
            info.fullscreen = item.getIntValue("Fullscreen") == 1;
            info.delaySeconds = item.getIntValue("Delay");
            info.link = item.getString("Link");
            list.add(info);
        }
        maxims = list;
        if (context == null) {
            return;
        }
        try {
            FileOutputStream stream = context.openFileOutput(getFileName(MAXIMS_FILENAME), Context.MODE_PRIVATE);
            try {
                new ObjectOutputStream(stream).writeObject(list);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
