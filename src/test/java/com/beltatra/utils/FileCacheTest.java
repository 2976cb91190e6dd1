/*
 * Checks where the FileCache singleton puts each kind of file, and that keys which could reach
 * outside their folder are stored under their Md5.encode name. It also checks that bitmaps and
 * streams round-trip through disk, that an undecodable image file is removed, and that a stream
 * listener can stop a copy.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileCacheTest {
    private final FileCache cache = FileCache.getInstance();
    // The application of the first test in this process, which FileCache keeps.
    private final Context context = cache.context;

    @Test
    public void eachKindOfFileHasItsOwnFolder() {
        // Images, voices and videos go under files/ in the app's files folder; passing true for an
        // image moves it to the cache folder, and app packages get a numbered folder under
        // public/Apps that the call creates.
        String files = context.getFilesDir().getPath();
        assertEquals(files + "/files/Images/k1", cache.getImagePath("k1", false));
        assertEquals(context.getCacheDir().getPath() + "/Images/k1", cache.getImagePath("k1", true));
        assertEquals(files + "/files/Voices/v1", cache.getVoicePath("v1"));
        assertEquals(files + "/files/Videos/m1", cache.getVideoPath("m1"));
        assertEquals(files + "/public/Apps/7/app.zip", cache.getAppFilePath(7, "app.zip"));
        assertTrue(new File(files + "/public/Apps/7").isDirectory());
        assertEquals(context.getExternalFilesDir("files").getPath() + "/ReceiveFiles/a.txt",
                cache.getReceiveFilePath("a.txt"));
        assertTrue(new File(cache.getReceiveDir()).isDirectory());
        // Camera shots go to shared external storage under the package name, and the folder exists
        // after the call.
        File camera = cache.getCameraImageFile("shot", ".jpg");
        assertEquals(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/Camera/shot.jpg",
                camera.getPath());
        assertTrue(camera.getParentFile().isDirectory());
    }

    @Test
    public void namesThatWouldLeaveTheFolderAreHashed() {
        String images = context.getFilesDir().getPath() + "/files/Images/";
        // A parent step, a lone dot and a URL with slashes all become Md5.encode of the whole key,
        // so the file stays directly inside Images.
        assertEquals(images + Md5.encode("../x"), cache.getImagePath("../x", false));
        assertEquals(images + Md5.encode("."), cache.getImagePath(".", false));
        String url = "http://127.0.0.1:1/a/b.png";
        assertEquals(images + Md5.encode(url), cache.getImagePath(url, false));
        // Voice keys get the same treatment, so a key aiming at another folder of the app still
        // lands in Voices.
        assertEquals(context.getFilesDir().getPath() + "/files/Voices/" + Md5.encode("../../shared_prefs/p.xml"),
                cache.getVoicePath("../../shared_prefs/p.xml"));
    }

    @Test
    public void aSavedBitmapLoadsBackAndAnUnreadableOneIsDropped() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // With the last flag false the bitmap goes to the files folder, at the same path
        // getImagePath gives; asking loadImage for the cache-folder copy then finds nothing.
        String path = cache.saveBitmap(bitmap, "saved-k", true, false);
        assertEquals(cache.getImagePath("saved-k", false), path);
        assertTrue(cache.hasImage("saved-k"));
        Bitmap loaded = cache.loadImage("saved-k", false);
        assertEquals(12, loaded.getWidth());
        assertEquals(Color.GREEN, loaded.getPixel(3, 3));
        assertNull(cache.loadImage("saved-k", true));
        // A null bitmap writes nothing and returns no path.
        assertNull(cache.saveBitmap(null, "none", true, false));

        File broken = cache.getImageFile("broken-k");
        FileOutputStream out = new FileOutputStream(broken);
        out.write("not an image".getBytes("UTF-8"));
        out.close();
        // A file that does not decode makes loadImage return null and delete it.
        assertNull(cache.loadImage("broken-k", false));
        assertFalse(broken.exists());
    }

    @Test
    public void streamsAreSavedWithRunningTotalsAndTheListenerCanStopTheCopy() throws Exception {
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        final List<Long> totals = new ArrayList<>();
        File dest = cache.getReceiveFile("stream.bin");
        // The listener gets the running byte total and returns whether to go on; List.add returns
        // true, so this copy runs to the end.
        assertTrue(FileCache.saveStream(new ByteArrayInputStream(data), dest, readCount -> totals.add(readCount)));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertEquals(Long.valueOf(2500), totals.get(totals.size() - 1));
        for (int i = 1; i < totals.size(); i++) {
            assertTrue(totals.get(i) > totals.get(i - 1));
        }

        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        // A listener answering false stops the copy part way, so some but not all of the 2500
        // bytes arrive.
        FileCache.copyStream(new ByteArrayInputStream(data), partial, readCount -> false);
        assertTrue(partial.size() > 0 && partial.size() < data.length);

        // The parent here is a regular file, so the target folder cannot exist and saveStream
        // reports false.
        assertFalse(FileCache.saveStream(new ByteArrayInputStream(data), new File(dest, "under-a-file"), null));
    }

    @Test
    public void aTempImageFileIsNewEachTime() {
        File first = cache.createTempImageFile();
        File second = cache.createTempImageFile();
        assertNotNull(first);
        // Two calls give two distinct files, both in the folder that holds image files.
        assertFalse(first.equals(second));
        assertEquals(cache.getImageFile("x").getParent(), first.getParent());
    }
}
