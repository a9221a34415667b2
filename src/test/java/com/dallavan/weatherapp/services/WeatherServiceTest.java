/*
 * Robolectric tests for the weather loading path: WeatherLoader.load starts work that reports to
 * the listener registered with ServiceTracker under a tag. Each callback is logged as a string in
 * calls, and load() waits until "finished" appears there. The cases are a successful load for a
 * saved location with no name, a failed lookup, a load with the server stopped, and a load after
 * the listener is unregistered.
 */
package com.dallavan.weatherapp.services;

import com.dallavan.weatherapp.AppTestSupport;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest extends AppTestSupport {
    /**
     * Callback log in arrival order; each entry keeps one field of the data received.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each callback records one field, e.g. "sun 7:59" from sunrise_hour and sunrise_minute.
     * onDailyForecastReady reads the third day, so it needs at least three days.
     */
    private final WeatherService.WeatherServiceListener listener = new WeatherService.WeatherServiceListener() {
        @Override
        public void onCurrentConditionReady(HashMap<String, String> hashMap, int serverId) {
            calls.add("current " + hashMap.get("temp_c"));
        }

        @Override
        public void onHighLowReady(HashMap<String, String> hashMap, int serverId) {
            calls.add("highlow " + hashMap.get("tz_long"));
        }

        @Override
        public void onHourlyForecastReady(List<HashMap<String, String>> list, int serverId) {
            calls.add("hours " + list.size());
        }

        @Override
        public void onDailyForecastReady(List<HashMap<String, String>> list, int serverId) {
            calls.add("days " + list.size() + " " + list.get(2).get("low_celsius"));
        }

        @Override
        public void onSunTimesReady(HashMap<String, String> hashMap, int serverId) {
            calls.add("sun " + hashMap.get("sunrise_hour") + ":" + hashMap.get("sunrise_minute"));
        }

        @Override
        public void onWeatherLoadFinished(int serverId) {
            calls.add("finished");
        }

        @Override
        public void onLocationChanged(ItemWeatherLocation location) {
            calls.add("location " + location.getName());
        }
    };

    private void load(ItemWeatherLocation location, int tabIndex) throws Exception {
        // Returns only after onWeatherLoadFinished has added "finished" to calls.
        new WeatherLoader(app).load(location, tabIndex);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains("finished");
            }
        });
    }

    @Test
    public void answersTheTabsListenerWithTheNearestPlaceAndSavesItsName() throws Exception {
        // The second saved location has no name and sits at 51.4, -0.2; loading it must name it
        // London and save that name back into the stored list.
        save(new ItemWeatherLocation(null, 0, 0), new ItemWeatherLocation(null, 51.4, -0.2));
        // The tag's suffix matches the tab index 1 passed to load below.
        ServiceTracker.getInstance().register(listener, "WeatherFragment_1");
        load(WeatherUtils.getLocations().get(1), 1);
        // containsAll ignores order, so only "finished" is pinned to the end; "days 7 null" means
        // the third day had no low_celsius value.
        assertTrue(calls.containsAll(Arrays.asList("current 7", "highlow Europe/London", "sun 7:59", "hours 12", "days 7 null", "location London")));
        assertEquals("finished", calls.get(calls.size() - 1));
        assertEquals("London", WeatherUtils.getLocations().get(1).getName());
    }

    @Test
    public void aFailedLoadOnlyEndsAndAGoneListenerIsSkipped() throws Exception {
        ServiceTracker.getInstance().register(listener, "WeatherFragment_2");
        // A named location at 0, 0: the only expected callback is "finished", with no data
        // callbacks.
        load(new ItemWeatherLocation("Nowhere", 0, 0), 2);
        assertEquals(Arrays.asList("finished"), calls);

        calls.clear();
        // With the server stopped, loading HANOI must also produce "finished" alone.
        stopServer();
        load(HANOI, 2);
        assertEquals(Arrays.asList("finished"), calls);

        calls.clear();
        // With no listener registered, the test runs the service itself from the intent the loader
        // started and waits until it stops itself; no callback may be recorded.
        ServiceTracker.getInstance().unregister("WeatherFragment_2");
        new WeatherLoader(app).load(HANOI, 2);
        final WeatherService service = Robolectric.buildService(WeatherService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        assertTrue(calls.isEmpty());
    }
}
