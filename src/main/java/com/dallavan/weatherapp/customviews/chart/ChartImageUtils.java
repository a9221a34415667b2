package com.dallavan.weatherapp.customviews.chart;

import android.graphics.Bitmap;

public class ChartImageUtils {

    /**
     * Frees the bitmap and returns null, so the caller can clear its field in the same statement.
     */
    public static Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return null;
    }
}
