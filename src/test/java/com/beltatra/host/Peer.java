package com.beltatra.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.standin.StandInServer;
import com.beltatra.util.CryptoKeys;
import com.beltatra.utils.Md5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Another account on another device: it signs in to the stand-in server and calls its API in the
 * app's wire format, so a test can have someone else send to the account the app has signed in.
 */
public final class Peer {
    public final long uid;
    private final String tokenId;
    private final long tokenKey;
    private final CryptoKeys keys = new CryptoKeys();

    public Peer(String account) throws IOException {
        byte[] form = ("ID=" + account + "&Password=" + Md5.ofString("123456")).getBytes(StandardCharsets.UTF_8);
        JSONObject auth = JSON.parseObject(new String(post("/api/Authorize", form, null), StandardCharsets.UTF_8));
        uid = auth.getLongValue("UID");
        tokenId = auth.getString("TokenID");
        tokenKey = auth.getLongValue("TokenKey");
        byte[] key = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(tokenKey).array();
        for (int i = 0; i < 8; i++) {
            keys.mSendKey[i] = keys.mRecvKey[i] = (short) (key[i] & 0xFF);
        }
    }

    /** Calls an API path with the given key, value pairs. */
    public synchronized JSONObject call(String path, Object... pairs) throws IOException {
        StringBuilder text = new StringBuilder("TokenID=" + tokenId);
        for (int i = 0; i < pairs.length; i += 2) {
            text.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        keys.Encrypt(body, 0, body.length);
        byte[] answer = post(path, body, tokenId);
        keys.Decrypt(answer, 0, answer.length);
        return JSON.parseObject(new String(answer, StandardCharsets.UTF_8));
    }

    /** Signs in to the push server as the app does: the account is online until the link closes. */
    public Socket online() throws IOException {
        Socket socket = new Socket(StandInServer.HOST, StandInServer.PUSH_PORT);
        long time = System.currentTimeMillis();
        JSONObject sign = new JSONObject();
        sign.put("UID", uid);
        sign.put("TokenID", tokenId);
        sign.put("Time", time);
        sign.put("Sign", Md5.ofString(uid + ":" + tokenId + ":" + tokenKey + ":" + time));
        byte[] body = sign.toJSONString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(body.length + 2);
        out.writeShort(1);
        out.write(body);
        out.flush();
        // the server has signed the link in once it answers
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(new byte[in.readInt()]);
        return socket;
    }

    private static byte[] post(String path, byte[] body, String tokenId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.URL + path).openConnection();
        c.setDoOutput(true);
        if (tokenId != null) {
            c.setRequestProperty("TokenID", tokenId);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
