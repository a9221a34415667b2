/*
 * Robolectric tests for HourlyChart and DailyChart that draw each chart through a 1080x600
 * FrameLayout with native graphics and then check the geometry the draw produced. The hourly() and
 * daily() helpers build the items and attach a listener that counts calls. They draw the chart and
 * assert one icon per item, centred in equal columns. The tests then compare the items' y values
 * to check that warmer temperatures plot higher. Flat series, a chart drawn after leaving a
 * window, and a -999 daily minimum only need to draw without throwing.
 */
package com.dallavan.weatherapp.customviews;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.DailyChartItem;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChartItem;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {
    /**
     * Incremented by each chart listener callback, and reset to 0 after setItems so only calls
     * made during the draw are counted.
     */
    private int calls;

    /** Draws the chart as a layout does: through a parent, with no background of its own. */
    private void draw(View v) {
        // Measuring exactly at 1080x600 and laying out before the draw gives the chart its size.
        // It is removed afterwards because a view can have only one parent, which lets the same
        // chart be added elsewhere later.
        FrameLayout parent = new FrameLayout(v.getContext());
        parent.addView(v);
        parent.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1080, 600);
        parent.draw(new Canvas(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888)));
        parent.removeView(v);
    }

    private List<HourlyChartItem> hourly(int... t) {
        List<HourlyChartItem> items = new ArrayList<>();
        for (int i = 0; i < t.length; i++) items.add(new HourlyChartItem(i, t[i], "13:00", "u"));
        HourlyChart c = new HourlyChart(RuntimeEnvironment.getApplication()).setListener(() -> calls++);
        // The chart gets a copy of the list, yet the tests read y from the helper's own list; this
        // works because both lists hold the same item objects.
        c.setItems(new ArrayList<>(items), 1080);
        calls = 0;
        draw(c);
        assertTrue(calls > 0);
        // Hourly columns are fixed at 216 px (1080 / 5) whatever the item count, e.g. icon 3 is
        // expected at 216*3 + 108 - 50 = 706.
        assertColumns(c.getListIconCoords(), t.length, 216, c.getDistance2Cols());
        return items;
    }

    private List<DailyChartItem> daily(int[] low, int[] high) {
        List<DailyChartItem> items = new ArrayList<>();
        for (int i = 0; i < low.length; i++) items.add(new DailyChartItem(i, low[i], high[i], "Mon", "u"));
        DailyChart c = new DailyChart(RuntimeEnvironment.getApplication()).setListener(() -> calls++);
        c.setItems(new ArrayList<>(items), 1080);
        calls = 0;
        draw(c);
        assertTrue(calls > 0);
        // Daily columns share the 1080 px width among the items: five days give 216 px each, while
        // one day gets all 1080 px, with its icon at 540 - 50 = 490.
        assertColumns(c.getListIconCoords(), low.length, 1080 / low.length, c.getDistance2Cols());
        return items;
    }

    /** One icon per item, each left of its column centre by half a 100 px icon. */
    private static void assertColumns(List<PointF> icons, int n, int col, int actualCol) {
        assertEquals(col, actualCol);
        assertEquals(n, icons.size());
        for (int i = 0; i < n; i++) assertEquals(col * i + col / 2 - 50, icons.get(i).x, 0.5f);
    }

    /**
     * Checks every ordered pair. Canvas y grows downward, so a strictly warmer value must have a
     * strictly smaller y; equal temperatures are not compared.
     */
    private static void assertWarmerIsHigher(int[] t, float[] y) {
        for (int i = 0; i < t.length; i++)
            for (int j = 0; j < t.length; j++)
                if (t[i] > t[j]) assertTrue(t[i] + " vs " + t[j], y[i] < y[j]);
    }

    @Test
    public void hourlyFitsFiveColumnsAndPlotsWarmerHigher() {
        // Eight values, more than the five 216 px columns that fit across 1080 px.
        int[] t = {10, 25, 3, 18, 30, 7, 22, 15};
        List<HourlyChartItem> items = hourly(t);
        float[] y = new float[t.length];
        for (int i = 0; i < t.length; i++) y[i] = items.get(i).getY();
        assertWarmerIsHigher(t, y);
    }

    @Test
    public void dailyStretchesColumnsAndPlotsWarmerHigher() {
        // Lows and highs are pooled into ten points so the order holds across days too, e.g. day
        // 0's high of 12 must be drawn above day 3's low of 8.
        int[] low = {-5, 2, 0, 8, 4}, high = {12, 20, 15, 25, 18};
        List<DailyChartItem> items = daily(low, high);
        int[] t = new int[10];
        float[] y = new float[10];
        for (int i = 0; i < 5; i++) {
            t[i] = low[i];
            y[i] = items.get(i).getMinY();
            t[i + 5] = high[i];
            y[i + 5] = items.get(i).getMaxY();
        }
        assertWarmerIsHigher(t, y);
    }

    @Test
    public void flatSeriesDrawsInBothCharts() {
        // Every temperature is equal, so the value range is zero; the helpers' listener and column
        // checks must still pass.
        hourly(20, 20, 20, 20, 20, 20, 20, 20);
        daily(new int[]{10, 10, 10, 10, 10}, new int[]{10, 10, 10, 10, 10});
    }

    @Test
    public void aDetachedChartDrawsWithoutItsItems() {
        // Each chart is attached to an activity's window and removed again before the draw; the
        // test only requires that drawing afterwards does not throw.
        FrameLayout window = new FrameLayout(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(window);
        HourlyChart hourly = new HourlyChart(RuntimeEnvironment.getApplication());
        hourly.setItems(new ArrayList<>(List.of(new HourlyChartItem(0, 20, "13:00", "u"))), 1080);
        DailyChart daily = new DailyChart(RuntimeEnvironment.getApplication());
        daily.setItems(new ArrayList<>(List.of(new DailyChartItem(0, 10, 20, "Mon", "u"))), 1080);
        for (View chart : new View[]{hourly, daily}) {
            window.addView(chart);
            window.removeView(chart);
            draw(chart);
        }
    }

    @Test
    public void dailyDrawsMissingMinimum() {
        // -999 is what WeatherUtils.parseTemperature returns for a missing value; the chart must
        // still lay out its single 1080 px column.
        daily(new int[]{-999}, new int[]{20});
    }
}
