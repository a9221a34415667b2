package com.dallavan.weatherapp.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.WeatherUtils;

import java.util.List;

/**
 * Starts WeatherService for a tab. Tab 0 follows the device position: it is resolved once, saved
 * as the first saved location, and resolved again after reset().
 */
public class WeatherLoader {
    private final Context context;
    private ItemWeatherLocation currentLocation = null;

    public WeatherLoader(Context context) {
        this.context = context;
    }

    public void load(ItemWeatherLocation location, int tabIndex) {
        if (location == null && tabIndex == 0) {
            loadCurrentLocation(tabIndex);
        } else {
            startWeatherService(location, tabIndex);
        }
    }

    /**
     * Without a known device position the first saved location is loaded; with none either, the
     * load fails and ends as any failed load does.
     */
    public void loadCurrentLocation(int tabIndex) {
        List<ItemWeatherLocation> list = WeatherUtils.getLocations();
        if (currentLocation == null) {
            Location position = getLastKnownPosition();
            if (position != null) {
                currentLocation = new ItemWeatherLocation(null, position.getLatitude(), position.getLongitude());
                if (list.isEmpty()) list.add(currentLocation);
                else list.set(0, currentLocation);
                WeatherUtils.saveLocations(list);
            }
        }
        startWeatherService(currentLocation != null ? currentLocation : list.isEmpty() ? null : list.get(0), tabIndex);
    }

    private void startWeatherService(ItemWeatherLocation location, int tabIndex) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.putExtra("tab_index", tabIndex);
        intent.putExtra("ItemWeatherLocation", location);
        context.startService(intent);
    }

    public void reset() {
        currentLocation = null;
    }

    private Location getLastKnownPosition() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location position = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return position != null ? position : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
