package com.beltatra.util;

import java.io.Serializable;

/**
 * The cipher of the API protocol: a rolling stream cipher, RC4 keyed by an 8-byte key state.
 *
 * Use: both ends seed mSendKey and mRecvKey with the same eight bytes (the little-endian bytes of
 * the session's TokenKey, each 0..255). The client calls Encrypt on each request body (send key)
 * and Decrypt on each response body (receive key); the server, seeded the same way, calls
 * Decrypt on the request and Encrypt on the response. Each call works in place on
 * data[offset, offset + length): it runs RC4's key schedule over the key state, drops the first
 * 256 bytes of keystream, XORs the data with the following bytes and then, when the new-key flag
 * of that direction is on, replaces the key state with the next 8 keystream bytes. So every call
 * moves its key on, and the two ends stay in step as long as each request is answered once; a
 * caller that gives up on an exchange restores both arrays (ApiHelper clones them beforehand).
 * Encrypt and Decrypt are the same XOR, so what Encrypt with a send key produces, Decrypt with an
 * equally seeded and equally advanced key reverses.
 * A key state of all zeros (a fresh, unseeded instance) leaves data unchanged and does not move:
 * that is the state of a client that has no token yet, whose exchanges go in the clear.
 * The new-key flags are on after construction; they are transient, so whoever restores an
 * instance by deserialization turns them on again (setEnableNewSendKey/RecvKey).
 */
public final class CryptoKeys implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int KEY_LENGTH = 8;
	private static final int DROP = 256;

	public short[] mSendKey = new short[KEY_LENGTH];
	public short[] mRecvKey = new short[KEY_LENGTH];
	private transient boolean enableNewSendKey = true;
	private transient boolean enableNewRecvKey = true;

	public void setEnableNewSendKey(boolean enable) {
		enableNewSendKey = enable;
	}

	public void setEnableNewRecvKey(boolean enable) {
		enableNewRecvKey = enable;
	}

	public void Encrypt(byte[] data, int offset, int length) {
		crypt(mSendKey, enableNewSendKey, data, offset, length);
	}

	public void Decrypt(byte[] data, int offset, int length) {
		crypt(mRecvKey, enableNewRecvKey, data, offset, length);
	}

	private static void crypt(short[] key, boolean roll, byte[] data, int offset, int length) {
		boolean seeded = false;
		for (short k : key) {
			if ((k & 0xFF) != 0) {
				seeded = true;
				break;
			}
		}
		if (!seeded) {
			return;
		}
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		int[] ij = new int[2];
		for (int n = 0; n < DROP; n++) {
			next(s, ij);
		}
		for (int n = 0; n < length; n++) {
			data[offset + n] ^= (byte) next(s, ij);
		}
		if (roll) {
			for (int n = 0; n < key.length; n++) {
				key[n] = (short) next(s, ij);
			}
		}
	}

	/**
	 * The next RC4 keystream byte; ij holds the two indexes.
	 */
	private static int next(int[] s, int[] ij) {
		int i = (ij[0] + 1) & 0xFF;
		int j = (ij[1] + s[i]) & 0xFF;
		int t = s[i];
		s[i] = s[j];
		s[j] = t;
		ij[0] = i;
		ij[1] = j;
		return s[(s[i] + s[j]) & 0xFF];
	}
}
