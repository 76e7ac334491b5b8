/*
 * Encrypts and decrypts strings with a symmetric cipher. The transformation name comes
 * Base64-encoded from ImageUtil.getCipherSpec(), and the key is derived from
 * ServerApi.getVersionTag and cached in a static field on first use. Ciphertext travels as Base64
 * text. On blank input or any exception, both public methods return the caller's defaultText;
 * exceptions are also logged. A key derived from a different version tag cannot read earlier
 * ciphertext.
 */
package com.melvovio.app.utils;

import image.ImageUtil;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    /**
     * Stays null until getSecretKey succeeds. A failed derivation leaves it null, so the next call
     * tries again. Meanwhile cipher.init gets a null key, throws, and the caller falls back to
     * defaultText.
     */
    private static SecretKeySpec secretKey;

    public static String EMPTY_VALUE = "";

    public static String decrypt(Context context, String encryptedText, String defaultText) {
        // Blank or null input never reaches the cipher. Callers therefore cannot tell blank input
        // apart from a decryption failure, since both yield defaultText.
        if (StringUtil.isBlankOrNull(encryptedText)) {
            return defaultText;
        }
        try {
            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getCipherSpec(), Base64.DEFAULT)));
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
            // The ciphertext is Base64-decoded before doFinal. The plaintext bytes become a String
            // with the platform default charset, which on Android is UTF-8.
            return new String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)));
        } catch (Exception e) {
            AppConstants.Logger.log("S", "D : " + e.getMessage());
        }

        return defaultText;

    }
    public static String encrypt(Context context, String plainText, String defaultText) {
        if (StringUtil.isBlankOrNull(plainText)) {
            return defaultText;
        }
        try {
            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getCipherSpec(), Base64.DEFAULT)));
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
            // Same API 19 split as for the key bytes. The charset is named either by constant or
            // by string, and the output is identical.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
            }
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Exception e) {
            AppConstants.Logger.log("S", "E : " + e.getMessage());
        }

        return defaultText;

    }

    /**
     * Hashes the version tag with SHA-1, which yields 20 bytes. It keeps the first 16 as a 128-bit
     * key and caches it for all later calls.
     */
    private static SecretKeySpec getSecretKey(Context context) {
        if (secretKey == null) {
            try {
                byte[] input = null;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    input = ServerApi.getVersionTag(context).getBytes(StandardCharsets.UTF_8);
                } else {
                    input = ServerApi.getVersionTag(context).getBytes("UTF-8");
                }
                MessageDigest sha = null;
                sha = MessageDigest.getInstance("SHA-1");
                byte[] key = sha.digest(input);
                key = Arrays.copyOf(key, 16);
                // The algorithm name for the key spec is decoded from a Base64 constant rather
                // than written inline.
                secretKey = new SecretKeySpec(key, new String(Base64.decode("QUVT", Base64.DEFAULT)));
            } catch (Exception e) {
                AppConstants.Logger.log("S", "SK : " + e.getMessage());
            }
        }
        return secretKey;
    }
}
