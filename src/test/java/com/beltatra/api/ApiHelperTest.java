/*
 * Runs requests through the shared ApiHelper and checks three things: lost answers, packed answer
 * sections and duplicates in its queue. The first test puts a local HTTP relay between the helper
 * and its server and drops the first answer. The next two feed decompressGzip strings with "GZIP:"
 * sections. The last points the helper at a socket that never answers and counts what addRequest
 * lets into pendingRequests. Every test that changes the shared serverUrl puts it back in finally.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.service.Signed;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encrypted request queue: retries, answer unpacking and de-duplication. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    private static HashMap<String, Object> params(String key, Object value) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        return params;
    }

    @Test
    public void aLostAnswerIsAskedForAgainWithTheKeysItWasSentWith() throws Exception {
        Signed s = Signed.in("zhangsan");
        ApiHelper api = ApiHelper.getInstance();
        String server = api.serverUrl;
        // The relay handler runs on the HTTP server's threads, so the call count is atomic.
        AtomicInteger calls = new AtomicInteger();
        // Between app and server: the answer to the first request is lost on the way back.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relay always forwards the call and reads the server's real answer; only on the first
        // call does it reply 502 with no body. The server has therefore handled the request while
        // the app sees a failure.
        relay.createContext("/", ex -> {
            HttpURLConnection c = (HttpURLConnection) new URL(server + ex.getRequestURI()).openConnection();
            c.setDoOutput(true);
            // Only TokenID is carried over as a header; the body is copied byte for byte, so a
            // resent request reaches the server as the helper built it.
            c.setRequestProperty("TokenID", ex.getRequestHeaders().getFirst("TokenID"));
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] answer = c.getInputStream().readAllBytes();
            if (calls.incrementAndGet() == 1) {
                ex.sendResponseHeaders(502, -1);
            } else {
                ex.sendResponseHeaders(200, answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
            ex.close();
        });
        relay.start();
        try {
            // Waiting for an empty queue keeps requests left from sign-in from going through the
            // relay and using up its first, dropped answer.
            assertTrue(s.until(() -> api.pendingRequests.isEmpty()));
            api.serverUrl = "http://127.0.0.1:" + relay.getAddress().getPort();
            JSONObject[] got = new JSONObject[2];
            for (int i = 0; i < 2; i++) {
                final int n = i;
                // The third argument is false, so the two identical requests are both queued. A
                // failure stores an empty object, which makes the assertion below fail instead of
                // the wait hanging.
                api.addRequest("/api/User/GetBaseShowInfo", params("UID", "lisi"), false, false, (ok, code, json) -> {
                    got[n] = ok ? json : new JSONObject();
                    return true;
                });
            }
            assertTrue(s.until(() -> got[1] != null));
            for (JSONObject json : got) {
                assertEquals(2, json.getJSONArray("Infos").getJSONObject(0).getLongValue("UID"));
            }
            // At least three calls: the lost first answer, its resend, and the second request.
            assertTrue(calls.get() >= 3);
        } finally {
            api.serverUrl = server;
            relay.stop(0);
            s.close();
        }
    }

    @Test
    public void gzipSectionsOfAnAnswerAreUnpacked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write("[{\"UID\":2,\"DisplayName\":\"李四\"}]".getBytes(StandardCharsets.UTF_8));
        }
        // A leading "GZIP:" marks the whole string, and "GZIP:#<base64>#" stands where a value
        // goes. The expected result drops the prefix and puts the unpacked array in place of the
        // section.
        String packed = "GZIP:{\"Ver\":3,\"Infos\":GZIP:#" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "#}";
        JSONObject json = JSON.parseObject(ApiHelper.decompressGzip(packed));
        assertEquals(3, json.getIntValue("Ver"));
        assertEquals("李四", json.getJSONArray("Infos").getJSONObject(0).getString("DisplayName"));
        // With no section, only the prefix is removed.
        assertEquals("{\"Ver\":3}", ApiHelper.decompressGzip("GZIP:{\"Ver\":3}"));
    }

    @Test
    public void aPackedSectionAfterPlainTextIsUnpacked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write("[{\"UID\":2}]".getBytes(StandardCharsets.UTF_8));
        }
        String packed = "{\"Ver\":4,\"Infos\":GZIP:#" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "#}";
        // Without the leading prefix the section is still unpacked, and the text around it comes
        // back unchanged.
        assertEquals("{\"Ver\":4,\"Infos\":[{\"UID\":2}]}", ApiHelper.decompressGzip(packed));
    }

    @Test
    public void aUniqueRequestIsQueuedOnceBesideTheOneInFlight() throws Exception {
        ApiHelper api = ApiHelper.getInstance();
        String server = api.serverUrl;
        // A server that takes the connection and never answers keeps the first request in flight.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Clearing the queue first makes the count at the end start from zero.
            api.cancelAll();
            api.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            assertTrue(api.addRequest("/api/Message/GetMessageVersions", null, true, false, null));
            // The same path with different TeamID values counts as two distinct requests.
            assertTrue(api.addRequest("/api/Team/GetTeamMembers", params("TeamID", 10L), true, false, null));
            assertTrue(api.addRequest("/api/Team/GetTeamMembers", params("TeamID", 20L), true, false, null));
            assertTrue(api.addRequest("/api/Statuses/GetAllStatus", null, true, false, null));
            // An identical path and parameters already waiting in the queue are refused, and
            // addRequest returns false.
            assertFalse(api.addRequest("/api/Team/GetTeamMembers", params("TeamID", 10L), true, false, null));
            assertFalse(api.addRequest("/api/Team/GetTeamMembers", params("TeamID", 20L), true, false, null));
            // the first one is in flight: its answer may predate this request, which is queued
            assertTrue(api.addRequest("/api/Message/GetMessageVersions", null, true, false, null));
            // The copy queued just above is waiting, so this third copy is refused.
            assertFalse(api.addRequest("/api/Message/GetMessageVersions", null, true, false, null));
            // With the third argument false there is no duplicate check, so it is accepted.
            assertTrue(api.addRequest("/api/Message/GetMessageVersions", null, false, false, null));
            // Six accepted calls give six entries, so the request in flight still counts in
            // pendingRequests.
            assertEquals(6, api.pendingRequests.size());
        } finally {
            api.cancelAll();
            api.serverUrl = server;
        }
    }
}
