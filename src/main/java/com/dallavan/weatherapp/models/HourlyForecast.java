package com.dallavan.weatherapp.models;

/**
 * One column of the hourly icon row: its hour, in the time format the settings pick, and icon.
 */
public class HourlyForecast {
    public String time;
    public String iconUrl;
}
