package com.beltatra.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in lower-case hex. The callers name the same three jobs in several ways: a string's hash
 * (hash, encode, md5, getMd5, encrypt, ofString), a file's hash (hashFile, fileMd5, ofFile) and a
 * hex string back to its 16 bytes (hexToBytes, toBytes, hashBytes).
 */
public final class Md5 {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Md5() {
	}

	/**
	 * The MD5 of the UTF-8 bytes of s, or "" for null.
	 */
	public static String hash(String s) {
		if (s == null) {
			return "";
		}
		try {
			return toHex(digest().digest(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String encode(String s) {
		return hash(s);
	}

	public static String md5(String s) {
		return hash(s);
	}

	public static String getMd5(String s) {
		return hash(s);
	}

	public static String encrypt(String s) {
		return hash(s);
	}

	public static String ofString(String s) {
		return hash(s);
	}

	/**
	 * The MD5 of the file's content, or null when it cannot be read.
	 */
	public static String hashFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			MessageDigest md = digest();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
			return toHex(md.digest());
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String fileMd5(String path) {
		return hashFile(path);
	}

	public static String ofFile(String path) {
		return hashFile(path);
	}

	/**
	 * "0a1b..." back to its bytes; an odd last digit is dropped.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] hashBytes(String hex) {
		return hexToBytes(hex);
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
