package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.beltatra.util.CryptoKeys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

/**
 * Stand-in for the app's servers (login, API, push, files, apps, moments, calls, update), for tests
 * and the start command. Its state lives in memory (StandInState), seeded from standin/seed.json:
 * users zhangsan, lisi and wangwu (password 123456), their friends, the team 研发部 (an
 * organisation team), the discussion 周末聚餐, apps (301 a page on this server, 302 a zip, 303 the
 * moments app 同事圈, 196 and 197 the verify pages for joining a team and adding a friend), a
 * subscription, moments tags and one moment. What the app sends is stored and served back.
 *
 * HTTP on 127.0.0.1:18080 (the manifest's LOGIN_SERVER_URL):
 * - POST /api/Authorize (plain form: ID, Password as MD5 hex, GUID ...) -> Result 1 with UID,
 *   TokenID, TokenKey and ServerUrl (this server), Result 0 for a wrong account or password.
 * - POST /api/... : the encrypted API of com.beltatra.api.ApiHelper. The body "TokenID=..&k=v" is
 *   enciphered with com.beltatra.util.CryptoKeys seeded from the session's TokenKey, and so is the
 *   JSON answer. A request that decrypts with none of the session's recent key states, or an
 *   unknown token, gets HTTP 401 (the client then signs in again). The paths are in ApiHandlers:
 *   login information, message versions, messages and their statuses (user, team, app; send,
 *   fetch, read), friends, remarks, statuses, organisation, teams and members (the owner sets and
 *   cancels admins and disbands with the password; owner or admin mutes and kicks plain members;
 *   the members are told by push), photos of users and teams, apps, subscriptions, badges, app
 *   tokens (TryLogin), app chat events (SendAppEvent), the moments token, and calls (/api/webrtc/createroom, call,
 *   hangup: a call is a user message of type 104 to the callee, its end a status of that message).
 *   The reply shapes are those of stubs/API-SHAPES.md.
 * - Files (FileHandlers, plain): GET /OSS/GetUploadUrl (signed) -> {Rapid:1} or a one-time
 *   PUT address /OSS/Upload?ticket=..; GET /OSS/Download?key=K (signed as LoginInformation signs
 *   it) -> the stored bytes; GET /apps/<id>/icon.png and /apps/<id>/mobile/<zip> (signed) -> the
 *   app's icon and a zip holding its index.html; /apps/<id>/<page>.html -> the app's page
 *   (/apps/197/verify.html?openid= and /apps/196/verify.html?teamid= name the user or team, and
 *   their button posts the app's TryLogin token to /verify, which makes the friendship or adds the
 *   user to the team); /preview?src&name -> a page linking the file.
 * - GET /qr?t=1&d={"Url":..} (the QrUrl of GetLoginInfo, signed as LoginInformation.signUrlWithMd5
 *   signs it) -> a redirect to d.Url (an app:// address the container opens itself).
 * - Moments (MomentsHandlers, plain, base_api_url of GetMomentsToken is this server): /news/*,
 *   /comment/*, /user/*, /file/* with the moments access_token checked.
 * - GET /update/android.json -> {ver, url, content, minVer}: the seed's ver is the manifest's
 *   versionName (1.0.0), so no update is offered unless a test changes state.update; the url
 *   /update/vos.hs.apk answers a small archive.
 * Push socket on 127.0.0.1:18081 (PushServer, NotifyClient's protocol), announced in
 * GetLoginInfo's NotifyServer: it signs clients in against the sessions, answers heartbeats and
 * tells a user's clients of new messages and changed contacts.
 * Call signalling websocket on 127.0.0.1:18082 (SignallingServer, stubs/SIGNALLING.md), named in
 * createroom's RoomInfo.
 * -Dstandin.log=true prints each API call, push and signalling event.
 */
