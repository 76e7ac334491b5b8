/*
 * Turns dates, epoch milliseconds and stored date strings into display text. Most methods read the
 * current event's "datetimeformat" value from the events table, and several fall back to the app
 * row when the event has none. Several methods rewrite that stored pattern into SimpleDateFormat
 * syntax and keep only its date part, only its time part, or both. The date, time and date-time
 * variants keep their built formatters in a shared static cache keyed by event id, a kind tag and
 * language, so the current event and language must be known before a call. Parse helpers turn
 * strings into Date objects, hand them to these formatters, and mostly return "" on failure.
 */
package com.melvovio.app.utils;

import android.content.Context;
import app.database.AppDatabase;
import appsettings.AppPrefs;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateFormatter {
    /**
     * Holds built formatters under keys like eventId + "todate" + lang. Once a key is present,
     * these methods do not read the stored pattern again for that key.
     */
    private static HashMap<String, SimpleDateFormat> formatCache = new HashMap<String, SimpleDateFormat>();

    public static String formatDate(Date date) {
        // The short pattern is picked from the event row: day-first or month-first, with no time
        // part.
        return formatWithPattern(date, getDatePatternShort());
    }

    public static String formatMonthDayYear(Context context, Date date) {
        // Gives a three-letter month, two-digit day and four-digit year in the default locale; the
        // context is not used.
        return new SimpleDateFormat("MMM dd, yyyy").format(date);
    }

    // Old (custom) style
    @Deprecated
    public static String formatStoredDate(Context context, String string) {
        // Parses the stored "yyyy-MM-dd HH:mm:ss" layout and, through formatParsedEventDate,
        // yields only the time portion of the event pattern, or "" if parsing fails.
        return formatParsedEventDate(context, string, "yyyy-MM-dd HH:mm:ss");
    }

    // Old (custom) style
    @Deprecated
    public static String formatEventDate(Context context, Date date) {
        // The language is looked up for the current event, then the date-only formatter for that
        // language renders the value.
        String lang = AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId());
        return formatEventDateLocale(context, date, lang);
    }

    // Old (custom) style
    @Deprecated
    public static String formatEventTime(Context context, Date date) {
        // Uses the same language lookup as formatEventDate, but renders only the time portion.
        String lang = AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId());
        return formatEventTimeLocale(context, date, lang);
    }

    public static String formatParsedWithPattern(String date, String parsePattern, String pattern) {
        Date theDate = null;
        try {
            // Parses in the default locale; a failure prints the stack trace and returns ""
            // instead of a formatted value.
            theDate = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return formatWithPattern(theDate, pattern);
    }

    public static String toEventTimeZone(String eventId, String dateStr) {
        DataRow msgRow = AppDatabase.getRowWhere("events", "id", eventId);
        // The zone id comes from the event's row, and "UTC" is used when the row has no value.
        String timeZoneId = msgRow.getOrDefault("timezone","UTC");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Parsing and formatting both use this zone, so a valid input is read and written as
        // wall-clock time in the event's zone.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));

        String UTC = "";
        try {
            Date date = sdf.parse(dateStr);
            UTC = sdf.format(date);
            AppConstants.Logger.log("FRD_TIME", "UTC: " + UTC);
        } catch (Exception ex) {
            // On any exception the input string is returned unchanged, not "".
            ex.printStackTrace();

            // if conversion fails return the raw data time.
            UTC = dateStr;
        }

        return UTC;
    }

    public static String formatMillis(long millis) {
        // Builds a new formatter on each call from the event pattern in the default locale, so
        // each call reads the event row.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(getEventDatePattern());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        String date = dateFormatter.format(cal.getTime());
        return date;
    }

    // Old (custom) style
    @Deprecated
    public static String formatParsedDate(Context context, String dateTime, String parsePattern) {
        try {
            Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(dateTime);
            return formatDateTimeLocalized(context, date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String formatTimestamp(Context context, long millis) {
        // A timestamp on today's date shows only the time portion; any other day gets the full
        // localized date and time.
        if (DateUtils.isToday(millis))
            return formatEventTime(context, new Date(millis));
        else
            return formatDateTimeLocalized(context, new Date(millis));
    }


    private static String getEventDatePattern() {
        DataRow eventRow = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());

        String datetimeformat = eventRow.get("datetimeformat");

        // A missing value, or exactly "dd-MM-YY HH:ii", gives the day-first 24-hour pattern. Any
        // other stored value, whatever it contains, gives month-first 12-hour with an AM/PM
        // marker.
        if (datetimeformat == null || datetimeformat.equals("dd-MM-YY HH:ii")) {
            return "dd-MM-yyyy HH:mm";
        } else {
            return "MM-dd-yyyy hh:mm a";
        }
    }

    public static String formatTimeAgo(long millis) {
        // A future timestamp gives a negative difference, which the next check also turns into
        // zero, so it reads as zero seconds ago.
        long diff = System.currentTimeMillis() - millis;

        // Differences below one second count as zero
        if (diff < 1000) {
            diff = 0;
        }

        // Units are truncated, not rounded. For example, a difference of 90 minutes gives 0 days,
        // then 1 hour, so the result is "1" plus the short hours label, a space and the "ago"
        // label.
        long numOfDays = TimeUnit.MILLISECONDS.toDays(diff);
        // Beyond 30 whole days, the relative text gives way to the short event date pattern.
        if (numOfDays > 30) {
            Date date = new Date(millis);
            return formatDate(date);
        } else if (0 < numOfDays) {
            return numOfDays + AppPrefs.getRawString("general_label_days_short") + " " + AppPrefs.getRawString("general_label_ago");
        }

        long numOfHours = TimeUnit.MILLISECONDS.toHours(diff);
        if (0 < numOfHours) {
            return numOfHours + AppPrefs.getRawString("general_label_hours_short") + " " + AppPrefs.getRawString("general_label_ago");
        }

        long numOfMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (0 < numOfMinutes) {
            return numOfMinutes + AppPrefs.getRawString("general_label_minutes_short") + " " + AppPrefs.getRawString("general_label_ago");
        }

        long numOfSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (0 < numOfSeconds) {
            return numOfSeconds + AppPrefs.getRawString("general_label_seconds_short") + " " + AppPrefs.getRawString("general_label_ago");
        }

        // Reached when the difference is under one second, including the zeroed cases above.
        return "0" + AppPrefs.getRawString("general_label_seconds_short") + " " + AppPrefs.getRawString("general_label_ago");
    }

    public static String formatWithPattern(Date date, String pattern) {
        // Shared final formatting step; the pattern letters are read in the device's default
        // locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    // Old (custom) style
    @Deprecated
    public static String formatEventDateLocale(Context context, Date date, String lang) {
        String eventId = EventManager.getInstance().getEventId();
        // A formatter is built only on the first call for this event and language; later calls
        // reuse it even if the stored pattern changes.
        if (!formatCache.containsKey(eventId + "todate" + lang)) {
            DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);
            // An event without its own pattern uses the app-wide row; if that row also lacks one,
            // the default below applies.
            if (!eventRow.hasKey("datetimeformat"))
                eventRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);

            String dateFormat = eventRow.getOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss");
            // Keep only the date part of the configured pattern
            dateFormat = dateFormat.replace("YY", "yyyy").replace("i", "m").replace("MMM", "tempformat").replace("MM", "MMM").replace("mm", "MM").replace("FF", "MMMM").replace("tempformat", "MMM").split(" ")[0];
            Locale locale;
            // A code such as "en_US" or "en-US" gives both language and country; a code with
            // neither separator gives a language-only locale.
            if (lang.contains("_"))
                locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
            else if (lang.contains("-"))
                locale = new Locale(lang.split("-")[0], lang.split("-")[1]);
            else
                locale = new Locale(lang);

            formatCache.put(eventId + "todate" + lang, new SimpleDateFormat(dateFormat, locale));
        }
        SimpleDateFormat formatter = formatCache.get(eventId + "todate" + lang);
        if (formatter == null)
            return date.toString();
        else
            return formatter.format(date);
    }

    // Old (custom) style
    @Deprecated
    public static String formatEventTimeLocale(Context context, Date date, String lang) {
        String eventId = EventManager.getInstance().getEventId();
        if (!formatCache.containsKey(eventId + "totime" + lang)) {
            DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);
            if (!eventRow.hasKey("datetimeformat"))
                eventRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
            // Unlike the date variant, there is no default pattern here: if neither row holds one,
            // the Date's own toString text is returned and nothing is cached.
            if (!eventRow.hasKey("datetimeformat"))
                return date.toString();

            // Only YY and i are rewritten here, so the month letters keep their stored form.
            String dateFormat = eventRow.get("datetimeformat").replace("YY", "yyyy").replace("i", "m");
            String[] dateArr = dateFormat.split(" ");
            int count = dateArr.length;
            dateFormat = "";
            // Skip the date part and keep the time part of the configured pattern
            for (int i = 1; i < count; i++) {
                if (dateFormat.length() > 0) {
                    dateFormat += " ";
                }
                dateFormat += dateArr[i];
            }
            Locale locale;
            if (lang.contains("_"))
                locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
            else if (lang.contains("-"))
                locale = new Locale(lang.split("-")[0], lang.split("-")[1]);
            else
                locale = new Locale(lang);

            formatCache.put(eventId + "totime" + lang, new SimpleDateFormat(dateFormat, locale));
        }
        SimpleDateFormat formatter = formatCache.get(eventId + "totime" + lang);
        if (formatter == null)
            return date.toString();
        else
            return formatter.format(date);
    }

    public static String formatDateLocalized(Context context, Date date) {
        String eventId = EventManager.getInstance().getEventId();
        // Nothing is cached here; the row lookup and the formatter are rebuilt on each call.
        String lang = AppSettingsUtils.getLanguage(context, eventId);

        DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);
        if (!eventRow.hasKey("datetimeformat"))
            eventRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);

        String dateFormat = eventRow.getOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss");
        // Keeps both the date and the time, and reorders a month-first numeric date. For example,
        // "MM-dd-YY hh:ii a" ends as "yyyy-MM-dd hh:mm a", because MM first becomes MMM and the
        // final replace then matches "MMM-dd-yyyy".
        dateFormat = dateFormat.replace("YY", "yyyy").replace("i", "m").replace("MMM", "tempformat").replace("MM", "MMM").replace("FF", "MMMM").replace("tempformat", "MMM").replace("MMM-dd-yyyy", "yyyy-MM-dd");
        Locale locale;
        if (lang.contains("_"))
            locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
        else if (lang.contains("-"))
            locale = new Locale(lang.split("-")[0], lang.split("-")[1]);
        else
            locale = new Locale(lang);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, locale);
        return formatter.format(date);
    }

    // Old (custom) style
    @Deprecated
    public static String formatStoredDateTime(Context context, String dateTime, String parsePattern) {
        // A null context returns the raw string unchanged. Otherwise the output is the date-only
        // event format, or "" if parsing fails.
        if (context == null) return dateTime;

        try {
            Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(dateTime);
            return formatEventDate(context, date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getDatePatternShort() {
        DataRow eventRow = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());

        String datetimeFormat = eventRow.get("datetimeformat");

        // Applies the same rule as getEventDatePattern, without the time part.
        if (datetimeFormat == null || datetimeFormat.equals("dd-MM-YY HH:ii")) {
            return "dd-MM-yyyy";
        } else {
            return "MM-dd-yyyy";
        }
    }

    public static String currentTimestamp() {
        // Gives whole seconds since the epoch, narrowed to int before becoming text; for example,
        // 1700000000123 ms gives "1700000000".
        return String.valueOf((int) (System.currentTimeMillis() / 1000));
    }

    public static boolean isTwentyFourHourFormat(String eventId) {
        DataRow row = AppDatabase.getRowWhere("events", "id", eventId);
        // A missing format reads as "", which does not end in " a", so it counts as 24-hour.
        String time = row.getOrDefault("datetimeformat", "");
        return !time.endsWith(" a");
    }

    // Old (custom) style
    @Deprecated
    public static String formatDateTimeValue(Context context, String dateTime) {
        // Parses the stored "yyyy-MM-dd HH:mm:ss" layout and shows it in the date-only event
        // format.
        return formatStoredDateTime(context, dateTime, "yyyy-MM-dd HH:mm:ss");
    }

    // Old (custom) style
    @Deprecated
    public static String formatDateTimeLocalized(Context context, Date date) {
        String eventId = EventManager.getInstance().getEventId();

        String lang = AppSettingsUtils.getLanguage(context, eventId);

        // Caches the same way as formatEventDateLocale, under a "todatetime" key, but keeps the
        // full pattern; for example, "dd-MM-YY HH:ii" becomes "dd-MMM-yyyy HH:mm".
        if (!formatCache.containsKey(eventId + "todatetime" + lang)) {
            DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);
            if (!eventRow.hasKey("datetimeformat"))
                eventRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);

            String dateFormat = eventRow.getOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss");
            dateFormat = dateFormat.replace("YY", "yyyy").replace("i", "m").replace("MMM", "tempformat").replace("MM", "MMM").replace("FF", "MMMM").replace("tempformat", "MMM");
            Locale locale;
            if (lang.contains("_"))
                locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
            else if (lang.contains("-"))
                locale = new Locale(lang.split("-")[0], lang.split("-")[1]);
            else
                locale = new Locale(lang);
            formatCache.put(eventId + "todatetime" + lang, new SimpleDateFormat(dateFormat, locale));
        }
        return formatCache.get(eventId + "todatetime" + lang).format(date);
    }

    // Old (custom) style
    @Deprecated
    public static String formatParsedEventDate(Context context, String dateTime, String parsePattern) {
        try {
            Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(dateTime);
            // The parsed value is shown as time only, in the current event's language.
            return formatEventTime(context, date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Old (custom) style
    @Deprecated
    public static String formatParsedEventTime(Context context, String dateTime, String parsePattern, String lang) {

        try {
            Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(dateTime);
            // Uses the caller's language instead of the event's language setting.
            return formatEventTimeLocale(context, date, lang);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String createDateHeader(Context context, String date, String parsePattern) {
        try {
            // A parse failure returns the input text as the header instead of "".
            return formatEventDate(context, new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
