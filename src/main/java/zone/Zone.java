package zone;

import java.util.TimeZone;

// A time zone by its id, as DateUtils3 reads events' "timezone" values.
public final class Zone {
    private final TimeZone timeZone;

    private Zone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static Zone systemDefault() {
        return new Zone(TimeZone.getDefault());
    }

    public static Zone of(String id) {
        return new Zone(TimeZone.getTimeZone(id));
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        return timeZone.getID();
    }
}
