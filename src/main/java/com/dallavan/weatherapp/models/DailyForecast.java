package com.dallavan.weatherapp.models;

/**
 * One column of the daily icon row: its weekday and icon.
 */
public class DailyForecast {
    public String weekday;
    public String iconUrl;
}
