/*
 * Tests GridDecoration's drawing with a Canvas subclass that records every drawLine call and
 * asserts each one uses the line colour.
 */
package com.dallavan.weatherapp.customviews;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridDecorationTest {
    @Test
    public void drawsOnlyTheInnerLinesInTheLineColour() {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        // layout() alone gives the RecyclerView its 900x600 size; it has no adapter or children.
        rv.layout(0, 0, 900, 600);
        List<String> lines = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                assertEquals(Color.RED, p.getColor());
                // Lines are stored as "x0,y0 x1,y1" strings, so the final equality also checks
                // their order.
                lines.add(x0 + "," + y0 + " " + x1 + "," + y1);
            }
        };
        new GridDecoration(RuntimeEnvironment.getApplication(), 3f, Color.RED, 0, 3, 2)
                .onDrawOver(canvas, rv, new RecyclerView.State());
        // Expected: vertical lines at thirds of the 900 px width and one horizontal line at half
        // the 600 px height; no lines along the edges.
        assertEquals(Arrays.asList("300.0,0.0 300.0,600.0", "600.0,0.0 600.0,600.0", "0.0,300.0 900.0,300.0"), lines);
    }
}
