/*
 * Robolectric tests of MainActivity that use the data served by WeatherServer. Each test saves one
 * or two places, sets the device's GPS position, launches the activity and waits until no page is
 * refreshing, then checks what the pages, charts, detail lists, drawer list and background show.
 * Private view fields are read by reflection, and listeners that would need a gesture are called
 * directly. drawPage draws into an offscreen bitmap because the charts work out their icon
 * positions while drawing, and the icon rows lay out only after that.
 */
package com.dallavan.weatherapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.dallavan.weatherapp.forecast.DetailFragment;
import com.dallavan.weatherapp.forecast.WeatherFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.touch.ItemTouchCallback;
import com.dallavan.weatherapp.utils.TimeUtils;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    private MainActivity activity;

    private void launch() throws Exception {
        // Builds the activity without an intent and takes it through resume, then waits for the
        // first forecasts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoads();
    }

    private void awaitLoads() throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when no page's SwipeRefreshLayout is refreshing; if no page is attached
                // yet, this already holds.
                for (WeatherFragment page : pages()) {
                    if (page.getRefreshLayout().isRefreshing()) return false;
                }
                return true;
            }
        });
    }

    private List<WeatherFragment> pages() {
        List<WeatherFragment> pages = new ArrayList<>();
        // getFragments returns every fragment the manager holds, so only WeatherFragment pages are
        // kept; index 0 is taken as the first tab.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherFragment) pages.add((WeatherFragment) fragment);
        }
        return pages;
    }

    /**
     * Draws a page as the screen does, then lets the icon rows lay out what the charts gave.
     */
    private View drawPage(int index) {
        View page = pages().get(index).getView();
        // The bitmap matches the page's laid-out size; this draw is what makes the charts compute
        // their icon coordinates.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        // Idling runs what the draw posted, so the icon rows are laid out before the assertions
        // read them.
        shadowOf(activity.getMainLooper()).idle();
        return page;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String cellValue(View page, int cell) {
        // cell is a child index of rv_info, so it only reaches cells that are attached; going by
        // the expected values, 0 is a percentage, 2 a distance, 4 a pressure and 5 sunrise/sunset.
        return text(((RecyclerView) page.findViewById(R.id.rv_info)).getChildAt(cell), R.id.tv_info_value);
    }

    private int backgroundColor() {
        // Expects a ColorDrawable, the kind a color resource background gives.
        return ((ColorDrawable) activity.getMainContainer().getBackground()).getColor();
    }

    @Test
    public void eachPageShowsTheWeatherOfItsLocation() throws Exception {
        save(HANOI, LONDON);
        // A position close to Hanoi, so tab 0 stays Hanoi when the app resolves the device
        // location.
        setDevicePosition(21.0, 105.8);
        launch();
        View page = drawPage(0);
        Object circle = page.findViewById(R.id.circle_weatherview);
        assertEquals("18°", ReflectionHelpers.getField(circle, "centerText"));
        assertEquals("15°", ReflectionHelpers.getField(circle, "leftText"));
        assertEquals("19°", ReflectionHelpers.getField(circle, "rightText"));
        assertEquals("Partly Cloudy", ReflectionHelpers.getField(circle, "topText"));
        // Sunrise is in 12-hour form because use24Hour defaults to false.
        assertEquals("6:36 AM", ReflectionHelpers.getField(circle, "sunriseTime"));
        assertNotNull(ReflectionHelpers.getField(circle, "weatherIcon"));
        assertEquals("78%", cellValue(page, 0));
        assertEquals("10 km", cellValue(page, 2));
        assertEquals("1018 mbar", cellValue(page, 4));
        assertEquals("6:36 AM/5:35 PM", cellValue(page, 5));

        HourlyChart chart = page.findViewById(R.id.hourly_chart);
        assertEquals(12, chart.getListIconCoords().size());
        RecyclerView hourlyIcons = page.findViewById(R.id.rv_icon_hourly);
        assertEquals(12, hourlyIcons.getAdapter().getItemCount());
        assertEquals(chart.getListIconCoords().size(), hourlyIcons.getChildCount());
        View firstIcon = hourlyIcons.getChildAt(0);
        assertEquals("1:00 PM", text(firstIcon, R.id.tv_chart_label));
        // Each icon cell is exactly one chart column wide, and its icon's bottom sits at the y of
        // the matching chart point, so the icons line up with the curve.
        assertEquals(chart.getDistance2Cols(), firstIcon.getWidth());
        assertEquals((int) chart.getListIconCoords().get(0).y, firstIcon.findViewById(R.id.iv_chart_icon).getBottom());
        assertEquals(7, ((RecyclerView) page.findViewById(R.id.rv_icon_daily)).getAdapter().getItemCount());
        DailyChart daily = page.findViewById(R.id.daily_chart);
        // The daily chart is exactly seven columns wide, one column per day.
        assertEquals(7 * daily.getDistance2Cols(), daily.getWidth());
        // Scrolls the daily chart's card into view and draws again, then checks that the first
        // day's label starts at or below the bottom of the chart.
        page.findViewById(R.id.nested_scroll_view).scrollTo(0, ((View) daily.getParent().getParent()).getTop());
        View dailyIcon = ((RecyclerView) drawPage(0).findViewById(R.id.rv_icon_daily)).getChildAt(0);
        assertTrue(dailyIcon.getTop() + dailyIcon.findViewById(R.id.tv_chart_label).getTop() >= daily.getBottom());
        // Exactly one view was added to admob_holder.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.admob_holder)).getChildCount());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // No wait is needed here, since tab 1's forecast was already loaded during launch.
        assertEquals("7°", ReflectionHelpers.getField(pages().get(1).getView().findViewById(R.id.circle_weatherview), "centerText"));
    }

    @Test
    public void aForecastArrivingAfterThePageIsGoneIsTakenQuietly() throws Exception {
        save(HANOI, LONDON);
        setDevicePosition(21.0, 105.8);
        launch();
        WeatherFragment page = pages().get(1);
        // The page is removed first and a forecast is then delivered to it for tab 1; the test
        // passes as long as nothing throws.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        HashMap<String, String> hour = new HashMap<>();
        hour.put("hour", "13");
        hour.put("min", "00");
        hour.put("temp_metric", "20");
        page.onHourlyForecastReady(new ArrayList<>(Collections.singletonList(hour)), 1);
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void moreOpensTheDetailsAndBackReturns() throws Exception {
        // Saving London twice gives two tabs with the same place.
        save(LONDON, LONDON);
        setDevicePosition(51.5, -0.1);
        launch();
        View page = drawPage(0);
        for (int id : new int[]{R.id.tv_more_hourly, R.id.tv_more_daily}) {
            page.findViewById(id).performClick();
            // Idling for one second lets timed work started by the click, such as animations, run
            // before the detail fragment is looked up.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(activity.getMainLooper()).idle();
            Fragment detail = activity.getSupportFragmentManager().findFragmentByTag(DetailFragment.class.getSimpleName());
            RecyclerView rows = (RecyclerView) detail.getView();
            assertEquals(id == R.id.tv_more_hourly ? 12 : 7, rows.getAdapter().getItemCount());
            // Daily rows are checked at child index 2, hourly rows at index 0.
            View first = rows.getChildAt(id == R.id.tv_more_hourly ? 0 : 2);
            assertEquals(id == R.id.tv_more_hourly ? "6:00 AM" : "Fri", text(first, R.id.tv_detail_label));
            assertEquals(id == R.id.tv_more_hourly ? "7°" : "6° / --", text(first, R.id.tv_detail_value));
            // Back pops the detail off the back stack, so its tag must be gone before the next
            // button is tried.
            activity.onBackPressed();
            shadowOf(activity.getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(DetailFragment.class.getSimpleName()));
        }
    }

    @Test
    public void pullToRefreshResolvesTabZeroAgainAndReloadsOtherTabs() throws Exception {
        save(HANOI, LONDON);
        setDevicePosition(21.0, 105.8);
        launch();
        // The device moves to London before any refresh, so only a refresh of tab 0 should pick up
        // the new position.
        setDevicePosition(51.5, -0.1);
        SwipeRefreshLayout tab1 = pages().get(1).getRefreshLayout();
        // setRefreshing(true) and a direct call to SwipeRefreshLayout's private mListener replace
        // the pull gesture.
        tab1.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab1, "mListener")).onRefresh();
        // peek leaves the intent queued, so awaitLoads still runs it.
        Intent reload = shadowOf(app).peekNextStartedService();
        assertEquals(1, reload.getIntExtra("tab_index", -1));
        assertEquals(LONDON.getLatitude(), ((ItemWeatherLocation) reload.getParcelableExtra("ItemWeatherLocation")).getLatitude(), 0);
        awaitLoads();
        // Refreshing tab 1 leaves tab 0's saved place as Hanoi even though the device has moved.
        assertEquals("Hanoi", WeatherUtils.getLocations().get(0).getName());

        SwipeRefreshLayout tab0 = pages().get(0).getRefreshLayout();
        tab0.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab0, "mListener")).onRefresh();
        awaitLoads();
        // Refreshing tab 0 resolves the device position again and stores it as the first location,
        // with its latitude.
        assertEquals("London", WeatherUtils.getLocations().get(0).getName());
        assertEquals(51.5, WeatherUtils.getLocations().get(0).getLatitude(), 0);
        assertEquals("7°", ReflectionHelpers.getField(pages().get(0).getView().findViewById(R.id.circle_weatherview), "centerText"));
    }

    @Test
    public void backgroundFollowsThePageShownAndItsAlphaTheScroll() throws Exception {
        save(HANOI, LONDON);
        setDevicePosition(21.0, 105.8);
        launch();
        assertEquals(app.getResources().getColor(R.color.bg_partlycloudy), backgroundColor());
        ScrollView scroll = pages().get(0).getView().findViewById(R.id.nested_scroll_view);
        // header is half the screen height minus the toolbar height; the steps scroll a quarter of
        // it, three quarters, and twice it, the last being well past the header, where alpha is 1.
        int header = (int) (WeatherUtils.getScreenSize(activity)[1] / 2f - WeatherUtils.getToolbarHeight(activity));
        float[] expected = {0.5f, 0.75f, 1f};
        int[] scrollY = {header / 4, header * 3 / 4, header * 2};
        for (int i = 0; i < scrollY.length; i++) {
            scroll.scrollTo(0, scrollY[i]);
            // Scrolling alone does not notify scroll listeners here, so the tree observer's
            // scroll-changed dispatch is called through reflection.
            ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
            // The 0.02 tolerance allows for integer rounding of the header and scroll values.
            assertEquals(expected[i], activity.getBackgroundImage().getAlpha(), 0.02f);
        }
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Tab 1's weather has the rain mode, whose color then becomes the container background.
        assertEquals(app.getResources().getColor(R.color.bg_rain), backgroundColor());
    }

    @Test
    public void listShowsEachLocationAndASwipeRemovesAllButTheFirst() throws Exception {
        save(HANOI, LONDON);
        setDevicePosition(21.0, 105.8);
        launch();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_locations);
        // Row 1 is London, the second saved location.
        View row = list.getChildAt(1);
        assertEquals("London", text(row, R.id.tv_location_name));
        assertEquals("7°", text(row, R.id.tv_location_temperature));
        // The expected time is computed from the clock when the assertion runs, in London's zone
        // and 12-hour form, rather than fixed.
        assertEquals(WeatherUtils.to12Hour(TimeUtils.getLocalTime("Europe/London")[1]), text(row, R.id.tv_location_time));
        // The ItemTouchHelper is the list's first item decoration; its private mCallback is the
        // app's ItemTouchCallback, called directly instead of a drag.
        ItemTouchCallback callback = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        // Both rows are swiped, yet only Hanoi remains, so the first row is not removed by a
        // swipe.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, WeatherUtils.getLocations().size());
        assertEquals("Hanoi", WeatherUtils.getLocations().get(0).getName());
        assertEquals(1, list.getAdapter().getItemCount());
        // The pager also drops to one page, in step with the saved locations and the list.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void settingsPickTheUnitsAndTimeFormatShown() throws Exception {
        // Fahrenheit, imperial units and 24-hour time; AppTestSupport resets all three after the
        // test.
        WeatherUtils.settings.useCelsius = false;
        WeatherUtils.settings.useImperial = true;
        WeatherUtils.settings.use24Hour = true;
        save(HANOI);
        setDevicePosition(21.0, 105.8);
        launch();
        View page = drawPage(0);
        // The same Hanoi temperature that shows as 18° in Celsius.
        assertEquals("64°", ReflectionHelpers.getField(page.findViewById(R.id.circle_weatherview), "centerText"));
        assertEquals("0.02 in", cellValue(page, 1));
        // The 10 km visibility shown in miles.
        assertEquals("6.2 mi", cellValue(page, 2));
        assertEquals("57°", cellValue(page, 3));
        assertEquals("30.06 in", cellValue(page, 4));
        assertEquals("6:36/17:35", cellValue(page, 5));
        // The first hour label is "13:00" here, where 12-hour time shows "1:00 PM".
        assertEquals("13:00", text(((RecyclerView) page.findViewById(R.id.rv_icon_hourly)).getChildAt(0), R.id.tv_chart_label));
    }
}
