/*
 * Checks WeatherUtils helpers: parsing temperatures, saving and reading back the location list,
 * mapping icon URLs to a background, and converting time text between 24- and 12-hour forms.
 */
package com.dallavan.weatherapp.utils;

import android.view.View;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    @Test
    public void temperaturesAreWholeDegreesAndMissingOnesMinus999() {
        // Surrounding spaces are trimmed, 18.6 gives 19, and null or non-numeric text gives -999.
        assertEquals(18, WeatherUtils.parseTemperature("18"));
        assertEquals(-2, WeatherUtils.parseTemperature(" -2 "));
        assertEquals(19, WeatherUtils.parseTemperature("18.6"));
        assertEquals(-999, WeatherUtils.parseTemperature(null));
        assertEquals(-999, WeatherUtils.parseTemperature("--"));
    }

    @Test
    public void savedLocationsKeepTheirOrderAndWhatWasSavedForThem() {
        // Starts from an empty list, so everything read back comes from the save below.
        assertTrue(WeatherUtils.getLocations().isEmpty());
        ItemWeatherLocation second = new ItemWeatherLocation("London", 51.5, -0.1);
        second.setTemperature("7");
        second.setLocalTime("6:00 AM");
        second.setIconUrl("/icons/rain.gif");
        // The first location has a null name, which must still be null when read back.
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation(null, 21, 105.8), second));
        List<ItemWeatherLocation> list = WeatherUtils.getLocations();
        assertNull(list.get(0).getName());
        assertEquals(105.8, list.get(0).getLongitude(), 0);
        assertEquals("London", list.get(1).getName());
        assertEquals("7", list.get(1).getTemperature());
        assertEquals("6:00 AM", list.get(1).getLocalTime());
        assertEquals("/icons/rain.gif", list.get(1).getIconUrl());
    }

    @Test
    public void iconUrlsGiveTheirBackgroundAndUnknownOnesClearIt() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertEquals("clear", WeatherUtils.getIconName("/icons/clear.gif"));
        // rain maps to a background mode that sets a drawable; a null URL maps to -1, and applying
        // -1 clears the view's background.
        WeatherUtils.applyBackground(view, WeatherUtils.getBackgroundMode(WeatherUtils.getIconName("/icons/rain.gif")));
        assertNotNull(view.getBackground());
        assertEquals(-1, WeatherUtils.getBackgroundMode(WeatherUtils.getIconName(null)));
        WeatherUtils.applyBackground(view, -1);
        assertNull(view.getBackground());
    }

    @Test
    public void convertsBetween24And12HourText() {
        // 18:05 becomes 6:05 PM and 0:30 becomes 12:30 AM; normalizeTime reverses both without a
        // leading zero on the hour, and text that is not a time passes through both methods
        // unchanged.
        assertEquals("6:05 PM", WeatherUtils.to12Hour("18:05"));
        assertEquals("12:30 AM", WeatherUtils.to12Hour("0:30"));
        assertEquals("0:30", WeatherUtils.normalizeTime("12:30 AM"));
        assertEquals("18:05", WeatherUtils.normalizeTime("6:05 PM"));
        assertEquals("now", WeatherUtils.normalizeTime("now"));
        assertEquals("now", WeatherUtils.to12Hour("now"));
    }
}
