package com.pellavo.paythunderexpress.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a one-dimensional barcode with ZXing. Without a format it uses CODE_128, which takes any
 * text. Returns null when the value is empty or the format rejects it (an EAN-13 that is not 12 or
 * 13 digits, for example), so the card simply shows no code.
 */
public class BarcodeGenerator {

    private static final String TAG = BarcodeGenerator.class.getSimpleName();

    public Bitmap encodeAsBitmap(String value, int width, int height, int foreground, int background) {
        return encodeAsBitmap(value, width, height, foreground, background, BarcodeFormat.CODE_128);
    }

    public Bitmap encodeAsBitmap(String value, int width, int height, int foreground, int background,
                                 BarcodeFormat format) {
        if (value == null || value.trim().isEmpty() || format == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(value.trim(), format,
                    Math.max(width, 0), Math.max(height, 0), hints);
        } catch (WriterException e) {
            Log.e(TAG, "Cannot encode " + format + ": " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid contents for " + format + ": " + e.getMessage());
            return null;
        }
        return toBitmap(matrix, foreground, background);
    }

    /**
     * One pixel per matrix cell: set cells take the foreground colour, the rest the background.
     */
    static Bitmap toBitmap(BitMatrix matrix, int foreground, int background) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? foreground : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
