package com.dallavan.weatherapp;

import com.weather.forecast.weathercheck.R;

/**
 * The attribute sets of the custom views, declared in res/values/attrs.xml. Each view reads its
 * values by index, in the order the declarations list them.
 */
public class AppStyleables {
    public static class Styleable {
        public static final int[] HourlyChartStyle = R.styleable.HourlyChartStyle;
        public static final int[] DailyChartStyle = R.styleable.DailyChartStyle;
        public static final int[] CircleWeatherViewStyle = R.styleable.CircleWeatherViewStyle;
    }
}
