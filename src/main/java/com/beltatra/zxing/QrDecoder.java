/*
 * Turns an image into the text of the QR code it holds, or null when no QR code is found. Both
 * public entry points wrap their pixels in a luminance source: an Android bitmap by its ARGB
 * pixels, a camera frame by its luminance plane. Both then share one private decode that first
 * tries the locally adaptive binarizer and falls back to the global-threshold one. The hint map is
 * built once and shared by every call.
 */
package com.beltatra.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Finds a QR code in an image and returns its text, or null when there is none.
 */
public final class QrDecoder {

    /**
     * Filled once by the static block below and only read afterwards; each decode hands it to a
     * fresh reader.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    public static String decode(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One ARGB int per pixel, row after row with a stride of width, which is what
        // RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /**
     * Decodes a camera preview frame (NV21: its first width x height bytes are the luminance).
     */
    public static String decode(byte[] frame, int width, int height) {
        // The crop covers the whole frame (offset 0,0, full width and height), and false leaves it
        // unmirrored.
        return decode(new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false));
    }

    private static String decode(LuminanceSource source) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(HINTS);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // Low contrast images sometimes decode with the global threshold
            try {
                // Clears the reader's state from the failed first pass before the second attempt.
                reader.reset();
                Result result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
                return result.getText();
            } catch (Exception ignored) {
                return null;
            }
        } finally {
            // Runs after either return as well as after the failure path.
            reader.reset();
        }
    }
}
