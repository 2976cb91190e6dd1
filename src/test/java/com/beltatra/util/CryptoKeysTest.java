/*
 * Checks CryptoKeys, the rolling cipher used at both ends of a request. seeded builds an instance
 * whose send and receive keys are both the token key's bytes, and exchange runs one request from
 * client to server and one answer back. The tests assert that the two ends keep reading each other
 * while their keys roll with each call. The last test passes the keys through ApiHelper's
 * saveState and loadState, and restores the singleton's cipher in finally.
 */
package com.beltatra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatra.api.ApiHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoKeysTest {
    private static final long TOKEN_KEY = 0x1122334455F0E0D0L;

    /** Seeds both keys from the token key's little-endian bytes, as CoreAuthListener does. */
    private static CryptoKeys seeded(long tokenKey) {
        // Little-endian puts the lowest byte first; for example, 0x0102 would give key[0] = 0x02.
        byte[] key = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(tokenKey).array();
        CryptoKeys keys = new CryptoKeys();
        for (int i = 0; i < key.length; i++) {
            // The & 0xFF masks the sign, so a byte of 0xF0 becomes 240 rather than -16 before the
            // cast.
            keys.mSendKey[i] = (short) (key[i] & 0xFF);
            keys.mRecvKey[i] = (short) (key[i] & 0xFF);
        }
        return keys;
    }

    private static byte[] bytes(String s) throws Exception {
        return s.getBytes("UTF-8");
    }

    /** One request and its answer: returns what each end read. */
    private static String[] exchange(CryptoKeys client, CryptoKeys server, String request, String answer)
            throws Exception {
        byte[] req = bytes(request);
        // Encrypt works in place on the given range and rolls the client's send key.
        client.Encrypt(req, 0, req.length);
        // The bytes must have changed, which shows that the seeded key really alters data.
        assertFalse(Arrays.equals(bytes(request), req));
        // The server decrypts with its receive key, which must match the client's send key as it
        // stood before the call.
        server.Decrypt(req, 0, req.length);
        byte[] ans = bytes(answer);
        server.Encrypt(ans, 0, ans.length);
        client.Decrypt(ans, 0, ans.length);
        return new String[] { new String(req, "UTF-8"), new String(ans, "UTF-8") };
    }

    @Test
    public void clientAndServerSeededFromTheTokenKeyReadEachOtherRoundAfterRound() throws Exception {
        CryptoKeys client = seeded(TOKEN_KEY);
        CryptoKeys server = seeded(TOKEN_KEY);
        for (int round = 0; round < 3; round++) {
            // Round 2 decrypts only if both ends rolled their keys the same way in round 1.
            String[] read = exchange(client, server, "TokenID=abc&Name=张三" + round, "{\"Status\":0}");
            assertEquals("TokenID=abc&Name=张三" + round, read[0]);
            assertEquals("{\"Status\":0}", read[1]);
        }
        // After three rounds each end's send key equals the other end's receive key, which is the
        // state both ends must share.
        assertArrayEquals(client.mSendKey, server.mRecvKey);
        assertArrayEquals(client.mRecvKey, server.mSendKey);
    }

    @Test
    public void everyCallRollsItsKeySoTheSameBodyEncryptsDifferently() throws Exception {
        CryptoKeys client = seeded(TOKEN_KEY);
        short[] recvBefore = client.mRecvKey.clone();
        byte[] first = bytes("same body");
        byte[] second = bytes("same body");
        client.Encrypt(first, 0, first.length);
        client.Encrypt(second, 0, second.length);
        // The second copy encrypts differently because the first Encrypt rolled mSendKey.
        assertFalse(Arrays.equals(first, second));
        // Encrypting leaves the receive key untouched.
        assertArrayEquals(recvBefore, client.mRecvKey);
    }

    @Test
    public void restoringTheClonedKeysAfterAFailedExchangeKeepsBothEndsInStep() throws Exception {
        CryptoKeys client = seeded(TOKEN_KEY);
        CryptoKeys server = seeded(TOKEN_KEY);
        short[] oldSend = client.mSendKey.clone();
        short[] oldRecv = client.mRecvKey.clone();
        byte[] lost = bytes("lost request");
        client.Encrypt(lost, 0, lost.length);
        // The request never reached the server: ApiHelper puts the clones back.
        client.mSendKey = oldSend.clone();
        client.mRecvKey = oldRecv.clone();
        // The server never saw the lost request, so the retry decrypts only because the client
        // went back to its old keys.
        assertEquals("retry", exchange(client, server, "retry", "ok")[0]);
        assertEquals("ok", exchange(client, server, "next", "ok")[1]);
    }

    @Test
    public void anUnseededKeyLeavesDataInTheClearAndOnlyTheGivenRangeIsTouched() throws Exception {
        CryptoKeys clear = new CryptoKeys();
        byte[] data = bytes("TokenID=&UserName=a");
        clear.Encrypt(data, 0, data.length);
        clear.Decrypt(data, 0, data.length);
        assertEquals("TokenID=&UserName=a", new String(data, "UTF-8"));
        assertArrayEquals(new short[8], clear.mSendKey);

        CryptoKeys keys = seeded(TOKEN_KEY);
        byte[] framed = bytes("HEADbodyTAIL");
        // Only bytes 4 to 7 are encrypted, so the frame's head and tail stay readable.
        keys.Encrypt(framed, 4, 4);
        assertEquals("HEAD", new String(framed, 0, 4, "UTF-8"));
        assertEquals("TAIL", new String(framed, 8, 4, "UTF-8"));
        // A freshly seeded instance can decrypt here, because the sender's key had not rolled
        // before this one call.
        seeded(TOKEN_KEY).Decrypt(framed, 4, 4);
        assertEquals("HEADbodyTAIL", new String(framed, "UTF-8"));
    }

    @Test
    public void apiHelperSavesTheRolledKeysAndGoesOnInStepAfterLoading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("cryptoKeysTest", Context.MODE_PRIVATE);
        ApiHelper api = ApiHelper.getInstance();
        // Saves the singleton's cipher so that finally can put it back.
        CryptoKeys before = api.cipher;
        try {
            CryptoKeys server = seeded(TOKEN_KEY);
            api.cipher = seeded(TOKEN_KEY);
            api.tokenKey = TOKEN_KEY;
            // One exchange first, so that the saved keys are rolled keys and not the seed.
            exchange(api.cipher, server, "first", "ok");
            assertTrue(api.saveState(prefs, context));
            short[] saved = api.cipher.mSendKey.clone();

            // Wipes the cipher and the token key as a restart would, before they are loaded back.
            api.cipher = new CryptoKeys();
            api.tokenKey = 0;
            assertTrue(api.loadState(prefs, context));
            assertArrayEquals(saved, api.cipher.mSendKey);
            assertEquals(TOKEN_KEY, api.tokenKey);
            // The server was never reset, so two rounds in step after loading show that the loaded
            // keys carry on from where they were saved.
            for (int round = 0; round < 2; round++) {
                String[] read = exchange(api.cipher, server, "after restart " + round, "answer " + round);
                assertEquals("after restart " + round, read[0]);
                assertEquals("answer " + round, read[1]);
            }
        } finally {
            api.cipher = before;
        }
    }
}
