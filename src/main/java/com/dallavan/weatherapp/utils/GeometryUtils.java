package com.dallavan.weatherapp.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Circle geometry in screen coordinates: angles in degrees, clockwise from the positive x axis,
 * as Canvas.drawArc takes them.
 */
public class GeometryUtils {

    public static PointF getPointOnCircle(PointF center, float radius, float degrees) {
        double radians = Math.toRadians(degrees);
        return new PointF((float) (center.x + radius * Math.cos(radians)), (float) (center.y + radius * Math.sin(radians)));
    }

    public static void drawArc(Canvas canvas, PointF center, float radius, float startAngle, float sweepAngle, Paint paint) {
        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }
}
