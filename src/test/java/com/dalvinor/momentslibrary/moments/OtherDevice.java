package com.dalvinor.momentslibrary.moments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.data.CommentManager;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.data.PraiseManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Another account's moments client on another device: it takes a moments token from the stand-in
 * server and calls the moments API with it.
 */
public final class OtherDevice {
    public final long uid;
    private final String token;

    public OtherDevice(String account) throws IOException {
        StandInServer.start();
        Peer peer = new Peer(account);
        uid = peer.uid;
        token = peer.call("/api/app/GetMomentsToken").getJSONObject("data").getString("access_token");
    }

    /** The data of a moments path called with key, value pairs. */
    public JSONObject call(String path, Object... pairs) throws IOException {
        StringBuilder url = new StringBuilder(StandInServer.URL + path + "?access_token=" + token);
        for (int i = 0; i < pairs.length; i += 2) {
            url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    /** As a new process of the app starts: the library's singletons are not there yet. */
    public static void newProcess() {
        for (Class<?> c : new Class<?>[]{MomentsSdk.class, MomentManager.class, MomentsConfig.class, PraiseManager.class,
                CommentManager.class, MessageDbManager.class, ApiHelper.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
