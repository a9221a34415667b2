/*
 * Gives each Robolectric test of the app its setup and teardown. Before each test it starts
 * WeatherServer on the port from the app's server URL, empties the shared icon cache and grants
 * location permission. After each test it stops the server and puts the settings back to their
 * defaults. Between the two, save and setDevicePosition prepare what the app reads when it
 * launches, and runUntil does the host's work until a condition holds.
 */
package com.dallavan.weatherapp;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.stubs.WeatherServer;
import com.dallavan.weatherapp.utils.AppCache;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in weather server on the address the app's setting names,
 * saved places, the device position, and the host's part of running the started WeatherService.
 */
public abstract class AppTestSupport {
    /**
     * Shared static instances, so any change made through their setters would carry into later
     * tests.
     */
    protected static final ItemWeatherLocation HANOI = new ItemWeatherLocation("Hanoi", 21.0285, 105.8542);
    protected static final ItemWeatherLocation LONDON = new ItemWeatherLocation("London", 51.5074, -0.1278);
    protected Application app;
    private WeatherServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WeatherServer.start(new File("stubs/data"), Uri.parse(app.getString(R.string.weather_server_url)).getPort());
        // iconUrls is static and lives as long as the JVM, so entries from an earlier test are
        // cleared before each one.
        AppCache.iconUrls.clear();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void stopServer() {
        // The null check covers a @Before that failed before the server was started.
        if (server != null) server.stop();
        server = null;
        // settings is a static singleton, so values a test changes would otherwise carry into
        // later tests; these match the field defaults.
        WeatherUtils.settings.useCelsius = true;
        WeatherUtils.settings.useImperial = false;
        WeatherUtils.settings.use24Hour = false;
    }

    protected static void save(ItemWeatherLocation... locations) {
        WeatherUtils.saveLocations(Arrays.asList(locations));
    }

    protected void setDevicePosition(double latitude, double longitude) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    /**
     * Does the host's part until done holds: runs each WeatherService started, and the main
     * looper's work.
     */
    protected void runUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds with 20 ms pauses, about ten seconds, after which the test fails.
        for (int i = 0; i < 500; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Each queued intent gets a new service instance whose start command runs on this
                // thread, with flags 0 and start id 1.
                Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
            }
            shadowOf(app.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("not done in time");
    }
}
