package com.garvivex.android.buyerapp.services;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders a string as a square QR code bitmap using ZXing, with black modules on a white
 * background.
 */
public class QREncoder {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    // creates a bitmap image representing the supplied QR code
    public static Bitmap encodeAsBitmap(String qr_code_value, int target_width) throws WriterException {
        // return early if we don't have a QR code to render
        if (qr_code_value == null) {
            return null;
        }

        BarcodeFormat format = BarcodeFormat.QR_CODE;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The quiet zone is two modules wide on every side; it is part of the matrix, so it counts
        // toward the bitmap size.
        hints.put(EncodeHintType.MARGIN, 2);

        BitMatrix result;
        try {
            // encode the supplied code (just a string of characters) into a bit matrix
            MultiFormatWriter formatWriter = new MultiFormatWriter();
            // Width and height are both target_width. The bitmap later takes the matrix's own
            // size, which can differ from the requested one.
            result = formatWriter.encode(qr_code_value, format, target_width, target_width, hints);
        } catch (IllegalArgumentException exc) {
            // if we have trouble encoding the code return null so UI can handle it
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row by row: with w = 200, point (x=3, y=1) lands at index 1*200 + 3 =
        // 203.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride is w because each row in pixels is exactly w entries long.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
