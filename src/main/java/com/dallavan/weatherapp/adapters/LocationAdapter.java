/*
 * Binds each saved location to a WeatherViewHolder row, reading from the list it was given.
 * MainActivity shares that list and refills it in place, then notifies this adapter.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dallavan.weatherapp.adapter.holder.WeatherViewHolder;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.util.List;

/**
 * The saved-locations list: name, and the temperature, local time and icon that each forecast
 * page saved.
 */
public class LocationAdapter extends RecyclerView.Adapter<WeatherViewHolder> {
    private final Context context;
    /**
     * Not copied, so rows show whatever the shared list holds at bind time.
     */
    private final List<ItemWeatherLocation> locations;

    public LocationAdapter(Context context, List<ItemWeatherLocation> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WeatherViewHolder(LayoutInflater.from(context).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(WeatherViewHolder holder, int position) {
        ItemWeatherLocation location = locations.get(position);
        holder.name.setText(location.getName());
        // A place whose temperature has not been saved yet shows an empty field rather than a bare
        // degree sign; for example, "21" shows as "21°".
        holder.temperature.setText(location.getTemperature() == null ? "" : location.getTemperature() + "°");
        holder.localTime.setText(location.getLocalTime());
        // The icon URL is null until a page saves one, and it is passed straight to
        // WeatherUtils.getIconRes either way.
        holder.icon.setImageResource(WeatherUtils.getIconRes(context, location.getIconUrl()));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }
}
