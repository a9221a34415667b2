package com.dallavan.weatherapp.utils;

import java.util.Locale;

public class WeatherUtils {

    /**
     * "18:05" becomes "6:05 PM" and "0:30" becomes "12:30 AM". Text that is not "H:MM" is returned
     * as it is.
     */
    public static String to12Hour(String time24) {
        int[] hourMinute = parseHourMinute(time24);
        if (hourMinute == null) {
            return time24;
        }
        int hour = hourMinute[0] % 12 == 0 ? 12 : hourMinute[0] % 12;
        return String.format(Locale.US, "%d:%02d %s", hour, hourMinute[1], hourMinute[0] < 12 ? "AM" : "PM");
    }

    /**
     * Turns the 12-hour form of to12Hour ("6:05 PM") and the 24-hour form ("18:05") into 24-hour
     * "H:MM" text. Text that is neither is returned as it is.
     */
    public static String normalizeTime(String time) {
        if (time == null) {
            return null;
        }
        String text = time.trim().toUpperCase(Locale.US);
        boolean pm = text.endsWith("PM");
        boolean am = text.endsWith("AM");
        if (pm || am) {
            text = text.substring(0, text.length() - 2).trim();
        }
        int[] hourMinute = parseHourMinute(text);
        if (hourMinute == null) {
            return time;
        }
        int hour = hourMinute[0];
        if (am || pm) {
            hour = hour % 12 + (pm ? 12 : 0);
        }
        return String.format(Locale.US, "%d:%02d", hour, hourMinute[1]);
    }

    /**
     * {hour, minute} of "H:MM" text, or null when it is not that.
     */
    private static int[] parseHourMinute(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
