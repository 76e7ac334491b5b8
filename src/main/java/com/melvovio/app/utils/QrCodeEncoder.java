/*
 * Renders a string as a barcode bitmap with ZXing and extracts the first field of a scanned
 * result. encodeQrBitmap adds a UTF-8 character-set hint only when detectCharset finds a character
 * above 255. It then encodes the string and copies the bit matrix into black and white ARGB
 * pixels.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeEncoder {


    public static Bitmap encodeQrBitmap(String stringToEncode, BarcodeFormat barcodeFormat, int desiredWidth, int desiredHeight) throws WriterException {
        if (stringToEncode == null) {
            return null;
        }

        String encoding = detectCharset(stringToEncode);

        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(stringToEncode, barcodeFormat, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
        
            // An unsupported format or bad size makes encode throw IllegalArgumentException, which
            // yields null; WriterException still propagates to the caller.
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row-major, so with width 200 the module at x 3, y 2 lands at index
        // 403. The bitmap takes the matrix size, not the requested size.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }


    public static String getFirstSegment(Result result) {
        if (result == null) {
            return "";
        }
        String text = result.getText();
        if (text == null) {
            return "";
        } else {
            // Splits on the record separator character; for example, A followed by a separator and
            // B yields A. Text made only of separators gives no parts and an empty string.
            String[] values = text.split("\u001E");
            if (values.length == 0) {
                return "";
            } else {
                return ( values[0] );
            }
        }
    }


    private static String detectCharset(CharSequence stringToEncode) {
        String encoding = null;
        for (int i = 0, length = stringToEncode.length(); i < length; i++) {
            // Characters up to 255 fit ISO-8859-1, so no hint is set and ZXing's default character
            // set applies.
            if (stringToEncode.charAt(i) > 255) {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

}
