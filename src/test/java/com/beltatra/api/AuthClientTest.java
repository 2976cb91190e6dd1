/*
 * Runs AuthClient.login against a local HttpServer whose answer depends on the path prefix and
 * checks the AuthResult reported each time. The login helper sets the listener and debug server,
 * starts the login and pumps the main looper until a result arrives. One client is reused across
 * the four logins.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;

import com.beltatra.api.AuthClient.AuthResult;
import com.beltatra.standin.StandInServer;
import com.beltatra.utils.Md5;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What AuthClient makes of the login server's answers. */
@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper so a result posted
     * there gets delivered; on timeout it returns null and the assertion fails.
     */
    private static AuthResult login(AuthClient client, String server, String account) throws InterruptedException {
        AuthResult[] result = new AuthResult[1];
        client.listener = r -> result[0] = r;
        client.debugMode = true;
        client.debugServer = server;
        // The password is passed as the MD5 of a fixed string.
        client.login(RuntimeEnvironment.getApplication(), account, Md5.ofString("123456"), true);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result[0];
    }

    @Test
    public void aLoginFollowsOneRedirectAndReportsTheServersRefusals() throws Exception {
        StandInServer.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /moved/ answers Result -2 pointing at StandInServer; /loop/ answers -2 pointing back
            // at /loop, so following it only brings another redirect; /elsewhere/ answers -3; any
            // other path answers 500.
            String answer = path.startsWith("/moved/") ? "{\"Result\":-2,\"TargetUrl\":\"" + StandInServer.URL + "\"}"
                    : path.startsWith("/loop/") ? "{\"Result\":-2,\"TargetUrl\":\"" + base + "/loop\"}"
                    : path.startsWith("/elsewhere/") ? "{\"Result\":-3}" : null;
            if (answer == null) {
                ex.sendResponseHeaders(500, -1);
            } else {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
            ex.close();
        });
        server.start();
        try {
            AuthClient client = new AuthClient();
            // After one redirect the login succeeds at the target, so uid and serverUrl come from
            // the redirected server.
            assertEquals(AuthResult.VALID_SUCCESS, login(client, base + "/moved", "lisi"));
            assertEquals(2, client.uid);
            assertEquals(StandInServer.URL, client.serverUrl);
            // A second redirect in a row is not followed and ends as VALID_FAIL.
            assertEquals(AuthResult.VALID_FAIL, login(client, base + "/loop", "lisi"));
            // Result -3 is reported as SESSION_ALREADY_EXISTS, and HTTP 500 on the next line as
            // SERVER_ERROR.
            assertEquals(AuthResult.SESSION_ALREADY_EXISTS, login(client, base + "/elsewhere", "lisi"));
            assertEquals(AuthResult.SERVER_ERROR, login(client, base + "/broken", "lisi"));
        } finally {
            server.stop(0);
        }
    }
}
