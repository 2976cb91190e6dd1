package com.dalvinor.momentslibrary.utils;

import com.beltatra.utils.Md5;

/**
 * Names for local ids, cache files and per-user database files: the MD5 in 32 lower-case hex
 * digits, through the host's Md5.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static String hash(String str) {
        return Md5.hash(str);
    }

    /**
     * The MD5 of the file's content, or null when it cannot be read.
     */
    public static String getFileHash(String path) {
        return Md5.hashFile(path);
    }
}
