/*
 * Robolectric tests for WLockScreenActivity1, which shows its lock screen in a window added
 * through the WindowManager. Each test starts the activity with start() and finds that window as
 * the one that holds R.id.swipe_btn. Where weather data is needed, loadedOverlay() waits until the
 * circle view has its centre text. The tests check the drawn content and the clock's response to
 * ACTION_TIME_TICK, and that a full swipe, a ringing call or having no saved location finishes the
 * activity and removes the window.
 */
package com.dallavan.weatherapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallavan.weatherapp.AppTestSupport;
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChartItem;
import com.dallavan.weatherapp.utils.TimeUtils;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WLockScreenActivity1Test extends AppTestSupport {
    private WLockScreenActivity1 activity;

    /**
     * Kept as a field so aRecreationLeavesOneOverlay can recreate the same activity through it.
     */
    private ActivityController<WLockScreenActivity1> controller;

    /**
     * setup() runs the activity through its start-up lifecycle before the window is looked up. The
     * result is null when the activity has already removed its window or never added one.
     */
    private View start() {
        controller = Robolectric.buildActivity(WLockScreenActivity1.class, new Intent(app, WLockScreenActivity1.class));
        activity = controller.setup().get();
        return overlay();
    }

    /**
     * The windows the activity added with a swipe button in them.
     */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        WindowManager manager = (WindowManager) app.getSystemService(WindowManager.class);
        // Checks every view the shadow window manager holds, and counts only those containing the
        // swipe button, so other added windows are ignored.
        for (View window : ((ShadowWindowManagerImpl) shadowOf(manager)).getViews()) {
            if (window.findViewById(R.id.swipe_btn) != null) overlays.add(window);
        }
        return overlays;
    }

    /**
     * The overlay window, null once removed.
     */
    private View overlay() {
        // Each call to overlays() scans the window manager afresh; when several windows match, the
        // first is returned.
        return overlays().isEmpty() ? null : overlays().get(0);
    }

    /**
     * Saves the two locations before starting, then waits until the circle view's private
     * centreText field is set, which the tests take as the sign that weather data reached the
     * overlay.
     */
    private View loadedOverlay() throws Exception {
        save(HANOI, LONDON);
        final View overlay = start();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(overlay.findViewById(R.id.circle_weatherview), "centerText") != null;
            }
        });
        return overlay;
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if it is
     * absent from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The fixed screen size gives the overlay a non-zero width and height, which
     * Bitmap.createBitmap below requires, and native graphics make the draw compute the chart icon
     * coordinates.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheFirstLocationAndTheTickingTime() throws Exception {
        View overlay = loadedOverlay();
        View hourly = overlay.findViewById(R.id.hourly_chart);
        // Scrolls the hourly chart's grandparent to the top of the scroll view, then draws the
        // whole overlay into a bitmap of the window's size; the icon-coordinate counts are read
        // after this draw.
        overlay.findViewById(R.id.nested_scroll_view).scrollTo(0, ((View) hourly.getParent().getParent()).getTop());
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        // The expected name, temperature and counts (12 hours, 7 days, 6 info rows) depend on the
        // data AppTestSupport serves for HANOI.
        assertEquals("Hanoi", text(overlay, R.id.tv_name_location));
        assertEquals("18°", ReflectionHelpers.getField(overlay.findViewById(R.id.circle_weatherview), "centerText"));
        assertEquals(12, ((HourlyChart) overlay.findViewById(R.id.hourly_chart)).getListIconCoords().size());
        assertEquals(7, ((DailyChart) overlay.findViewById(R.id.daily_chart)).getListIconCoords().size());
        assertEquals(6, ((RecyclerView) overlay.findViewById(R.id.rv_info)).getChildCount());
        assertEquals(TimeUtils.getCurrentDate(), text(overlay, R.id.tv_date));

        TextView time = overlay.findViewById(R.id.tv_time);
        // Blanking the text first means the assertion can only pass if the tick broadcast rewrote
        // it.
        time.setText("");
        // With use24Hour on, the expected text is TimeUtils.getCurrentTime() with the colon
        // padded, e.g. "14:05" shown as "14 : 05".
        WeatherUtils.settings.use24Hour = true;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(TimeUtils.getCurrentTime().replace(":", " : "), time.getText().toString());
    }

    @Test
    public void aMissingHourlyTemperatureIsDrawnAsZero() throws Exception {
        View overlay = loadedOverlay();
        HashMap<String, String> hour = new HashMap<>();
        hour.put("hour", "13");
        hour.put("min", "00");
        // Feeds the activity one hour that has only hour and min keys and no temperature, so the
        // chart's first item must hold 0.
        activity.onHourlyForecastReady(new ArrayList<>(Collections.singletonList(hour)), 1);
        shadowOf(app.getMainLooper()).idle();
        List<HourlyChartItem> items = ReflectionHelpers.getField(overlay.findViewById(R.id.hourly_chart), "items");
        assertEquals(0, items.get(0).getTemperature());
    }

    @Test
    public void aRecreationLeavesOneOverlay() throws Exception {
        loadedOverlay();
        // After recreate(), controller.get() is the new instance; exactly one overlay must remain
        // and that activity must not be finishing.
        controller.recreate();
        assertEquals(1, overlays().size());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aCompletedSwipeDismissesAndAShortOneDoesNot() throws Exception {
        View overlay = loadedOverlay();
        View button = overlay.findViewById(R.id.swipe_btn);
        // Measured and laid out by hand at 1000x56 px so the touch coordinates fall on the button;
        // y=28 is its vertical middle.
        button.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 1000, 56);
        // Both passes use the same activity: the swipe ending at 300 px must leave it open with
        // the overlay in place, then the swipe ending at 1000 px must finish it and remove the
        // overlay.
        for (float end : new float[]{300, 1000}) {
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 28, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, end, 28, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, end, 28, 0));
            shadowOf(app.getMainLooper()).idle();
            assertEquals(end == 1000, activity.isFinishing());
            assertEquals(end == 1000, overlay() == null);
        }
    }

    @Test
    public void aRingingCallDismisses() throws Exception {
        loadedOverlay();
        // Sets the shadow call state to ringing; once the main looper runs, the activity must be
        // finishing, the overlay gone, and a further dismissLockScreen() call must return false.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        shadowOf(app.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(overlay());
        assertFalse(activity.dismissLockScreen());
    }

    @Test
    public void withNoSavedLocationItDismissesAtOnce() {
        // No save() call here, so the activity starts with no saved locations and is already
        // finishing, with no overlay, when setup returns.
        start();
        assertTrue(activity.isFinishing());
        assertNull(overlay());
    }
}
