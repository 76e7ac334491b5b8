/*
 * Captures a zone's UTC offset at the moment offsetFor is called and formats it with a sign, hours
 * and minutes.
 */
package zone;

import java.util.Locale;

// The offset of a zone from UTC now, written as +hh:mm.
public final class ZoneOffsets {
    private final int offsetMillis;

    private ZoneOffsets(int offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public static ZoneOffsets offsetFor(Zone zone) {
        return new ZoneOffsets(zone.getTimeZone().getOffset(System.currentTimeMillis()));
    }

    public String format() {
        // For example, -16200000 ms is 270 minutes, which gives -04:30.
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
