/*
 * Checks the MD5 helper's lower-case hex output for text, for an empty string, for null and for a
 * file. It also checks the Base64 name an upload gets from a digest, and how the copy-buffer pool
 * hands back released arrays.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.beltatra.util.Base64Codec;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Md5Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stringsAndFilesHashToLowerCaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.hash("abc"));
        assertEquals("615db57aa314529aaa0fbe95b3e95bd3", Md5.encode("张三"));
        // The empty string still gets a real digest, while null gives an empty string instead of a
        // digest.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.hash(""));
        assertEquals("", Md5.hash(null));
        File file = folder.newFile("upload.txt");
        Files.write(file.toPath(), "hello file".getBytes("UTF-8"));
        assertEquals("cf0be5077e7ed25a944c353d77df0f10", Md5.hashFile(file.getPath()));
        // A file that does not exist gives null, unlike a null string.
        assertNull(Md5.fileMd5(new File(folder.getRoot(), "none").getPath()));
    }

    @Test
    public void anUploadNamesTheFileByTheBase64OfItsDigest() {
        // As ApiHelper and MineFragment build the file name of an upload.
        assertEquals("zwvlB35+0lqUTDU9d98PEA==",
                new String(Base64Codec.encode(Md5.hexToBytes("cf0be5077e7ed25a944c353d77df0f10"))));
    }

    @Test
    public void copyBuffersAreReusedWhenLargeEnough() {
        BufferPool pool = BufferPool.getInstance();
        byte[] small = pool.acquire(1000);
        byte[] large = pool.acquire(9000);
        pool.release(small);
        pool.release(large);
        // large is released twice, yet only the first acquire of 8192 gets it back, so the pool
        // holds it once; its 9000 bytes satisfy a request for 8192.
        pool.release(large);
        assertSame(large, pool.acquire(8192));
        assertNotSame(large, pool.acquire(8192));
        assertSame(small, pool.acquire(1000));
    }
}
