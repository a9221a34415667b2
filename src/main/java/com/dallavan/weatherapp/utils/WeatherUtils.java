package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weather.forecast.weathercheck.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WeatherUtils {
    /**
     * The units and time format every screen shows; there is no settings screen, so these are the
     * values.
     */
    public static class Settings {
        public boolean useCelsius = true;
        public boolean useImperial = false;
        public boolean use24Hour = false;
    }

    public static final Settings settings = new Settings();

    /**
     * Icon names by background mode: the mode of an icon is its index here.
     */
    private static final List<String> BACKGROUND_ICONS = Arrays.asList("clear", "partlycloudy", "cloudy", "rain", "snow");
    private static final int[] BACKGROUNDS = {R.color.bg_clear, R.color.bg_partlycloudy, R.color.bg_cloudy, R.color.bg_rain, R.color.bg_snow};

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("weather_locations", Context.MODE_PRIVATE);
    }

    /**
     * The saved locations in tab order; empty, never null, when none is saved.
     */
    public static List<ItemWeatherLocation> getLocations() {
        List<ItemWeatherLocation> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences().getString("locations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ItemWeatherLocation location = new ItemWeatherLocation(object.optString("name", null), object.getDouble("latitude"), object.getDouble("longitude"));
                location.setTemperature(object.optString("temperature", null));
                location.setLocalTime(object.optString("localTime", null));
                location.setIconUrl(object.optString("iconUrl", null));
                list.add(location);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void saveLocations(List<ItemWeatherLocation> list) {
        JSONArray array = new JSONArray();
        try {
            for (ItemWeatherLocation location : list) {
                array.put(new JSONObject().put("name", location.getName())
                        .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                        .put("temperature", location.getTemperature()).put("localTime", location.getLocalTime())
                        .put("iconUrl", location.getIconUrl()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences().edit().putString("locations", array.toString()).apply();
    }

    /**
     * Whole degrees of a temperature text, rounded; -999 when the text is missing or not a number.
     */
    public static int parseTemperature(String text) {
        try {
            return (int) Math.round(Double.parseDouble(text.trim()));
        } catch (Exception e) {
            return -999;
        }
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        return new int[]{context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels};
    }

    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(context, 24);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the fragment over the pages of the activity's fragment_container; Back returns.
     */
    public static void showFragment(Context context, Fragment fragment, String tag) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    public static void stopRefreshing(SwipeRefreshLayout refreshLayout) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The file name of an icon URL without its extension: ".../clear.gif" gives "clear"; null
     * when there is no URL.
     */
    public static String getIconName(String iconUrl) {
        if (iconUrl == null) {
            return null;
        }
        String name = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * The placeholder drawable of an icon URL, "ic_" + its icon name; 0 when there is none.
     */
    public static int getIconRes(Context context, String iconUrl) {
        return context.getResources().getIdentifier("ic_" + getIconName(iconUrl), "drawable", context.getPackageName());
    }

    /**
     * The background mode of an icon name, -1 when it has none.
     */
    public static int getBackgroundMode(String iconName) {
        return BACKGROUND_ICONS.indexOf(iconName);
    }

    /**
     * Sets the plain background of a mode on the view; mode -1 clears it.
     */
    public static void applyBackground(View view, int mode) {
        if (view != null) {
            view.setBackgroundResource(mode >= 0 && mode < BACKGROUNDS.length ? BACKGROUNDS[mode] : 0);
        }
    }

    /**
     * "18:05" becomes "6:05 PM" and "0:30" becomes "12:30 AM". Text that is not "H:MM" is returned
     * as it is.
     */
    public static String to12Hour(String time24) {
        int[] hourMinute = parseHourMinute(time24);
        if (hourMinute == null) {
            return time24;
        }
        int hour = hourMinute[0] % 12 == 0 ? 12 : hourMinute[0] % 12;
        return String.format(Locale.US, "%d:%02d %s", hour, hourMinute[1], hourMinute[0] < 12 ? "AM" : "PM");
    }

    /**
     * Turns the 12-hour form of to12Hour ("6:05 PM") and the 24-hour form ("18:05") into 24-hour
     * "H:MM" text. Text that is neither is returned as it is.
     */
    public static String normalizeTime(String time) {
        if (time == null) {
            return null;
        }
        String text = time.trim().toUpperCase(Locale.US);
        boolean pm = text.endsWith("PM");
        boolean am = text.endsWith("AM");
        if (pm || am) {
            text = text.substring(0, text.length() - 2).trim();
        }
        int[] hourMinute = parseHourMinute(text);
        if (hourMinute == null) {
            return time;
        }
        int hour = hourMinute[0];
        if (am || pm) {
            hour = hour % 12 + (pm ? 12 : 0);
        }
        return String.format(Locale.US, "%d:%02d", hour, hourMinute[1]);
    }

    /**
     * {hour, minute} of "H:MM" text, or null when it is not that.
     */
    private static int[] parseHourMinute(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
