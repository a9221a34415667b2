package com.dallavan.weatherapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * "HH:mm" on the device clock.
     */
    public static String getCurrentTime() {
        return format("HH:mm", TimeZone.getDefault());
    }

    /**
     * The device's date, e.g. "Wednesday, 16 December".
     */
    public static String getCurrentDate() {
        return format("EEEE, d MMMM", TimeZone.getDefault());
    }

    /**
     * {zone label, "HH:mm"} in the zone tzLong names, e.g. {"ICT", "18:05"} for
     * "Asia/Ho_Chi_Minh". A missing zone is the device's.
     */
    public static String[] getLocalTime(String tzLong) {
        TimeZone zone = toTimeZone(tzLong);
        return new String[]{zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US), format("HH:mm", zone)};
    }

    /**
     * {date, "HH:mm"} in the zone tzLong names, e.g. {"Wed, 16 Dec", "18:05"}.
     */
    public static String[] getDateTimeForTimeZone(String tzLong) {
        TimeZone zone = toTimeZone(tzLong);
        return new String[]{format("EEE, d MMM", zone), format("HH:mm", zone)};
    }

    private static TimeZone toTimeZone(String tzLong) {
        return tzLong == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tzLong);
    }

    private static String format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date());
    }
}
