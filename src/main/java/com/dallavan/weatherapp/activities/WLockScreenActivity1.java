/*
 * Shows weather as a full-screen overlay view added to the WindowManager from onCreate rather than
 * through setContentView. The overlay is removed when the swipe button is enabled, a call starts
 * ringing, no location is saved, or the activity is destroyed. onResume refreshes the clock and
 * asks WeatherService to load the first saved location. The service reports back through the
 * listener methods, most of which post onto the Handler created with the lock view; each stores
 * its part in shared fields, info rows or chart lists. onWeatherLoadFinished then passes the
 * stored values to the circle view, loads ads and sets the background, while chart draw callbacks
 * give the icon rows their column positions. The pager has one page, built by the inner adapter,
 * and that page supplies most of the views the callbacks write to.
 */
package com.dallavan.weatherapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapters.DailyIconAdapter;
import com.dallavan.weatherapp.adapters.HourlyIconAdapter;
import com.dallavan.weatherapp.adapters.InfoAdapter;
import com.dallavan.weatherapp.customviews.CircleWeatherView;
import com.dallavan.weatherapp.customviews.GridDecoration;
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.DailyChartItem;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChartItem;
import com.dallavan.weatherapp.utils.AdHelper;
import com.dallavan.weatherapp.utils.AppCache;
import com.dallavan.weatherapp.utils.ForecastMapper;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.TimeUtils;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.models.DailyForecast;
import com.dallavan.weatherapp.models.HourlyForecast;
import com.dallavan.weatherapp.models.InfoItem;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceTracker;
import com.dallavan.weatherapp.services.WeatherService;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the two chart draw callbacks and the WeatherService result callbacks. State is shared
 * across them through fields, because each callback delivers only one part of a load.
 */
public class WLockScreenActivity1 extends AppCompatActivity implements DailyChart.DailyChartListener, HourlyChart.HourlyChartListener, WeatherService.WeatherServiceListener {
    private static final int CHART_HEIGHT = 280;

    private static final String TAG = WLockScreenActivity1.class.getSimpleName();

    private TextView tvMoreHourly;
    private TextView tvMoreDaily;
    private ImageView blurredBackground;
    private ViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private CircleWeatherView circleWeatherView;
    /**
     * Filled by updateSunTimes, updateHighLow and updateCurrentWeather, then passed together to
     * circleWeatherView.setData in onWeatherLoadFinished. Any value whose callback has not run yet
     * is still null when it is passed.
     */
    private String sunrise;
    private String sunset;
    private String localTime;
    private String temperature;
    private String lowTemperature;
    private String highTemperature;
    private String weatherDescription;
    private String dateTime;
    private RecyclerView infoRecyclerView;
    private InfoAdapter infoAdapter;
    private HourlyChart hourlyChart;
    private DailyChart dailyChart;
    private RecyclerView hourlyRecycler;
    private HourlyIconAdapter hourlyIconAdapter;
    private RecyclerView dailyRecycler;
    private DailyIconAdapter dailyIconAdapter;

    /**
     * Picks the overlay flags by SDK level. Lollipop and later get only FLAG_LAYOUT_IN_SCREEN; Ice
     * Cream Sandwich through KitKat also get fullscreen and hardware acceleration; anything older
     * gets fullscreen only. setupLockWindow assigns the result to layoutParams.flags, replacing
     * the flags passed to the constructor rather than adding to them.
     */
    public static int getWindowFlags(Context context) {
        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        } else {
            // Legacy
            flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        return flags;
    }

    /**
     * Below KitKat this does nothing. Otherwise it makes the status bar translucent and pushes two
     * layouts down by a fixed 24 dp, not by a measured status bar height. findViewById here
     * searches the activity's own window, not lockView.
     */
    private void applyStatusBarPadding() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        LinearLayout linearLayout = findViewById(R.id.parent_content_weather);
        int statusBarHeight = WeatherUtils.dpToPx(this, 24);
        linearLayout.setPadding(0, statusBarHeight, 0, 0);

