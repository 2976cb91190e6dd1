package com.beltatra.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.standin.StandInServer;
import com.beltatra.util.CryptoKeys;
import com.beltatra.utils.Md5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The other side of a chat: another account's client on the wire, signed in to the stand-in
 * server with the app's protocol (form sign-in, then the enciphered API), so that what the app
 * sends reaches someone and someone else's messages reach the app.
 */
final class Peer {
    private final String tokenId;
    private final CryptoKeys keys = new CryptoKeys();

    Peer(String account) {
        JSONObject login = JSON.parseObject(new String(post("/api/Authorize",
                ("ID=" + account + "&Password=" + Md5.encrypt("123456")).getBytes(StandardCharsets.UTF_8), null), StandardCharsets.UTF_8));
        tokenId = login.getString("TokenID");
        long key = login.getLongValue("TokenKey");
        for (int i = 0; i < 8; i++) {
            keys.mSendKey[i] = keys.mRecvKey[i] = (short) ((key >>> (8 * i)) & 0xFF);
        }
    }

    /** Calls an API path with key, value pairs and returns the answer. */
    synchronized JSONObject call(String path, Object... params) {
        StringBuilder body = new StringBuilder("TokenID=" + tokenId);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        keys.Encrypt(bytes, 0, bytes.length);
        byte[] answer = post(path, bytes, tokenId);
        keys.Decrypt(answer, 0, answer.length);
        return JSON.parseObject(new String(answer, StandardCharsets.UTF_8));
    }

    private static byte[] post(String path, byte[] body, String tokenId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.URL + path).openConnection();
            c.setDoOutput(true);
            if (tokenId != null) {
                c.setRequestProperty("TokenID", tokenId);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toByteArray();
            }
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }
}
