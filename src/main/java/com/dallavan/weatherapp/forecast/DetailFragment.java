/*
 * Builds a RecyclerView that shows the hourly or the daily list handed in by the setters, chosen
 * by the EXTRA_WEATHERLY_ID argument. The background comes from the icon name of
 * EXTRA_WEATHER_ICON_URL. The setters must run before onCreateView, because the adapter keeps the
 * list chosen at that moment. Both lists start empty, so a fragment shown without data lists
 * nothing. Each row is bound from one key-value map.
 */
package com.dallavan.weatherapp.forecast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.utils.ForecastMapper;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every entry of the hourly (EXTRA_WEATHERLY_ID 1993) or daily (1994) forecast, one row each,
 * over the background of the page it came from.
 */
public class DetailFragment extends BaseFragment {
    /**
     * Held as given, not copied.
     */
    private List<HashMap<String, String>> hourlyData = new ArrayList<>();
    private List<HashMap<String, String>> dailyData = new ArrayList<>();

    public void setHourlyData(List<HashMap<String, String>> list) {
        hourlyData = list;
    }

    public void setDailyData(List<HashMap<String, String>> list) {
        dailyData = list;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_detail, container, false);
        WeatherUtils.applyBackground(list, WeatherUtils.getBackgroundMode(WeatherUtils.getIconName(getArguments().getString("EXTRA_WEATHER_ICON_URL"))));
        // Any id other than 1993 picks the daily list, so an absent id, which getInt reads as 0,
        // shows days.
        final boolean hourly = getArguments().getInt("EXTRA_WEATHERLY_ID") == 1993;
        // Kept in a final local, so the adapter goes on reading this list even if a setter later
        // swaps the field.
        final List<HashMap<String, String>> entries = hourly ? hourlyData : dailyData;
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; each
                // bind finds the row's views again.
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_detail, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                HashMap<String, String> map = entries.get(position);
                // Read on every bind, so rows bound after a settings change use the new unit.
                boolean celsius = WeatherUtils.settings.useCelsius;
                String label = hourly ? ForecastMapper.toHourText(map) : map.get("weekday_short");
                // Hourly rows show one temperature; daily rows show the high, then the low, for
                // example "18° / 9°", with "--" on either side that is missing.
                String value = hourly ? degrees(map.get(celsius ? "temp_metric" : "temp_english"))
                        : degrees(map.get(celsius ? "high_celsius" : "high_fahrenheit")) + " / " + degrees(map.get(celsius ? "low_celsius" : "low_fahrenheit"));
                ((TextView) holder.itemView.findViewById(R.id.tv_detail_label)).setText(label);
                ((TextView) holder.itemView.findViewById(R.id.tv_detail_value)).setText(value);
                ((ImageView) holder.itemView.findViewById(R.id.iv_detail_icon)).setImageResource(WeatherUtils.getIconRes(context, map.get("icon_url")));
            }

            @Override
            public int getItemCount() {
                return entries.size();
            }
        });
        return list;
    }

    /**
     * A missing temperature shows as "--".
     */
    private static String degrees(String text) {
        // Any other value, zero and negatives included, gets a degree sign; for example, -3 gives
        // "-3°".
        int value = WeatherUtils.parseTemperature(text);
        return value == -999 ? "--" : value + "°";
    }
}
