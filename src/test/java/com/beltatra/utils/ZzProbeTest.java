package com.beltatra.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzProbeTest {
    @Test
    public void probe() throws Exception {
        System.err.println("PROBE start");
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] png = out.toByteArray();
        System.err.println("PROBE compressed " + png.length);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        System.err.println("PROBE decoded main " + b.getPixel(1, 1));
        final Bitmap[] r = new Bitmap[1];
        Thread t = new Thread(() -> { r[0] = BitmapFactory.decodeByteArray(png, 0, png.length); System.err.println("PROBE bg decoded"); });
        t.start();
        t.join(20000);
        System.err.println("PROBE bg joined " + r[0]);
        assertEquals(Color.RED, r[0].getPixel(1, 1));
    }
}
