/*
 * Groups independent static helpers that share no state. They convert dp to pixels, strip fixed
 * fragments from host names, compute MD5 and SHA-512 hex digests, turn null into empty, build
 * initials, blur bitmaps with RenderScript and map endpoint names to fixed strings.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MiscUtils {
    @Deprecated
    public static int dpToPx(float dp, Context ctx) {
        // The scale is densityDpi/160, so 10 dp at 480 dpi gives 30 px. The int cast truncates
        // instead of rounding.
        return (int) (dp * (ctx.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int dpToPxSystem(float dp) {
        // Uses the system display metrics, so no Context is needed. The same dp×densityDpi/160
        // formula applies.
        return (int) (dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public static String cleanHostName(String hostName) {
        if (hostName == null) {
            return "";
        }
        if (hostName.equalsIgnoreCase("")) {
            return "";
        }
        return hostName.replace("http://", "")
                .replace("eventplatform.example", "")
                .replace("admin.", "")
                .replace("cache", "")
                .replace("/", "");
    }


    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes() uses the platform default charset, so the digest depends on that
            // encoding.
            md.update(message.getBytes());
            byte[] digest = md.digest();
            int length = digest.length;
            // Each byte becomes two hex characters, so an MD5 digest of 16 bytes gives 32
            // characters.
            StringBuilder result = new StringBuilder(length << 1);
            for (int index = 0; index < length; index++) {
                // Writes the high nibble, then the low nibble, as lowercase hex; the byte 0xAF
                // gives "af". Masking first keeps the sign bit from leaking into the shift.
                result.append(Character.forDigit((digest[index] & 0xf0) >> 4, 16));
                result.append(Character.forDigit(digest[index] & 0x0f, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null when MD5 is unavailable, while sha512Hex returns "" in the same
            // situation.
            return null;
        }
    }

    public static String sha512Hex(String message) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        byte[] bytes = digester.digest(message.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // For a Byte argument, %x formats a negative value as its unsigned form, so -1 gives
            // "ff" and every byte yields exactly two digits.
            sb.append(String.format("%02x", aByte));
        }
        return sb.toString();
    }

    public static String nullToEmpty(String str) {
        if (str != null) {
            return str;
        }
        return "";
    }

    public static String getInitials(String name) {
        // A null name becomes "", which splits to a single empty part and yields "".
        name = name == null ? "" : name.toUpperCase(Locale.getDefault());
        // Consecutive spaces produce empty parts; the length check skips them.
        String[] parts = name.split(" ");
        String initials = "";
        for (String part : parts) {
            if (part.length() != 0) {
                initials += part.substring(0, 1);
                // Stops after two letters. For example, "ada b lovelace" gives "AB".
                if (initials.length() >= 2) {
                    break;
                }
            }
        }

        return initials;
    }

    /**
     * Rebuilds the bitmap as ARGB_8888 through a pixel array. This matches the U8_4 element that
     * the blur allocations use, whatever the source's config.
     */
    private static Bitmap copyBitmap(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        return newBitmap;
    }

    public static Bitmap blurBitmap(Context context, Bitmap originalBitmap) {
        // Below API 17, or for a null bitmap, the input is returned unchanged and unscaled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && originalBitmap != null) {
            float scale = 0.4F;
            // Scaling by 0.4 makes the output smaller than the input; 1000×500 becomes 400×200.
            int width = Math.round(originalBitmap.getWidth() * scale);
            int height = Math.round(originalBitmap.getHeight() * scale);
            originalBitmap = copyBitmap(Bitmap.createScaledBitmap(originalBitmap, width, height,
                    false));
            Bitmap bitmapOutput = Bitmap.createBitmap(originalBitmap);

            RenderScript rs = RenderScript.create(context);

            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, originalBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, bitmapOutput);
            // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 7.5 is in range.
            theIntrinsic.setRadius(7.5F);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(bitmapOutput);
            // A new RenderScript context is created on every call, and these destroy calls release
            // its native objects before returning.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();
            return bitmapOutput;
        }
        return originalBitmap;
    }

    public static String getEndpointKey(String endPoint) {
        // A null endPoint throws NullPointerException from the string switch. An unknown name
        // falls through to "". Three of the names map to the same value.
        switch (endPoint) {
            case "aws-perf":
                return ">p<&]";
            case "aws-qa":
                return "u<e!=6;DA!yyr";
            case "aws-stage":
                return "(WwDkX`@";
            case "aws-uat":
                return "83V6in$+I\"!sS";
            case "aws-us":
                return "T=DxId3h3g";
            case "aws-eu":
                return "XPrWRCOm.&EwZK";
            case "aws-syd":
                return "WO%&moEX6";
            case "aws-noram":
                return "T=DxId3h3g";
            case "aws-jpmc":
                return "T=DxId3h3g";
        }
        return "";

    }
}
