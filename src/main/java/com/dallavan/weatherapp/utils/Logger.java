package com.dallavan.weatherapp.utils;

import android.util.Log;

/**
 * Debug logging: the values given are joined with spaces into one line under the app's tag.
 */
public class Logger {
    private static final String TAG = "WeatherApp";

    public static void log(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(value);
        }
        Log.d(TAG, builder.toString());
    }
}
