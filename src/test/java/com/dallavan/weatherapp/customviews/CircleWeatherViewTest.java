/*
 * Robolectric tests for CircleWeatherView that read its private fields by reflection after an
 * 800x800 draw. They check the sun's angle for 24- and 12-hour time text, the out-of-daytime flag
 * after sunset, the sun icon size taken from the circleIconSize attribute, that the icon survives
 * a detach and reattach, and the measured size under an AT_MOST width.
 */
package com.dallavan.weatherapp.customviews;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.weather.forecast.weathercheck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleWeatherViewTest {
    /**
     * Sets sunrise, sunset and the current time along with fixed display strings and an icon, then
     * measures, lays out and draws, so any state computed in those passes exists before the fields
     * are read.
     */
    private static CircleWeatherView drawn(String rise, String set, String now) {
        CircleWeatherView v = new CircleWeatherView(RuntimeEnvironment.getApplication());
        v.setData(rise, set, now, "25°", "30°", "18°", "Sunny", "Humidity 60%", R.drawable.ic_sunrise);
        int spec = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.layout(0, 0, 800, 800);
        v.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
        return v;
    }

    /**
     * Asserts that the time falls within daylight before returning the angle, so a caller never
     * gets the angle of a night-time reading.
     */
    private static float angle(CircleWeatherView v) {
        assertFalse(ReflectionHelpers.<Boolean>getField(v, "isOutsideDaytime"));
        return ReflectionHelpers.<Float>getField(v, "runAngle");
    }

    @Test
    public void noonIsHalfwayInBoth24And12HourText() {
        // 06:00 to 18:00 spans 12 hours and 12:00 is 6 hours in, which is half the span and gives
        // 90 degrees; the 12-hour text must give the same.
        assertEquals(90f, angle(drawn("06:00", "18:00", "12:00")), 0.01f);
        assertEquals(90f, angle(drawn("6:00 AM", "6:00 PM", "12:00 PM")), 0.01f);
    }

    @Test
    public void afterSunsetIsOutsideDaytime() {
        // 19:30 is after the 18:00 sunset.
        assertTrue(ReflectionHelpers.<Boolean>getField(drawn("06:00", "18:00", "19:30"), "isOutsideDaytime"));
    }

    @Test
    public void sunIconsTakeTheIconSizeAttributeAndComeBackAfterAReattach() {
        CircleWeatherView v = new CircleWeatherView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.circleIconSize, "80px").build());
        // The 80px attribute must produce an 80 px wide sunrise bitmap; after removing the view
        // and adding it back, that bitmap must not be recycled.
        assertEquals(80, ReflectionHelpers.<Bitmap>getField(v, "sunriseBitmap").getWidth());
        FrameLayout window = new FrameLayout(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(window);
        window.addView(v);
        window.removeView(v);
        window.addView(v);
        assertFalse(ReflectionHelpers.<Bitmap>getField(v, "sunriseBitmap").isRecycled());
    }

    @Test
    public void wrapContentTakesTheWidthOnOffer() {
        CircleWeatherView v = new CircleWeatherView(RuntimeEnvironment.getApplication());
        // For an 800 px AT_MOST width and an unspecified height, the view reports a 680 px square,
        // so its height follows its width.
        v.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(680, v.getMeasuredWidth());
        assertEquals(680, v.getMeasuredHeight());
    }
}
