/*
 * Feeds the hourly icon row: each HourlyForecast gives its icon URL and its time text, which
 * becomes the label under the chart.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;

import com.dallavan.weatherapp.models.HourlyForecast;

import java.util.List;

public class HourlyIconAdapter extends ChartIconAdapter<HourlyForecast> {

    public HourlyIconAdapter(Context context, List<HourlyForecast> items) {
        super(context, items);
    }

    @Override
    protected String getIconUrl(HourlyForecast item) {
        return item.iconUrl;
    }

    @Override
    protected String getLabel(HourlyForecast item) {
        return item.time;
    }
}
