package com.dallavan.weatherapp;

import android.app.Application;

import com.dallavan.weatherapp.utils.WeatherUtils;

/**
 * Hands the application context to WeatherUtils when the process starts, so the saved locations
 * can be read by any screen, the lock screen included.
 */
public class WeatherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WeatherUtils.init(this);
    }
}
