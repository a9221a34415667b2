/*
 * Each start reads the tab index and location from the intent, picks the listener key, and runs
 * fetch and deliver on a new thread. fetch makes one GET for the location's coordinates and
 * returns the body as text. deliver splits that text into a place map, named sections and lists of
 * hour and day maps, then hands them to the listener. Whether the load worked or failed, the
 * thread then posts to the main thread to report the end and stop this start by its id. The
 * reply's name is written back to the location and to the saved list on the main thread.
 */
package com.dallavan.weatherapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Loads one location's weather from the weather server, off the main thread, and hands it to the
 * listener registered in ServiceTracker for the screen that asked: "WLockScreenActivity1" for the
 * lock screen's action, "WeatherFragment_" + tab index otherwise.
 */
public class WeatherService extends Service {
    /**
     * An intent with this action is answered under the lock screen's key, whatever its tab index.
     */
    public static final String ACTION_WEATHER_LOCK_SCREEN = "com.service.weather.ACTION_WEATHER_LOCK_SCREEN";
    public static final int SERVER_ID = 1;
    /**
     * Bound to the main looper; created in onCreate, which runs before any onStartCommand.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing extra gives tab 0.
        final int tabIndex = intent.getIntExtra("tab_index", 0);
        // May be null; fetch then throws while reading the coordinates, and the load ends as a
        // failed one.
        final ItemWeatherLocation location = intent.getParcelableExtra("ItemWeatherLocation");
        final String key = ACTION_WEATHER_LOCK_SCREEN.equals(intent.getAction())
                ? "WLockScreenActivity1" : "WeatherFragment_" + tabIndex;
        // Read on the main thread and passed to the worker as a plain string.
        final String serverUrl = getString(R.string.weather_server_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception in fetch or deliver skips the rest of delivery, but not the
                    // finish step below.
                    deliver(key, tabIndex, location, fetch(serverUrl, location));
                } catch (Exception e) {
                    // A failed load still ends below, so the screen stops its spinner.
                    Logger.log("WeatherService", "load failed", e);
                }
                // This is posted after deliver's own posts, from the same thread to the same
                // handler. The name update and onLocationChanged therefore run before
                // onWeatherLoadFinished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WeatherServiceListener listener = ServiceTracker.getInstance().getListener(key);
                        if (listener != null) listener.onWeatherLoadFinished(SERVER_ID);
                        // stopSelf(startId) stops the service only if no later start has come in,
                        // so loads for several tabs can run side by side.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // If the process dies, the service is not restarted with these intents.
        return START_NOT_STICKY;
    }

    private static String fetch(String serverUrl, ItemWeatherLocation location) throws IOException {
        // Locale.US keeps a dot as the decimal mark. %f prints six decimals, so latitude 48.2
        // becomes 48.200000. The path is appended straight after serverUrl.
        URL url = new URL(String.format(Locale.US, "%sweather?lat=%f&lon=%f", serverUrl, location.getLatitude(), location.getLongitude()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any status other than 200 fails the load, 204 included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("weather server answered " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are joined again with '\n' so deliver can split on it; a last line with no
            // newline still gets one.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply is "key=value" lines; a "[section]" line starts the next map of that section.
     */
    private void deliver(String key, final int tabIndex, final ItemWeatherLocation location, String reply) {
        HashMap<String, String> place = new HashMap<>();
        HashMap<String, HashMap<String, String>> sections = new HashMap<>();
        List<HashMap<String, String>> hours = new ArrayList<>();
        List<HashMap<String, String>> days = new ArrayList<>();
        // Lines before the first section header go into place.
        HashMap<String, String> current = place;
        for (String line : reply.split("\n")) {
            line = line.trim();
            // For example, "[hour]" gives the section "hour", and each such header starts a new
            // map appended to hours, so the list keeps the reply's order. "[day]" works the same
            // way for days. Any other name replaces an earlier map of that name.
            if (line.startsWith("[") && line.endsWith("]")) {
                String section = line.substring(1, line.length() - 1);
                current = new HashMap<>();
                if (section.equals("hour")) hours.add(current);
                else if (section.equals("day")) days.add(current);
                else sections.put(section, current);
            } else if (line.contains("=")) {
                // The key ends at the first '=', so a value may contain '='; for example, "a=b=c"
                // stores a → "b=c". Lines without '=' are dropped.
                current.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        // Null if the reply has no name line before its first section.
        final String name = place.get("name");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The saved entry at the tab's index is renamed only if that index exists; for
                // example, tab 3 with two saved places changes nothing stored.
                location.setName(name);
                List<ItemWeatherLocation> list = WeatherUtils.getLocations();
                if (list.size() > tabIndex) {
                    list.get(tabIndex).setName(name);
                    WeatherUtils.saveLocations(list);
                }
            }
        });
        WeatherServiceListener listener = ServiceTracker.getInstance().getListener(key);
        // With no listener registered, nothing is handed out, but the finish step still runs.
        if (listener == null) return;
        // A section missing from the reply arrives as a null map; hours and days always arrive as
        // lists, possibly empty.
        listener.onCurrentConditionReady(sections.get("current"), SERVER_ID);
        listener.onHighLowReady(sections.get("highlow"), SERVER_ID);
        listener.onSunTimesReady(sections.get("sun"), SERVER_ID);
        listener.onHourlyForecastReady(hours, SERVER_ID);
        listener.onDailyForecastReady(days, SERVER_ID);
        final WeatherServiceListener locationListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This gets the same object the earlier post renamed, and that post runs first.
                locationListener.onLocationChanged(location);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; returning null refuses binding.
        return null;
    }

    /**
     * The data methods may be called off the main thread and post to it themselves;
     * onWeatherLoadFinished and onLocationChanged are called on the main thread.
     */
    public interface WeatherServiceListener {
        void onCurrentConditionReady(HashMap<String, String> hashMap, int serverId);

        void onHighLowReady(HashMap<String, String> hashMap, int serverId);

        void onHourlyForecastReady(List<HashMap<String, String>> list, int serverId);

        void onDailyForecastReady(List<HashMap<String, String>> list, int serverId);

        void onSunTimesReady(HashMap<String, String> hashMap, int serverId);

        /**
         * Called once per start, after any data calls, whether or not the load worked.
         */
        void onWeatherLoadFinished(int serverId);

        void onLocationChanged(ItemWeatherLocation location);
    }
}
