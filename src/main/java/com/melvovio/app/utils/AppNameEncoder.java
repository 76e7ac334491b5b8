/*
 * Returns the Base64 form of the UTF-8 bytes of the fixed string "App". Both branches produce the
 * same text; they differ only in how the charset is named. If the charset lookup fails, the catch
 * returns the plain string.
 */
package com.melvovio.app.utils;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class AppNameEncoder {
    public static String encodedAppName() {
        // StandardCharsets exists from API 19 on, which is what SDK_INT > JELLY_BEAN_MR2 (18)
        // selects. Base64.DEFAULT does not set NO_WRAP, so the result ends with a line terminator.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Base64.encodeToString("App".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }
        try {
            return Base64.encodeToString("App".getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "App";
        }
    }
}
