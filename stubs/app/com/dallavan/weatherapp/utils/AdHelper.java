// Stand-in for the app's ad service helper. Ads are not rebuilt here: loadAd
// only puts a plain grey "Ad" placeholder of the requested size in the holder.
package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Context context, FrameLayout holder, boolean bannerFirst,
                              boolean nativeFirst, boolean isLarge) {
        if (holder == null) {
            return;
        }
        if (context == null) {
            context = holder.getContext();
        }
        holder.removeAllViews();

        float density = context.getResources().getDisplayMetrics().density;
        int height = (int) ((isLarge ? 250 : 50) * density + 0.5f);

        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        holder.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
