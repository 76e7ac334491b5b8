/*
 * Formats and converts times into UTC and resolves an event's time zone from the events table,
 * using "UTC" when the event has no timezone value. It also compares the event's current GMT
 * offset with the device's. getZoneAbbreviation returns the event zone's name key only when those
 * offsets differ, and "" otherwise.
 */
package com.melvovio.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

import app.database.AppDatabase;
import zone.Zone;
import zone.ZoneOffsets;

public class DateUtils3 {

    public static String formatUtc(Date time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    public static String convertToUtc(String time, String format) {
        String result = "";
        // The string is parsed in the device's default zone and then formatted in UTC. With format
        // "HH:mm" on a device at UTC+2, "14:00" becomes "12:00". A parse failure returns "".
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        try {
            Date date = sdf.parse(time);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getGmtOffset(Zone dateTimeZone) {
        return "GMT"+ ZoneOffsets.offsetFor(dateTimeZone).format();
    }

    public static Zone getDefaultZone() {
        return Zone.systemDefault();
    }

    public static Zone getEventZone(String event) {
        return Zone.of(AppDatabase.getEventFromId("events", "id", event)
                .getHtmlOrDefault("timezone", "UTC"));
    }

    public static boolean isSameTimeZone(String eventId) {
        Zone eventZone = getEventZone(eventId);

        Zone defaultZone = getDefaultZone();

        // Offsets are compared as formatted "GMT..." strings, so two different zones that
        // currently share an offset count as the same.
        return eventZone != null && defaultZone!= null
                && getGmtOffset(eventZone).equals(getGmtOffset(defaultZone));
    }

    private static String getZoneName(String eventId) {
        String result = "";

        if (StringUtil.isBlankOrNull(eventId)) {
            return result;
        }

        try {
            // The zone's text form is passed to java.util.TimeZone, which gives GMT for an ID it
            // does not know, and then to Joda.
            DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(getEventZone(eventId)
                    .toString()));
            long ts = DateTimeUtils.currentTimeMillis();

            // The name key depends on the current instant, so a zone with daylight saving can
            // return different keys across the year.
            result = zone.getNameKey(ts);

            if (result == null) {
                result = "";
            }
        } catch (Exception e) {
            result = "";
            e.printStackTrace();
        }

        return result;
    }

    public static String getZoneAbbreviation(String eventId) {

        if (StringUtil.isBlankOrNull(eventId)) {
            return "";
        }

        return ! isSameTimeZone(eventId) ? getZoneName(eventId)  : "";

    }
}
