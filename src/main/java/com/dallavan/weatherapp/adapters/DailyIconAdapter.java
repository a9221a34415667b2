/*
 * Feeds the daily icon row: each DailyForecast gives its icon URL and its weekday, which becomes
 * the label under the chart.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;

import com.dallavan.weatherapp.models.DailyForecast;

import java.util.List;

public class DailyIconAdapter extends ChartIconAdapter<DailyForecast> {

    public DailyIconAdapter(Context context, List<DailyForecast> items) {
        super(context, items);
    }

    @Override
    protected String getIconUrl(DailyForecast item) {
        return item.iconUrl;
    }

    @Override
    protected String getLabel(DailyForecast item) {
        return item.weekday;
    }
}
