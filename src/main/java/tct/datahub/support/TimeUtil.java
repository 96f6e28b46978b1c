package tct.datahub.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Days are "yyyy-MM-dd" and times of day "HH:mm:ss", both in the device's time zone, so that
 * strings of one kind compare in time order.
 */
public class TimeUtil {

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String getToday() {
        return getDate();
    }

    public static String getYesterday() {
        return format("yyyy-MM-dd", System.currentTimeMillis() - 86400000L);
    }

    public static String getTime() {
        return format("HH:mm:ss", System.currentTimeMillis());
    }

    public static String getCurrentTime() {
        return getTime();
    }

    /**
     * 1 when a is later than b, -1 when earlier, 0 when equal.
     */
    public static int compareTime(String a, String b) {
        return Integer.signum(a.compareTo(b));
    }

    /**
     * The mean time of day of the given upload times.
     */
    public static String computeExpectTime(List<String> uploadTimes) {
        long sum = 0;
        for (String time : uploadTimes) {
            String[] parts = time.split(":");
            sum += Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
        }
        long mean = sum / uploadTimes.size();
        return String.format(Locale.US, "%02d:%02d:%02d", mean / 3600, mean / 60 % 60, mean % 60);
    }

    /**
     * Milliseconds at the start of the day; 0 when the day cannot be read.
     */
    public static long dateToMillis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
