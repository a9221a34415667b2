/*
 * Runs the whole app headless and writes screenshots of the main screen and the lock screen. The
 * chosen place becomes tab 0 and also the device's GPS position, and the first other place file by
 * name becomes tab 1. After each screen is launched, runUntilShown plays the host until that
 * screen's forecast circle has a temperature, and write then renders the window to a PNG. The
 * server is stopped in finally, even when a step throws.
 */
package com.dallavan.weatherapp;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.stubs.WeatherServer;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, under Robolectric: the stand-in weather server on a data
 * folder, the device at one place of it and a second place saved, then MainActivity from the
 * launcher and the lock screen by intent, each written to a PNG in target/. Run by the README's
 * start command (the Maven profile "start"), with -Dstart.data and -Dstart.place to change them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    /**
     * Robolectric's application for this run; it is the context for resources, shadows and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // A relative path resolves against the JVM's working directory.
        File data = new File(System.getProperty("start.data", "stubs/data"));
        String place = System.getProperty("start.place", "hanoi");
        // The port comes from the app's own server URL string, so the app's requests reach this
        // server; only the port of that URL is used here.
        WeatherServer server = WeatherServer.start(data, Uri.parse(app.getString(R.string.weather_server_url)).getPort());
        try {
            // The place name picks the file, e.g. "hanoi" reads hanoi.txt; a missing file makes
            // readAllLines throw and ends the run.
            ItemWeatherLocation device = readPlace(new File(data, place + ".txt"));
            ItemWeatherLocation second = null;
            File[] files = data.listFiles();
            // listFiles gives no fixed order, so sorting by name makes the second place the same
            // on every run.
            Arrays.sort(files);
            for (File file : files) {
                // Takes the first other .txt file by name and skips files with any other
                // extension.
                if (second == null && file.getName().endsWith(".txt") && !file.getName().equals(place + ".txt")) second = readPlace(file);
            }
            // The device's place is saved first so it becomes tab 0; with no other place file,
            // only one location is saved.
            WeatherUtils.saveLocations(second == null ? Arrays.asList(device) : Arrays.asList(device, second));
            shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(device.getLatitude());
            position.setLongitude(device.getLongitude());
            // Gives GPS a last known position at the chosen place, so a lookup of the device
            // position finds the same place that was saved.
            shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start and resume, so its window exists
            // before the forecasts are awaited.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            View circle = runUntilShown(main.getWindow().getDecorView());
            write(main.getWindow().getDecorView(), "target/main-screen.png");
            List<ItemWeatherLocation> saved = WeatherUtils.getLocations();
            // The saved list is read again after loading, so the printed name is whatever the app
            // stored for tab 0.
            System.out.println("Main screen: " + saved.get(0).getName() + " " + ReflectionHelpers.getField(circle, "centerText") + " -> target/main-screen.png");

            Robolectric.buildActivity(WLockScreenActivity1.class, new Intent(app, WLockScreenActivity1.class)).setup();
            // The lock screen's content is looked for among the views added to the WindowManager
            // rather than in the activity's window; the view holding swipe_btn is taken, the last
            // one if several match.
            List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Application.WINDOW_SERVICE))).getViews();
            View overlay = null;
            for (View window : windows) {
                if (window.findViewById(R.id.swipe_btn) != null) overlay = window;
            }
            circle = runUntilShown(overlay);
            write(overlay, "target/lock-screen.png");
            System.out.println("Lock screen: " + ((TextView) overlay.findViewById(R.id.tv_name_location)).getText() + " " + ReflectionHelpers.getField(circle, "centerText") + " -> target/lock-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Reads key=value lines: name=, lat= and lon= set the fields, a later line overrides an
     * earlier one, and other lines are ignored. "lat=21.0285" gives 21.0285; a missing coordinate
     * stays 0, and a malformed number throws NumberFormatException.
     */
    private static ItemWeatherLocation readPlace(File file) throws Exception {
        String name = null;
        double latitude = 0, longitude = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.startsWith("name=")) name = line.substring(5);
            if (line.startsWith("lat=")) latitude = Double.parseDouble(line.substring(4));
            if (line.startsWith("lon=")) longitude = Double.parseDouble(line.substring(4));
        }
        return new ItemWeatherLocation(name, latitude, longitude);
    }

    /**
     * Does the host's part, running each WeatherService started and the main looper, until the
     * window's forecast circle has its temperature.
     */
    private View runUntilShown(View window) throws Exception {
        // At most 500 rounds with 20 ms pauses, about ten seconds plus the work itself, before
        // giving up.
        for (int i = 0; i < 500; i++) {
            Intent intent;
            // Robolectric only records started services, so each one is built and run here with
            // start id 1. The inner loop drains every queued intent, including any started while
            // the looper ran in the previous round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
            }
            shadowOf(app.getMainLooper()).idle();
            View circle = window.findViewById(R.id.circle_weatherview);
            // centerText is a private field read by reflection; a non-null value shows that the
            // temperature has been set.
            if (circle != null && ReflectionHelpers.getField(circle, "centerText") != null) {
                // A short pause and one more idle let work posted after the temperature arrived
                // finish before the screenshot.
                Thread.sleep(200);
                shadowOf(app.getMainLooper()).idle();
                return circle;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the weather did not load");
    }

    /**
     * Lays out and draws the window twice, as the host's frames do: the charts lay out in their
     * first draw and the icon rows follow them.
     */
    private void write(View window, String path) throws Exception {
        // The bitmap takes the window's current size, so the window must already be laid out;
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 2; frame++) {
            // EXACTLY specs keep the current size while forcing a fresh measure and layout pass on
            // each frame.
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            window.layout(0, 0, window.getWidth(), window.getHeight());
            window.draw(new Canvas(bitmap));
            // Idling after each draw runs what that draw posted, so the second frame sees it.
            shadowOf(app.getMainLooper()).idle();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
