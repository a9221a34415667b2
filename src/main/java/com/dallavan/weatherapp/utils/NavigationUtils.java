/*
 * Plays an animation resource on a view and runs a callback when that animation ends, so a caller
 * can navigate only after the view has finished animating out.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class NavigationUtils {

    /**
     * Plays the animation resource on the view and calls back when it has ended.
     */
    public static void animateOut(Context context, View view, int animRes, final NavigationCallback callback) {
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end event reaches the callback; start and repeat events are ignored.
                callback.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public interface NavigationCallback {
        void onAnimationEnd();
    }
}