        LinearLayout linearLayoutRight = findViewById(R.id.parent_navigationbar);
        linearLayoutRight.setPadding(0, statusBarHeight, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageViews must exist before the pager builds its page, because instantiateItem writes
        // into it. The listener must exist before registerPhoneListener hands it to
        // TelephonyManager.
        pageViews = new HashMap<>();
        phoneStateListener = new CallStateListener();
        registerPhoneListener();

        setupLockWindow();

        // Registered under the simple class name. dismissLockScreen unregisters with the same key,
        // so the two strings must stay equal.
        ServiceTracker.getInstance().register(this, WLockScreenActivity1.class.getSimpleName());

        // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code, so
        // a manifest entry would not work. The receiver is unregistered inside dismissLockScreen.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * The first pair is set by bindTimeViews for page 0 and the second pair for any other
     * position. Each stays null until the pager creates that page, which is why the tick receiver
     * checks them.
     */
    TextView firstTime;
    TextView firstDate;
    TextView secondTime;
    TextView secondDate;

    /**
     * Builds the overlay's window parameters, inflates the lock view and adds it to the
     * WindowManager. Window type, orientation, size and flags are all set on layoutParams before
     * addView uses it.
     */
    private void setupLockWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // This application-context WindowManager is the one addView and, later,
        // dismissLockScreen's removeView use.
        windowManager = ((WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE));

        getWindow().setAttributes(layoutParams);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;

        // Overrides the TYPE_SYSTEM_ALERT given to the constructor: TYPE_PHONE from Lollipop on,
        // TYPE_SYSTEM_ERROR before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        layoutParams.flags = getWindowFlags(this);
        // lockView must exist before addView. Inflating also creates the handler that the service
        // callbacks post to.
        inflateLockView();

        // From here the overlay stays above other windows until dismissLockScreen removes it.
        // windowManager and lockView are both non-null exactly while it is attached.
        windowManager.addView(lockView, layoutParams);
    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it. The filter
     * admits only ACTION_TIME_TICK, so the action check passes for every broadcast delivered
     * through that registration.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (firstDate != null) {
                        updateTimeAndDate(firstDate, firstTime);
                    }
                    if (secondDate != null) {
                        updateTimeAndDate(secondDate, secondTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The try keeps an exception from the clock update from skipping loadWeather below.
        try {
            if (firstDate != null) {
                updateTimeAndDate(firstDate, firstTime);
                updateTimeAndDate(secondDate, secondTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A weather request goes out on every resume, not only the first.
        loadWeather(false);
    }

    /**
     * Only the first saved location is loaded. With an empty list there is nothing to show, so the
     * lock screen is removed and the activity finished.
     */
    private void loadWeather(boolean isNewData) {
        List<ItemWeatherLocation> weatherLocationList = WeatherUtils.getLocations();
        Logger.log(TAG, "ItemWeatherLocation size=" + weatherLocationList.size());
        if (weatherLocationList.size() > 0) {
            ItemWeatherLocation itemWeatherLocation = weatherLocationList.get(0);
            startWeatherService(itemWeatherLocation, isNewData);
        } else {
            dismissLockScreen();
        }
    }

    /**
     * The action tells WeatherService the request comes from the lock screen, and the location
     * travels as an intent extra. Results come back through the listener methods this class
     * implements.
     */
    private void startWeatherService(ItemWeatherLocation itemWeatherLocation, boolean isNewData) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction(WeatherService.ACTION_WEATHER_LOCK_SCREEN);
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", itemWeatherLocation);
        startService(intent);
    }

    private final int ZERO = 0;
    private final int ONE = 1;
    private final int TWO = 2;
    private final int THREE = 3;
    private final int FOUR = 4;
    private final int FIVE = 5;

    /**
     * dismissLockScreen nulls both windowManager and lockView after removal and uses the pair as
     * its guard against running twice.
     */
    private WindowManager windowManager;
    private View lockView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set by applyBackgroundFilter. dismissLockScreen clears its bitmap on every call.
     */
    private ImageView backgroundWeather;
    private TextView locationName;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Both ad holders are found in initPageViews and stay null until page 0 exists. loadAds casts
     * each to FrameLayout.
     */
    private ViewGroup admobHolder;
    private FrameLayout admobHolderSmall;

    /**
     * The Handler is created on the thread running onCreate, so the Runnables posted by the
     * service callbacks run on that thread. The layout is inflated with no parent because the
     * WindowManager, not a view group, receives it.
     */
    private void inflateLockView() {
        handler = new Handler();

        lockView = LayoutInflater.from(this).inflate(R.layout.viewparent_lockscreen, null);
        SwipeButton swipeButton = lockView.findViewById(R.id.swipe_btn);
        // The swipe button reports true once fully swiped, and only then is the lock screen
        // dismissed.
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean enable) {
                if (enable) {
                    dismissLockScreen();
                }
            }
        });
        backgroundWeather = lockView.findViewById(R.id.lockscreen_background_weather);

        viewPager = lockView.findViewById(R.id.view_pager);
        pagerAdapter = new WeatherPagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        blurredBackground = lockView.findViewById(R.id.iv_background_blurred);
        // The blur layer starts with a transparent color at half alpha. setupScrollBlur raises the
        // alpha as the page scrolls.
        blurredBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
        setBlurAlpha(0.5f);
    }

    private void setBlurAlpha(float alpha) {
        blurredBackground.setAlpha(alpha);
    }

    /**
     * Links page scrolling to blur strength, and only when isCurrentLocation is true. scrollY /
     * threshold sets the alpha, clamped to at least 0.5, and reaching the threshold sets 1. A
     * scrollY of 0 changes nothing, so the last alpha stays.
     */
    private void setupScrollBlur(View contentParent, boolean isCurrentLocation) {
        if (isCurrentLocation) {
            final ScrollView scrollView = contentParent.findViewById(R.id.nested_scroll_view);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = scrollView.getScrollY();

                    if (scrollY != 0) {
                        int threshold = getScrollThreshold();
                        float alpha = scrollY * 1f / threshold;
                        Logger.log("onScrollChange2", threshold, scrollY, alpha);
                        // The alpha check avoids setting 1 again on every scroll event past the
                        // threshold.
                        if (scrollY >= threshold && Float.compare(blurredBackground.getAlpha(), 1f) != 0) {
                            setBlurAlpha(1);
                        } else if (scrollY < threshold) {
                            // Example with a threshold of 888: scrollY 300 gives 0.34, raised to
                            // 0.5; 666 gives 0.75; 1000 is past the threshold, so the branch above
                            // sets 1.
                            setBlurAlpha(Float.compare(alpha, 0.5f) >= 0 ? alpha : 0.5f);
                        }
                    }
                }
            });
        }
    }

    /**
     * infoViews maps a label string id to its row view. A repeated id replaces the map entry, but
     * both rows stay in their parent.
     */
    private HashMap<Integer, View> infoViews = new HashMap<>();
    /**
     * The order is fixed by fillInfoItems: 0 humidity, 1 precipitation, 2 visibility, 3 dew point,
     * 4 pressure, 5 sun. updateCurrentWeather and updateSunTimes write by these indices, so
     * reordering the list means changing them too.
     */
    private List<InfoItem> infoItems = new ArrayList<>();

    /**
     * Inflates one label and value row, records it in infoViews under labelId and appends it to
     * parent.
     */
    private void addInfoRow(LinearLayout parent, int resIcon, int labelId, String value) {
        Context context = parent.getContext();
        View view = View.inflate(context, R.layout.information_ext_1, null);
        TextView tvLabel = view.findViewById(R.id.tv_information_ext_label);
        tvLabel.setText(context.getString(labelId));
        TextView tvValue = view.findViewById(R.id.tv_information_ext_value);
        tvValue.setText(value);
        infoViews.put(labelId, view);
        parent.addView(view);
    }

    private void onInfoValue(int id, String value) {
    }

    /**
     * The listener stays registered on the view's current ViewTreeObserver until someone removes
     * it.
     */
    public void addGlobalLayoutListener(final View parent, final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        ViewTreeObserver vto = parent.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Half the screen height minus the status bar height, truncated to int. For example, a 1920 px
     * screen with a 72 px status bar gives 960 - 72 = 888.
     */
    private int getScrollThreshold() {
        int[] screenSizes = WeatherUtils.getScreenSize(this);
        return (int) (screenSizes[1] / 2f - WeatherUtils.getStatusBarHeight(this));
    }

    /**
     * Position 0 fills the first pair of clock views and any other position fills the second pair.
     * setSelected(true) is what lets a marquee-ellipsized TextView start scrolling.
     */
    private void bindTimeViews(ViewGroup detail, int pos) {
        if (pos == 0) {
            firstTime = detail.findViewById(R.id.tv_time);
            firstDate = detail.findViewById(R.id.tv_date);
            firstDate.setSelected(true);
            updateTimeAndDate(firstDate, firstTime);
        } else {
            secondTime = detail.findViewById(R.id.tv_time);
            secondDate = detail.findViewById(R.id.tv_date);
            secondDate.setSelected(true);
            updateTimeAndDate(secondDate, secondTime);
        }
    }

    /**
     * In 12-hour mode the time goes through to12Hour. In 24-hour mode "14:05" becomes "14 : 05",
     * but a string that does not split into exactly two parts, such as "14:05:30", leaves the time
     * text unchanged. The date is always set.
     */
    private void updateTimeAndDate(TextView date, TextView time) {
        String timeNow = TimeUtils.getCurrentTime();
        String dateNow = TimeUtils.getCurrentDate();
        Logger.log(TAG, "timeNow=" + timeNow);
        Logger.log(TAG, "dateNow=" + dateNow);

        if (!WeatherUtils.settings.use24Hour) {
            time.setText(WeatherUtils.to12Hour(timeNow));
        } else {
            String[] timeParts = timeNow.split(":");
            if (timeParts.length == 2) {
                time.setText(timeParts[0] + " : " + timeParts[1]);
            }
        }
        date.setText(dateNow);
    }

    /**
     * Idempotent by design. Everything after removeView sits inside the guard, and lockView and
     * windowManager are then set to null. A second call, from the swipe button, an incoming call,
     * an empty location list or onDestroy, only clears the background bitmap and returns false.
     * This also keeps unregisterReceiver from running twice, which would throw for a receiver that
     * is no longer registered. If removeView throws, the exception is swallowed, cleanup is
     * skipped and the result is false.
     */
    public boolean dismissLockScreen() {
        boolean isDismissed = false;
        try {
            if (backgroundWeather != null) {
                backgroundWeather.setImageBitmap(null);
            }
            if (windowManager != null && lockView != null) {
                windowManager.removeView(lockView);
                lockView = null;
                windowManager = null;

                unregisterPhoneListener();
                unregisterReceiver(timeTickReceiver);
                // The key matches the register call in onCreate.
                ServiceTracker.getInstance().unregister(WLockScreenActivity1.class.getSimpleName());
                // Skips finish when the activity is already finishing or is being recreated.
                if (!isFinishing() && !isChangingConfigurations()) {
                    finish();
                }
                isDismissed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDismissed;
    }

    /**
     * Unlike most of the service callbacks, this one is not posted through the handler and runs on
     * the calling thread. locationName is null until initPageViews runs, and in that case the name
     * is dropped.
     */
    @Override
    public void onLocationChanged(ItemWeatherLocation itemWeatherLocation) {
        if (locationName != null) {
            locationName.setText(itemWeatherLocation.getName());
        }
    }

    /**
     * LISTEN_CALL_STATE routes call state changes to CallStateListener, so a ringing phone
     * dismisses the lock screen.
     */
    private void registerPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all callbacks for this listener. The null check covers a listener that was
     * never created.
     */
    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * currentTimeMillis % 2 yields 0 or 1, so exactly one of the two booleans is true; a time
     * ending in an odd millisecond gives false, true. A holder that is not a FrameLayout makes the
     * cast throw, and that exception is caught here.
     */
    public void loadAds(ViewGroup adsHolder, boolean isLarge) {
        long seed = System.currentTimeMillis() % 2;
        try {
            AdHelper.loadAd(WLockScreenActivity1.this, (FrameLayout) adsHolder, seed == 0, seed != 0, isLarge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ringing call removes the overlay and finishes the activity. The idle and off-hook states
     * only log.
     */
    private class CallStateListener extends PhoneStateListener {
        public CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incoming) {
            super.onCallStateChanged(state, incoming);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");
                    dismissLockScreen();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 111");
                    break;
            }
        }
    }

    /**
     * Stays null until onCreate creates it, which unregisterPhoneListener checks.
     */
    private CallStateListener phoneStateListener = null;

    /**
     * This and the other posting callbacks hand their data to the handler so views are changed on
     * the thread that created it. The success argument is not read; the data is used as given.
     */
    @Override
    public void onDailyForecastReady(final List<HashMap<String, String>> listDailyForecast, int success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDailyForecast(listDailyForecast);
            }
        });
    }

    private void updateDailyForecast(List<HashMap<String, String>> listDailyForecast) {
        buildDailyChart(listDailyForecast);
    }

    @Override
    public void onHighLowReady(final HashMap<String, String> dailyInfo, int success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHighLow(dailyInfo);
            }
        });
    }

    @Override
    public void onHourlyForecastReady(final List<HashMap<String, String>> listHourlyForecast, int success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHourlyForecast(listHourlyForecast);
            }
        });
    }

    @Override
    public void onCurrentConditionReady(final HashMap<String, String> currentWeatherData, int success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentWeather(currentWeatherData);
            }
        });
    }

    /**
     * Each value is built from the keys that match the unit settings, for example
     * precip_today_metric "2.5" becomes "2.5 mm". A missing key gives null, and concatenation then
     * turns it into text such as "null mm".
     */
    private void updateCurrentWeather(HashMap<String, String> currentWeatherData) {
        onInfoValue(R.string.humidity, currentWeatherData.get("relative_humidity"));
        String precip = "";
        String visibility = "";
        String dewPoint = "";
        String pressure = "";

        if (WeatherUtils.settings.useImperial) {
            precip = currentWeatherData.get("precip_today_in") + " in";
        } else {
            precip = currentWeatherData.get("precip_today_metric") + " mm";
        }
        onInfoValue(R.string.precipitation, precip);

        if (WeatherUtils.settings.useCelsius) {
            dewPoint = currentWeatherData.get("dewpoint_c") + "°";
        } else {
            dewPoint = currentWeatherData.get("dewpoint_f") + "°";
        }
        onInfoValue(R.string.dewpoint, dewPoint);

        if (WeatherUtils.settings.useImperial) {
            pressure = currentWeatherData.get("pressure_in") + " in";
        } else {
            pressure = currentWeatherData.get("pressure_mb") + " mbar";
        }
        onInfoValue(R.string.pressure, pressure);

        if (WeatherUtils.settings.useImperial) {
            visibility = currentWeatherData.get("visibility_mi") + " mi";
        } else {
            visibility = currentWeatherData.get("visibility_km") + " km";
        }

        onInfoValue(R.string.visibility, visibility);

        // Needs fillInfoItems to have run; with an empty list, get(0) throws inside the posted
        // Runnable. The indices follow the order fixed in fillInfoItems.
        infoItems.get(0).value = WeatherUtils.capitalize(currentWeatherData.get("relative_humidity"));
        infoItems.get(1).value = WeatherUtils.capitalize(precip);
        infoItems.get(3).value = WeatherUtils.capitalize(dewPoint);
        infoItems.get(4).value = WeatherUtils.capitalize(pressure);
        // Visibility is stored without capitalize, unlike the other rows.
        infoItems.get(2).value = visibility;
        // A full refresh, because five of the six cells change at once.
        infoAdapter.notifyDataSetChanged();

        if (WeatherUtils.settings.useCelsius) {
            temperature = currentWeatherData.get("temp_c") + "°";
        } else {
            temperature = currentWeatherData.get("temp_f") + "°";
        }
        weatherDescription = currentWeatherData.get("weather");
        bgIconUrl = currentWeatherData.get("icon_url");
        // currentIndex never changes in this class and stays 0, which matches the key 0 that
        // applyBackgroundFilter reads.
        AppCache.iconUrls.put(currentIndex, currentWeatherData.get("icon_url"));
        Logger.log("bgIconUrl2=" + bgIconUrl);
        try {
            String iconUrl = currentWeatherData.get("icon_url");
            // The file name between the last "/" and the last "." gives the drawable name, so
            // "x/y/rain.gif" becomes "ic_rain". getIdentifier returns 0 when no such drawable
            // exists. A null URL or one with no dot throws, the exception is caught, and iconResId
            // keeps its previous value.
            String icon = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("."));

            iconResId = getResources().getIdentifier("ic_" + icon, "drawable",
                    getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSunTimesReady(final HashMap<String, String> astronomyData, int success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSunTimes(astronomyData);
            }
        });
    }

    /**
     * Hour and minute are joined with ":", so "6" and "45" become "6:45", and that goes through
     * to12Hour unless 24-hour time is on. Row 5 shows "sunrise/sunset", and only that cell is
     * refreshed.
     */
    private void updateSunTimes(HashMap<String, String> astronomyData) {
        String sunriseSimple = astronomyData.get("sunrise_hour")
                + ":" + astronomyData.get("sunrise_minute");
        sunrise = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(sunriseSimple) : sunriseSimple;

        String sunsetSimple = astronomyData.get("sunset_hour")
                + ":" + astronomyData.get("sunset_minute");
        sunset = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(sunsetSimple) : sunsetSimple;

        infoItems.get(5).value = sunrise + "/" + sunset;
        infoAdapter.notifyItemChanged(5);
    }

    /**
     * Stores high, low, local date and local time for onWeatherLoadFinished. TimeUtils returns the
     * date at index 0 and the time at index 1 for the tz_long zone. dateTime joins them with a
     * space, and localTime keeps only the formatted time.
     */
    private void updateHighLow(HashMap<String, String> dailyInfo) {
        String high = "";
        String low = "";

        if (WeatherUtils.settings.useCelsius) {
            high = dailyInfo.get("high_celsius") + "°";
            low = dailyInfo.get("low_celsius") + "°";
        } else {
            high = dailyInfo.get("high_fahrenheit") + "°";
            low = dailyInfo.get("low_fahrenheit") + "°";
        }
        String highLowStr = getString(R.string.high) + " " + high + "     " + getString(R.string.low) + " " + low;
        this.highTemperature = high;
        this.lowTemperature = low;
        String tzLong = dailyInfo.get("tz_long");
        String[] dateTimeTmp = TimeUtils.getDateTimeForTimeZone(tzLong);
        String dateLocalCurrent = dateTimeTmp[0];
        String timeLocalCurrent = dateTimeTmp[1];
        String timeLocalCurrentTemp = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(timeLocalCurrent) : timeLocalCurrent;
        dateTime = dateLocalCurrent + " " + timeLocalCurrentTemp;
        localTime = timeLocalCurrentTemp;
    }

    private void updateHourlyForecast(List<HashMap<String, String>> listHourlyForecast) {
        buildHourlyChart(listHourlyForecast);
    }

    /**
     * Builds one chart item per hourly entry, numbered by list index and labelled "hour:min" in
     * the chosen clock format. The chart is laid out against the screen width. hourlyItems is
     * cleared and refilled in place because the icon adapter holds that same list; the adapter is
     * notified later, in onDrawFinished.
     */
    private void buildHourlyChart(List<HashMap<String, String>> listHourlyForecast) {
        ArrayList<HourlyChartItem> hourlyChartData = new ArrayList<>();
        hourlyChartData.clear();
        for (int i = 0; i < listHourlyForecast.size(); i++) {
            HashMap<String, String> weatherValues = listHourlyForecast.get(i);

            String timeItem = weatherValues.get("hour")
                    + ":" + weatherValues.get("min");
            // A missing or non-numeric temperature, -999, is drawn as 0, as on the forecast page.
            int temp = WeatherUtils.parseTemperature(WeatherUtils.settings.useCelsius ? weatherValues.get("temp_metric") :
                    weatherValues.get("temp_english"));
            hourlyChartData.add(new HourlyChartItem(i, temp == -999 ? 0 : temp,
                    WeatherUtils.settings.use24Hour ? timeItem : WeatherUtils.to12Hour(timeItem), weatherValues.get("icon_url")));
        }

        hourlyChart.setItems(hourlyChartData, WeatherUtils.getScreenSize(this)[0]);
        hourlyItems.clear();
        Logger.log("SIZE HOURLY=" + listHourlyForecast.size());
        hourlyItems.addAll(ForecastMapper.toHourlyForecasts(listHourlyForecast));
    }

    /**
     * Copies column spacing, chart height and icon coordinates from the drawn hourly chart into
     * the icon adapter, so the icons line up with the chart's columns, then redraws the row.
     */
    @Override
    public void onDrawFinished() {
        Logger.log(TAG, "onHourlyChartDrawnFinished aaaa123");
        hourlyIconAdapter.setColumnDistance(hourlyChart.getDistance2Cols());
        hourlyIconAdapter.setChartHeight(hourlyChart.getHeightView());
        hourlyIconAdapter.setIconCoords(hourlyChart.getListIconCoords());
        hourlyIconAdapter.notifyDataSetChanged();
    }

    /**
     * Does the same as onDrawFinished for the daily chart and its icon row.
     */
    @Override
    public void onDrawFinished2() {
        Logger.log(TAG, "onDailyChartDrawnFinished 456");
        dailyIconAdapter.setColumnDistance(dailyChart.getDistance2Cols());
        dailyIconAdapter.setChartHeight(dailyChart.getHeightView());
        dailyIconAdapter.setIconCoords(dailyChart.getListIconCoords());
        dailyIconAdapter.notifyDataSetChanged();
    }

    /**
     * Stays -1 until an icon lookup succeeds, and becomes 0 when the lookup finds no matching
     * drawable.
     */
    private int iconResId = -1;

    /**
     * The last step of a load, and not posted through the handler. If circleWeatherView is still
     * null and page 0 is not in pageViews, the lookup throws, the exception is caught, and the
     * method returns early. That skips stopping the spinner, the ads and the background.
     */
    @Override
    public void onWeatherLoadFinished(int success) {
        Logger.log("onLoadWeatherInfoFinished", sunrise, sunset, localTime, temperature, lowTemperature, highTemperature, weatherDescription, dateTime, iconResId);
        try {
            if (circleWeatherView == null) {
                circleWeatherView = pageViews.get("PREFIX_LOCATION" + 0).findViewById(R.id.circle_weatherview);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        circleWeatherView.setData(sunrise, sunset, localTime, temperature, lowTemperature, highTemperature, weatherDescription, dateTime, iconResId);
        stopRefreshing();
        loadAds(admobHolder, true);
        loadAds(admobHolderSmall, false);
        try {
            applyBackgroundFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRefreshing() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Builds one item per day from the high and low for the chosen unit, numbered by index and
     * labelled with the short weekday. For example, a high of "30" with a missing low becomes low
     * 30, high 30. dailyItems is refilled in place for the daily icon adapter, which
     * onDrawFinished2 notifies.
     */
    private void buildDailyChart(List<HashMap<String, String>> dailyForecast) {
        ArrayList<DailyChartItem> dailyChartData = new ArrayList<>();
        dailyChartData.clear();
        for (int i = 0; i < dailyForecast.size(); i++) {
            HashMap<String, String> weatherValues = dailyForecast.get(i);
            String highStr = "";
            String lowStr = "";

            if (WeatherUtils.settings.useCelsius) {
                highStr = weatherValues.get("high_celsius");
                lowStr = weatherValues.get("low_celsius");
            } else {
                highStr = weatherValues.get("high_fahrenheit");
                lowStr = weatherValues.get("low_fahrenheit");
            }
            int high = WeatherUtils.parseTemperature(highStr);
            int low = WeatherUtils.parseTemperature(lowStr);
            // -999 marks a missing value; fall back to the other bound or zero
            if (low == -999) {
                if (high == -999) {
                    low = high = 0;
                } else {
                    low = high;
                }
            } else if (high == -999) {
                high = low;
            }
            dailyChartData.add(new DailyChartItem(i, low, high,
                    weatherValues.get("weekday_short"),
                    weatherValues.get("icon_url")));
        }

        dailyChart.setItems(dailyChartData, WeatherUtils.getScreenSize(this)[0]);
        dailyItems.clear();
        Logger.log("SIZE DAILY=" + dailyForecast.size());
        dailyItems.addAll(ForecastMapper.toDailyForecasts(dailyForecast));
    }

    /**
     * These are the same list objects handed to the icon adapters in initCharts. The chart
     * builders clear and refill them rather than replacing them, so the adapters keep seeing the
     * current data. They are null until initCharts runs.
     */
    private List<HourlyForecast> hourlyItems = null;
    private List<DailyForecast> dailyItems = null;

    /**
     * Registers this activity as the draw listener for both charts and gives each icon row a fresh
     * list and adapter. initPageViews calls it while building page 0.
     */
    private void initCharts(View rootView) {
        hourlyChart = rootView.findViewById(R.id.hourly_chart);
        hourlyChart.setListener(WLockScreenActivity1.this);

        dailyChart = rootView.findViewById(R.id.daily_chart);
        dailyChart.setListener(WLockScreenActivity1.this);

        hourlyRecycler = rootView.findViewById(R.id.rv_icon_hourly);
        hourlyItems = new ArrayList<>();
        hourlyIconAdapter = new HourlyIconAdapter(WLockScreenActivity1.this, hourlyItems);
        setupRecycler(this, hourlyRecycler, hourlyIconAdapter, LinearLayoutManager.HORIZONTAL);

        dailyRecycler = rootView.findViewById(R.id.rv_icon_daily);
        dailyItems = new ArrayList<>();
        dailyIconAdapter = new DailyIconAdapter(WLockScreenActivity1.this, dailyItems);
        setupRecycler(WLockScreenActivity1.this, dailyRecycler, dailyIconAdapter, LinearLayoutManager.HORIZONTAL);
    }

    private void setupRecycler(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter, int orientation) {
        // Nested scrolling is turned off so these rows do not take part in the parent's nested
        // scrolling.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * getCount returns pageCount, which stays 1, so the pager asks only for position 0. The
     * adapter writes its views straight into the activity's fields.
     */
    class WeatherPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private static final int HEADER_HEIGHT = 280;
        private static final int ITEM_HEIGHT = 132;
        private int pageCount = 1;
        private SwipeRefreshLayout pullRefresh;
        private SwipeRefreshLayout secondaryRefresh;

        public WeatherPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity of key and view is
         * the test.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Only position 0 inflates a page. The adapter itself adds the view to the container, as
         * PagerAdapter requires.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View rootView = null;
            if (position == 0) {
                rootView = inflatePage(container);
            }
            
            // The tag and the pageViews key share the form "PREFIX_LOCATION" + position.
            // onWeatherLoadFinished looks up "PREFIX_LOCATION0".
            rootView.setTag("PREFIX_LOCATION" + position);
            pageViews.put("PREFIX_LOCATION" + position, (ViewGroup) rootView);
            bindTimeViews((ViewGroup) rootView, position);
            container.addView(rootView);
            return rootView;
        }

        /**
         * Wires page 0 into the activity: circle view, scroll blur, charts, info grid, ad holders,
         * pull-to-refresh and location name. fillInfoItems must run before InfoAdapter is created.
         * The grid decoration gets 6 / 3 = 2 rows for three columns.
         */
        private void initPageViews(View rootView) {
            Log.d(TAG, "initViews====");
            circleWeatherView = rootView.findViewById(R.id.circle_weatherview);
            setupScrollBlur(rootView, true);

            tvMoreHourly = rootView.findViewById(R.id.tv_more_hourly);
            tvMoreHourly.setVisibility(View.GONE);

            tvMoreDaily = rootView.findViewById(R.id.tv_more_daily);
            tvMoreDaily.setVisibility(View.GONE);

            initCharts(rootView);

            infoRecyclerView = rootView.findViewById(R.id.rv_info);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
            infoRecyclerView.setLayoutManager(layoutManager);

            fillInfoItems();
            infoAdapter = new InfoAdapter(context, infoItems);
            infoRecyclerView.setAdapter(infoAdapter);
            infoRecyclerView.addItemDecoration(new GridDecoration(context, 3f, Color.GRAY, Color.TRANSPARENT, layoutManager.getSpanCount(), infoItems.size() / layoutManager.getSpanCount()));

            admobHolder = rootView.findViewById(R.id.admob_holder);
            admobHolderSmall = rootView.findViewById(R.id.admob_holder_small);

            swipeRefresh = rootView.findViewById(R.id.container);
            swipeRefresh.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            // Repeats loadWeather's request, except that an empty location list only stops the
            // spinner instead of dismissing the lock screen.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> weatherLocationList = WeatherUtils.getLocations();
                    Logger.log(TAG, "ItemWeatherLocation size=" + weatherLocationList.size());
                    if (weatherLocationList.size() > 0) {
                        ItemWeatherLocation itemWeatherLocation = weatherLocationList.get(0);
                        startWeatherService(itemWeatherLocation, false);
                    } else {
                        WeatherUtils.stopRefreshing(swipeRefresh);
                    }
                }
            });

            locationName = rootView.findViewById(R.id.tv_name_location);
            locationName.setVisibility(View.VISIBLE);
            locationName.setSelected(true);
        }

        /**
         * Clearing first means a repeated call does not duplicate rows. The order of the six adds
         * sets the indices that the update methods write to.
         */
        private void fillInfoItems() {
            infoItems.clear();
            InfoItem iHumidity = new InfoItem();
            iHumidity.title = WeatherUtils.capitalize(context.getString(R.string.humidity));
            iHumidity.iconRes = R.drawable.ic_humidity;
            infoItems.add(iHumidity);

            InfoItem iPrecipitation = new InfoItem();
            iPrecipitation.title = WeatherUtils.capitalize(context.getString(R.string.precipitation));
            iPrecipitation.iconRes = R.drawable.ic_precipitation;
            infoItems.add(iPrecipitation);

            InfoItem iVisibility = new InfoItem();
            iVisibility.title = WeatherUtils.capitalize(context.getString(R.string.visibility));
            iVisibility.iconRes = R.drawable.ic_visibility;
            infoItems.add(iVisibility);

            InfoItem iDewPoint = new InfoItem();
            iDewPoint.title = WeatherUtils.capitalize(context.getString(R.string.dewpoint));
            iDewPoint.iconRes = R.drawable.ic_dewpoint;
            infoItems.add(iDewPoint);

            InfoItem iPressure = new InfoItem();
            iPressure.title = WeatherUtils.capitalize(context.getString(R.string.pressure));
            iPressure.iconRes = R.drawable.ic_temper;
            infoItems.add(iPressure);

            InfoItem iSun = new InfoItem();
            iSun.title = WeatherUtils.capitalize(context.getString(R.string.sun));
            iSun.iconRes = R.drawable.ic_sun2;
            infoItems.add(iSun);
        }

        /**
         * Not attached to the container here, because instantiateItem adds it. Attaching it twice
         * would throw, since the view would already have a parent.
         */
        private View inflatePage(ViewGroup container) {
            // The content view of a page
            View rootView = inflater.inflate(R.layout.w_content_weather, container, false);
            initPageViews(rootView);
            return rootView;
        }

        /**
         * Uses the same coin flip as loadAds, always with isLarge true, and the adapter's context.
         */
        private void loadPageAds(ViewGroup admobHolder, int position, String adsUnitId) {
            long seed = System.currentTimeMillis() % 2;
            try {
                AdHelper.loadAd(context, (FrameLayout) admobHolder, seed == 0, seed != 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets up the refresh layout found in rootView and returns it. An empty location list
         * stops that layout's spinner instead of loading.
         */
        private SwipeRefreshLayout setupRefresh(View rootView, final SwipeRefreshLayout pullRefresh) {
            final SwipeRefreshLayout pullRefresh1 = rootView.findViewById(R.id.container);
            pullRefresh1.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            pullRefresh1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> weatherLocationList = WeatherUtils.getLocations();
                    Logger.log(TAG, "ItemWeatherLocation size=" + weatherLocationList.size());
                    if (weatherLocationList.size() > 0) {
                        ItemWeatherLocation itemWeatherLocation = weatherLocationList.get(0);
                        startWeatherService(itemWeatherLocation, false);
                    } else {
                        WeatherUtils.stopRefreshing(pullRefresh1);
                    }
                }
            });

            return pullRefresh1;
        }

        /**
         * Inflates a page from the edit-location layout without attaching it, then passes it to
         * bindEditPage.
         */
        private View inflateEditPage(ViewGroup container) {
            View rootView = inflater.inflate(R.layout.activity_w_edit_location, container, false);
            bindEditPage(rootView);
            return rootView;
        }

        private void bindEditPage(View rootView) {
        }
    }

    /**
     * Null until inflateLockView runs. Every posting callback needs it.
     */
    private Handler handler = null;

    private int currentIndex = 0;

    /**
     * Maps "PREFIX_LOCATION" plus the position to that page's root view. onWeatherLoadFinished
     * reads entry 0 from it.
     */
    private Map<String, ViewGroup> pageViews = null;

    /**
     * Holds the icon URL from the latest current-conditions result.
     */
    public String bgIconUrl = null;

    /**
     * The background always comes from the icon URL cached under key 0: icon URL to icon name,
     * then to background mode.
     */
    public void applyBackgroundFilter() {
        Logger.log("curPage=0_mIdx=" + currentIndex);
        int resIndex = WeatherUtils.getBackgroundMode(WeatherUtils.getIconName(AppCache.iconUrls.get(0)));
        WeatherUtils.applyBackground(backgroundWeather, resIndex);
    }

    @Override
    protected void onDestroy() {
        WeatherUtils.applyBackground(backgroundWeather, -1);
        // Destroyed without a dismiss, e.g. recreated: the overlay and the registrations go too.
        dismissLockScreen();
        // super.onDestroy runs last, after the overlay and the registrations have been handled.
        super.onDestroy();
    }
}
