/*
 * Paints a rounded background over the whole RecyclerView and splits it into an even grid of
 * columnCount by rowCount cells with stroked lines. All of this happens in onDrawOver, so it is
 * drawn after, and on top of, the child views.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class GridDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = GridDecoration.class.getSimpleName();

    private Paint linePaint;
    private Paint backgroundPaint;
    private int rowCount = 0;
    private int columnCount = 0;

    public GridDecoration(Context context, float strokeWidth, int lineColor, int backgroundColor, int columnCount, int rowCount) {
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        this.columnCount = columnCount;
        this.rowCount = rowCount;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        float cornerRadius = 50;

        float left = 0;
        float top = 0;
        int width = parent.getWidth();
        int height = parent.getHeight();
        Path roundRectPath = new Path();

        float right = left + width;
        float bottom = top + height;
        roundRectPath.addRoundRect(new RectF(left, top, right, bottom),
                cornerRadius, cornerRadius, Path.Direction.CW);
        c.drawPath(roundRectPath, backgroundPaint);

        // Lines go only between cells, so a count of 0 or 1 draws none; positions use integer
        // math, so width 301 with 3 columns puts lines at 100 and 200.
        for (int i=1; i<columnCount; i++) {
            float startX = left + width * i / columnCount;
            c.drawLine(startX, top, startX, top + height, linePaint);
        }
        Log.d(TAG, "parent.getChildCount()=" + rowCount);
        // Rows are spaced the same way, by the given count rather than by how many children are
        // laid out.
        for (int i=1; i<rowCount; i++) {
            float startY = top + height * i / rowCount;
            c.drawLine(left, startY, left + width, startY, linePaint);
        }
    }
}
