/*
 * Feeds the forecast pages: bindMoreButton shows the More label and wires its click, and the two
 * mappers turn the weather service's string maps into HourlyForecast and DailyForecast items. Each
 * mapper walks its input in order, so the output has the same size and order, and an empty list
 * gives an empty list. Hour labels go through toHourText, so they follow
 * WeatherUtils.settings.use24Hour as it stands when the list is mapped.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.DailyForecast;
import com.dallavan.weatherapp.models.HourlyForecast;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns the weather service's maps into what the forecast pages show.
 */
public class ForecastMapper {

    public static void bindMoreButton(Context context, TextView moreText, View.OnClickListener listener) {
        moreText.setText(context.getString(R.string.more));
        moreText.setVisibility(View.VISIBLE);
        moreText.setOnClickListener(listener);
    }

    /**
     * The hour of an entry in the time format the settings pick.
     */
    public static String toHourText(HashMap<String, String> map) {
        // With hour "13" and min "00" the text is "13:00", which to12Hour turns into "1:00 PM". A
        // missing key joins as the text "null", and to12Hour returns text it cannot parse
        // unchanged.
        String time = map.get("hour") + ":" + map.get("min");
        return WeatherUtils.settings.use24Hour ? time : WeatherUtils.to12Hour(time);
    }

    /**
     * Only the time label and icon URL are taken from each map; any other keys are ignored.
     */
    public static List<HourlyForecast> toHourlyForecasts(List<HashMap<String, String>> list) {
        List<HourlyForecast> forecasts = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            HourlyForecast forecast = new HourlyForecast();
            forecast.time = toHourText(map);
            forecast.iconUrl = map.get("icon_url");
            forecasts.add(forecast);
        }
        return forecasts;
    }

    public static List<DailyForecast> toDailyForecasts(List<HashMap<String, String>> list) {
        List<DailyForecast> forecasts = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            DailyForecast forecast = new DailyForecast();
            forecast.weekday = map.get("weekday_short");
            forecast.iconUrl = map.get("icon_url");
            forecasts.add(forecast);
        }
        return forecasts;
    }
}
