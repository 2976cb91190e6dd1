/*
 * Checks BitmapUtils' scaling, tinting, cropping, rounding, decoding, caching and avatar drawing
 * on bitmaps built in code. filled makes a solid ARGB_8888 bitmap, and png writes a bitmap to the
 * cache dir to feed the decoders that take a path. The tests assert sizes and sample pixels;
 * native graphics mode makes those pixels real.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private File png(String name, Bitmap bitmap) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void aTabIconIsScaledToFitAndTintedWhereItIsOpaque() {
        // The left 20×20 half is black and the right half transparent.
        Bitmap icon = filled(40, 20, Color.TRANSPARENT);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                icon.setPixel(x, y, Color.BLACK);
            }
        }
        // Fitting 40×20 inside 20×20 keeps the 2:1 aspect, which gives 20×10.
        Bitmap scaled = BitmapUtils.scale(icon, 20, 20);
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());
        Bitmap tinted = BitmapUtils.tint(scaled, Color.BLUE);
        // x 2 lies in the former black half, so it becomes the tint colour, while x 18 stays fully
        // transparent.
        assertEquals(Color.BLUE, tinted.getPixel(2, 5));
        assertEquals(0, Color.alpha(tinted.getPixel(18, 5)));
        // A bitmap already within 1440×1440 comes back as the same instance.
        assertSame(icon, BitmapUtils.scaleBitmap(icon, 1440, 1440));
        assertEquals(1440, BitmapUtils.scaleBitmap(filled(2880, 100, Color.RED), 1440, 1440).getWidth());
    }

    @Test
    public void aThumbnailFillsItsBoxFromTheMiddle() {
        // Red, green and red thirds, with green at x 10 to 19.
        Bitmap striped = filled(30, 10, Color.RED);
        for (int y = 0; y < 10; y++) {
            for (int x = 10; x < 20; x++) {
                striped.setPixel(x, y, Color.GREEN);
            }
        }
        Bitmap thumb = BitmapUtils.resize(striped, 8, 8);
        assertEquals(8, thumb.getWidth());
        assertEquals(8, thumb.getHeight());
        // Filling the box from the middle keeps the source centre, x 15, which lies in the green
        // band.
        assertEquals(Color.GREEN, thumb.getPixel(4, 4));
        Bitmap rounded = BitmapUtils.roundBitmap(filled(40, 40, Color.RED), 20, 20, 8);
        // With radius 8 the corner pixel falls outside the rounded edge, while the top-middle
        // pixel (10, 0) stays red.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(10, 0));
    }

    @Test
    public void aLargePictureIsDecodedSampledDownToTheScreen() throws Exception {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The limit is twice the larger screen side.
        int limit = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;
        // For example, with a limit of 1000 the width is 2002, halving it gives 1001, which is
        // still over the limit, and sampling by 4 gives 500.
        File big = png("big.png", filled(limit * 2 + 2, 10, Color.RED));
        Bitmap decoded = BitmapUtils.decodeFile(big.getPath(), context);
        // Halving once leaves it just over the limit, so it is sampled by 4.
        assertEquals((limit * 2 + 2) / 4, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));
        File small = png("small.png", filled(30, 10, Color.RED));
        assertEquals(30, BitmapUtils.loadBitmap(small.getPath(), context).getWidth());
        // A PNG written here carries no orientation, so the rotation is 0.
        assertEquals(0, BitmapUtils.getRotationDegree(small.getPath()));
        assertNull(BitmapUtils.decode(new File(context.getCacheDir(), "none.png").getPath(), context));
    }

    @Test
    public void anImageIsBroughtIntoItsCacheFileOnce() throws Exception {
        File source = png("icon.png", filled(16, 16, Color.RED));
        File cacheFile = new File(context.getCacheDir(), "share/icon-cache");
        // The first load copies the image into cacheFile.
        assertEquals(16, BitmapUtils.loadBitmap("file://" + source.getPath(), cacheFile).getWidth());
        source.delete();
        // The source is gone, so this second load can only come from the cache file.
        assertEquals(16, BitmapUtils.loadBitmap("file://" + source.getPath(), cacheFile).getWidth());
        // A different cache file with no source behind it gives null.
        assertNull(BitmapUtils.loadBitmap("file://" + source.getPath(), new File(context.getCacheDir(), "other")));
    }

    @Test
    public void aDefaultAvatarIsAColouredSquareWithItsInitials() {
        Bitmap avatar = BitmapUtils.createAvatar("张三", 200, 200, Color.rgb(0x33, 0x99, 0xCC));
        assertEquals(200, avatar.getWidth());
        assertEquals(Color.rgb(0x33, 0x99, 0xCC), avatar.getPixel(2, 2));
        boolean hasText = false;
        // Scans the middle row for a white pixel, the colour the initials are drawn in.
        for (int x = 0; x < 200 && !hasText; x++) {
            hasText = avatar.getPixel(x, 100) == Color.WHITE;
        }
        assertTrue(hasText);
    }
}