public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int PUSH_PORT = 18081;
    public static final int SIGNALLING_PORT = 18082;
    public static final String URL = "http://" + HOST + ":" + HTTP_PORT;
    /** How many earlier key states of a session are tried on a request that does not decrypt. */
    private static final int KEY_HISTORY = 16;
    static final boolean LOG = Boolean.getBoolean("standin.log");

    private static StandInServer running;

    public final StandInState state;
    final PushServer push;
    private final SignallingServer signalling;
    private final HttpServer http;
    private final ApiHandlers api;
    private final FileHandlers files;
    private final MomentsHandlers moments;
    /** Tests: a plain answer whose path and parameters this takes waits, once worked out, for release(). */
    private volatile BiPredicate<String, Map<String, String>> hold;
    private volatile CountDownLatch released = new CountDownLatch(0);
    /** How many answers are held now. */
    public final AtomicInteger held = new AtomicInteger();

    private StandInServer() throws IOException {
        state = StandInState.loadSeed();
        push = new PushServer(state, PUSH_PORT);
        api = new ApiHandlers(this);
        files = new FileHandlers(state);
        moments = new MomentsHandlers(state, files);
        signalling = new SignallingServer(state, SIGNALLING_PORT);
        try {
            signalling.listen();
            http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        } catch (IOException e) {
            push.close();
            signalling.close();
            throw e;
        }
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server, or returns the one already running. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot listen on " + HTTP_PORT + "/" + PUSH_PORT + "/" + SIGNALLING_PORT, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.push.close();
            running.signalling.close();
            running = null;
        }
    }

    public void hold(BiPredicate<String, Map<String, String>> which) {
        released = new CountDownLatch(1);
        hold = which;
    }

    public void release() {
        hold = null;
        released.countDown();
    }

    /** Forgets uid's tokens and drops its push links. */
    public void dropSessions(long uid) {
        synchronized (state) {
            state.sessions.values().removeIf(session -> session.uid == uid);
        }
        push.drop(uid);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on " + URL + " (push " + HOST + ":" + PUSH_PORT + ", signalling ws://" + HOST + ":" + SIGNALLING_PORT + "/)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatcher

    /** A plain answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        /** Where a redirect (302) sends the client, else null. */
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply redirect(String url) {
            Reply reply = status(302);
            reply.location = url;
            return reply;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json", StandInServer.json(o));
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply plain = null;
            if (!path.startsWith("/api/")) {
                String method = exchange.getRequestMethod();
                String query = exchange.getRequestURI().getRawQuery();
                Map<String, String> params = form(query == null ? "" : query);
                synchronized (state) {
                    plain = files.handle(method, path, params, body);
                    if (plain == null && method.equals("POST") && !path.startsWith("/OSS/")) {
                        params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    }
                    if (plain == null) {
                        plain = api.page(path, params);
                    }
                    if (plain == null) {
                        plain = moments.handle(path, params);
                    }
                }
                BiPredicate<String, Map<String, String>> which = hold;
                if (which != null && which.test(path, params)) {
                    // outside the lock, so other requests are answered meanwhile
                    CountDownLatch latch = released;
                    held.incrementAndGet();
                    latch.await(30, TimeUnit.SECONDS);
                    held.decrementAndGet();
                }
            }
            if (plain != null) {
                if (plain.type != null) {
                    exchange.getResponseHeaders().set("Content-Type", plain.type);
                }
                if (plain.location != null) {
                    exchange.getResponseHeaders().set("Location", plain.location);
                }
                reply(exchange, plain.status, plain.body);
            } else if (path.equalsIgnoreCase("/api/Authorize")) {
                reply(exchange, 200, json(authorize(form(new String(body, StandardCharsets.UTF_8)))));
            } else if (path.equals("/update/android.json")) {
                synchronized (state) {
                    reply(exchange, 200, json(state.update));
                }
            } else if (path.startsWith("/api/")) {
                callApi(exchange, path, body);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** JSON with every non-ASCII character escaped, so the client reads it whatever its charset. */
    private static byte[] json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.US_ASCII);
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- sign-in

    private JSONObject authorize(Map<String, String> p) {
        JSONObject result = new JSONObject(true);
        synchronized (state) {
            String id = p.get("ID");
            JSONObject user = id == null ? null : state.findUser(id);
            String password = p.get("Password");
            if (user == null || password == null || !password.equalsIgnoreCase(user.getString("PasswordMd5"))) {
                result.put("Result", 0);
                return result;
            }
            StandInState.Session session = state.newSession(user.getLongValue("UID"));
            result.put("Result", 1);
            result.put("UID", session.uid);
            result.put("TokenID", session.tokenId);
            result.put("TokenKey", session.tokenKey);
            result.put("ServerUrl", URL);
        }
        return result;
    }

    // ---------------------------------------------------------------- encrypted API

    /**
     * Decrypts the request with the session's current key state, or with one of the states
     * before the latest exchanges (a client that could not use an answer restores its keys and
     * sends again), answers, and encrypts the answer with the state that follows.
     */
    private void callApi(HttpExchange exchange, String path, byte[] body) throws IOException {
        String tokenId = exchange.getRequestHeaders().getFirst("TokenID");
        byte[] answer;
        synchronized (state) {
            StandInState.Session session = tokenId == null ? null : state.sessions.get(tokenId);
            if (session == null) {
                reply(exchange, 401, new byte[0]);
                return;
            }
            String prefix = "TokenID=" + tokenId;
            CryptoKeys used = null;
            String text = null;
            for (int i = -1; i < session.history.size() && used == null; i++) {
                CryptoKeys keys = copy(i < 0 ? session.keys : session.history.get(i));
                byte[] plain = body.clone();
                keys.Decrypt(plain, 0, plain.length);
                String candidate = new String(plain, StandardCharsets.UTF_8);
                if (candidate.equals(prefix) || candidate.startsWith(prefix + "&")) {
                    used = keys;
                    text = candidate;
                    session.history.add(0, copy(i < 0 ? session.keys : session.history.get(i)));
                }
            }
            if (used == null) {
                reply(exchange, 401, new byte[0]);
                return;
            }
            while (session.history.size() > KEY_HISTORY) {
                session.history.remove(session.history.size() - 1);
            }
            JSONObject result = api.handle(path.toLowerCase(), session, form(text));
            if (LOG) {
                System.out.println("[standin] " + session.uid + " " + path + " " + text.substring(prefix.length()) + " -> " + (result == null ? "404" : result.toJSONString()));
            }
            if (result == null) {
                // an unknown path: the keys stay where they were
                session.history.remove(0);
                reply(exchange, 404, new byte[0]);
                return;
            }
            answer = json(result);
            used.Encrypt(answer, 0, answer.length);
            session.keys = used;
        }
        reply(exchange, 200, answer);
    }

    private static CryptoKeys copy(CryptoKeys keys) {
        CryptoKeys c = new CryptoKeys();
        c.mSendKey = keys.mSendKey.clone();
        c.mRecvKey = keys.mRecvKey.clone();
        return c;
    }
}
