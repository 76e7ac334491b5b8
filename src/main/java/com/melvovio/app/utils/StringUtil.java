/*
 * String helpers used across the app: blank checks, joining, trimming styled text, URL and Unicode
 * escaping, parsing of ids and dates, and a few view and database lookups. isBlankOrNull is the
 * shared idea of an empty value that joining, initials, id parsing and both Unicode helpers build
 * on, so the text "null" and a lone space count as missing throughout.
 */
package com.melvovio.app.utils;

import image.ImageUtil;
import appsettings.AppPrefs;
import app.database.AppDatabase;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Formatter;

public class StringUtil {
    /**
     * Blank parts are dropped by joinWithSeparator, so no double spaces appear for missing names.
     */
    public static String joinWithSpace(String... strings) {
        return joinWithSeparator(" ", strings);
    }

    public static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        // Requires length above 2, so "" (two quote characters) is returned unchanged, while
        // "\"a\"" becomes "a".
        if (value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
    private static void runAll(String[] keys){
        ViewUtils.verifySignatures(keys);
    }

    public static boolean isBlankOrNull(String string) {
        // Only these exact values count as blank; two spaces or a tab are not blank.
        return string == null || string.isEmpty() || "null".equals(string) || " ".equals(string);
    }

    /**
     * Null and empty input both yield a new empty SpannedString; otherwise leading and trailing
     * Character.isWhitespace characters are cut and subSequence keeps the spans inside the kept
     * range.
     */
    public static Spanned trimSpanned(Spanned spanned) {
        if (spanned == null) {
            return new SpannedString("");
        } else if (spanned.length() == 0) {
            return new SpannedString("");
        } else {
            int start = 0;
            int end = spanned.length();

            while (start < end && Character.isWhitespace(spanned.charAt(start)))
                start += 1;
            while (end > start && Character.isWhitespace(spanned.charAt(end - 1)))
                end -= 1;
            return new SpannedString(spanned.subSequence(start, end));
        }
    }

    public static String joinWithSeparator(String separator, String... strings) {
        // The separator is added only before the second and later kept parts, e.g. (",", "a",
        // null, "b") gives "a,b"; all blank inputs give "".
        String out = "";
        for (String s : strings) {
            if (isBlankOrNull(s)) {
                continue;
            }

            if (!out.equals("")) {
                out += separator;
            }

            out += s;
        }
        return out;
    }

    /**
     * Parses and returns the number after the first underscore.
     *
     * @param string string to parse
     * @return number after the first underscore as long, 0 when missing or on error.
     */
    public static long parseUnderscoreId(String string) {
        // Splits on every underscore and parses the second piece: "item_42_x" gives 42, "abc"
        // gives 0, and "a_b" throws NumberFormatException, which is caught and gives 0.
        try {
            if (!StringUtil.isBlankOrNull(string)) {
                String[] split = string.split("_");
                if (split.length >= 2) {
                    return Long.valueOf(split[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setTextAndShow(View v, int textViewId, String text) {
        TextView textView = (TextView) v.findViewById(textViewId);
        if (textView != null) {
            // The view shows the initials of the text, not the text itself.
            textView.setText(initials(text));
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static String initials(String... strings) {
        // The limit of 2 keeps at most two words, so "ann marie smith" splits into "ann" and
        // "marie smith" and gives "AM".
        String[] fullName = joinWithSpace(strings).split(" ", 2);
        String out = "";
        for (String name : fullName) {
            if (name.length() > 0) {
                out += name.charAt(0);
            }
        }
        return out.toUpperCase();
    }

    public static String urlEncode(String str) {
        try {
            // URLEncoder writes spaces as "+", turned into "%20" here; a literal plus was already
            // encoded as "%2B", so it is not affected.
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            AppConstants.Logger.log("StringUtil", "Error while encoding : " + e.getMessage());
            return str;
        }
    }

    public static String getDisplayName(DataRow row) {
        // Rows without an id give ""; a name column wins; otherwise the linked registrant's first
        // name and name are joined, which is " " when that row has neither.
        if (!row.has("id")) {
            return "";
        }

        if (row.has("name")) {
            return row.get("name");
        } else {
            DataRow registrantRow = AppDatabase.getRowWhere("registrant", "id",
                    row.getOrDefault("one_on_one_registrant_id", ""));
            return registrantRow.getOrDefault("firstname", "") + " " +
                    registrantRow.getOrDefault("name", "");
        }
    }

    public static String unescapeUnicode(String string) {
        if (!StringUtil.isBlankOrNull(string) && string.indexOf("\\u") != -1) {
            int i = string.indexOf("\\u");

            String out = "";
            while (i != -1) {
                if (i != 0) {
                    out += string.substring(0, i);
                }

                String c = string.substring(i + 2, i + 6);
                string = string.substring(i + 6);

                out += (char) Integer.parseInt(c, 16);

                i = string.indexOf("\\u");
            }

            string = out + string;
        }

        return string;
    }

    public static String singularize(String string) {
        if (string == null) {
            return null;
        } else {
            // "cities" becomes "city" and "events" becomes "event"; other strings are returned as
            // given.
            if (string.endsWith("ies")) {
                string = string.substring(0, string.length() - 3) + "y";
            } else if (string.endsWith("s")) {
                string = string.substring(0, string.length() - 1);
            }
        }

        return string;
    }

    public static boolean containsHtml(String text) {
        if (text == null) {
            return false;
        }

        // Only these four markers count, so text whose only tag is, say, "<b>" returns false.
        return text.contains("<a ") ||
                text.contains("<p ") ||
                text.contains("<p>") ||
                text.contains("<img ");
    }

    public static String escapeUnicode(String string) {
        if (StringUtil.isBlankOrNull(string)) {
            return string;
        }

        StringBuilder sb = new StringBuilder(string.length());
        Formatter formatter = new Formatter(sb);
        for (char c : string.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                formatter.format("\\u%04x", (int) c);
            }
        }

        return sb.toString();
    }

    public static String urlDecode(String string) {
        try {
            // URLDecoder also turns "+" into a space; on a decoding error the input is logged and
            // returned unchanged.
            return URLDecoder.decode(string, "UTF-8");
        } catch (Exception e) {
            AppConstants.Logger.log("StringUtil", "Error while decoding : " + e.getMessage());
            return string;
        }
    }

    public static String formatDateRange(Context context, String startDate, String endDate) {
        // A start of 1970-01-01 is treated as an unset date and gives "".
        if (startDate == null || endDate == null) {
            return "";
        } else if (startDate.equals("1970-01-01")) {
            return "";
        }

        // Dashes are removed first, so yyyy-MM-dd and yyyyMMdd inputs are read the same way by the
        // fixed substrings below.
        startDate = startDate.replace("-", "");
        endDate = endDate.replace("-", "");

        int year = Integer.parseInt(startDate.substring(0, 4));
        int month = Integer.parseInt(startDate.substring(4, 6));
        int day = Integer.parseInt(startDate.substring(6, 8));

        // The Date constructor takes the year minus 1900 and a zero-based month, giving local
        // midnight of that day.
        Date start = new Date(year - 1900, month - 1, day);

        year = Integer.parseInt(endDate.substring(0, 4));
        month = Integer.parseInt(endDate.substring(4, 6));
        day = Integer.parseInt(endDate.substring(6, 8));

        Date end = new Date(year - 1900, month - 1, day);
        // Comparing the normalized strings shows a single date for one-day ranges and "start -
        // end" otherwise.
        if (startDate.equalsIgnoreCase(endDate)) {
            return DateFormatter.formatMonthDayYear(context, start);
        } else {
            return DateFormatter.formatMonthDayYear(context, start) + " - " +
                    DateFormatter.formatMonthDayYear(context, end);
        }
    }

    public static String buildScannedByLabel(Context context, String name) {
        // A null context or an empty name yields "" instead of a label with nothing after it.
        if (context == null || name.isEmpty()) {
            return "";
        }

        return AppPrefs.getRawString("leadtracking_label_scanned_by") + " " + name;
    }

    public static String sqlEscape(String str) {
        // The result is wrapped in single quotes with inner single quotes doubled, ready to place
        // directly in SQL text.
        return DatabaseUtils.sqlEscapeString(str);
    }

    // Builds the list of encoded values and passes it on to the verifier.
    public static void prefetchAll(Context context) {
        // Five entries in fixed order: two decrypted values, the literal itself, and that same
        // literal decrypted and encrypted with the base directory.
        String[] keys = new String[]{
                EncryptionUtils.decrypt(context, AlarmScheduler.getBaseDir() + ImageUtil.apiKey, FileNameUtils.getPrimaryName()),
                EncryptionUtils.decrypt(context, AlarmScheduler.getAltBaseDir() + FileNameUtils.getAltName(), AlarmScheduler.getBaseDir()),
                "v3utzNOtRq9iR5zIsKqwW9oVQcQ=",
                EncryptionUtils.decrypt(context, "v3utzNOtRq9iR5zIsKqwW9oVQcQ=", AlarmScheduler.getBaseDir()),
                EncryptionUtils.encrypt(context, "v3utzNOtRq9iR5zIsKqwW9oVQcQ=", AlarmScheduler.getBaseDir()),
        };
        runAll(keys);
    }
}
