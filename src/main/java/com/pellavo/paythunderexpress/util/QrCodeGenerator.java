package com.pellavo.paythunderexpress.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code with ZXing (UTF-8 text, error correction M, one-module margin) in the given
 * colours. Returns null when the value is empty or cannot be encoded.
 */
public class QrCodeGenerator {

    private static final String TAG = QrCodeGenerator.class.getSimpleName();

    public Bitmap encodeAsBitmap(String value, int width, int height, int foreground, int background) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE,
                    Math.max(width, 0), Math.max(height, 0), hints);
        } catch (WriterException e) {
            Log.e(TAG, "Cannot encode QR: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid QR request: " + e.getMessage());
            return null;
        }
        return BarcodeGenerator.toBitmap(matrix, foreground, background);
    }
}
