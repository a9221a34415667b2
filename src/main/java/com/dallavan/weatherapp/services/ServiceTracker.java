package com.dallavan.weatherapp.services;

import java.util.HashMap;

/**
 * The screens waiting for weather, by key: WeatherService answers the listener registered under
 * the key of the load it runs.
 */
public class ServiceTracker {
    private static final ServiceTracker instance = new ServiceTracker();
    private final HashMap<String, WeatherService.WeatherServiceListener> listeners = new HashMap<>();

    public static ServiceTracker getInstance() {
        return instance;
    }

    public synchronized void register(WeatherService.WeatherServiceListener listener, String key) {
        listeners.put(key, listener);
    }

    public synchronized void unregister(String key) {
        listeners.remove(key);
    }

    /**
     * Null once the listener has unregistered.
     */
    public synchronized WeatherService.WeatherServiceListener getListener(String key) {
        return listeners.get(key);
    }
}
