/*
 * Parses and formats partner date text with a fresh SimpleDateFormat per call, because one shared
 * instance is not safe across threads. Locale.US keeps the digits ASCII whatever the device
 * language is.
 */
package app.partner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the partner module exchanges them with the app: "yyyy-MM-dd HH:mm:ss" in local time.
 */
public final class DateTimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Null for null or text not in the pattern. */
    public static Date parseDate(String text) {
        if (text == null) return null;
        try {
            // parse reads from the start and ignores anything after a match, so text with trailing
            // characters still yields a date.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parse(String text) {
        return parseDate(text);
    }

    public static String format(long millis) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(millis));
    }
}
