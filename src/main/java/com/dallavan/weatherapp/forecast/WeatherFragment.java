/*
 * Shows one location's weather as a page: it starts loads through the activity's weather loader
 * and receives results through the WeatherService listener callbacks. Each callback posts its work
 * to a Handler. That work fills the info grid, stores text for the circle view, or rebuilds the
 * hourly or daily chart and refills the icon lists' data. When a load finishes, the stored text
 * goes to the circle view, the spinner stops, ads load once and the activity background follows
 * the icon of the page on screen. The charts report back after drawing so the icon adapters can
 * copy column spacing, height and icon positions.
 */
package com.dallavan.weatherapp.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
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
import com.dallavan.weatherapp.utils.NavigationUtils;
import com.dallavan.weatherapp.utils.TimeUtils;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.models.DailyForecast;
import com.dallavan.weatherapp.models.HourlyForecast;
import com.dallavan.weatherapp.models.InfoItem;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceTracker;
import com.dallavan.weatherapp.services.WeatherService;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to both charts' draw-finished events and to the weather service; the service side is
 * connected by registering with ServiceTracker under a per-tab key, not through a setter here.
 */
public class WeatherFragment extends BaseFragment implements DailyChart.DailyChartListener, HourlyChart.HourlyChartListener
    , WeatherService.WeatherServiceListener {
    private static final String TAG = WeatherFragment.class.getSimpleName();
    private CircleWeatherView circleWeatherView;

    /**
     * Text pieces collected from separate callbacks (sun times, high/low, current conditions) and
     * held until onWeatherLoadFinished passes them all to the circle view at once; each stays null
     * until its callback has run.
     */
    private String sunrise;
    private String sunset;
    private String localTime;
    private String temperature;
    private String lowTemp;
    private String highTemp;
    private String weatherDescription;
    private String localTimeInfo;
    private RecyclerView infoRecyclerView;
    private InfoAdapter infoAdapter;
    private SwipeRefreshLayout refreshLayout;
    private HourlyChart hourlyChart;
    private DailyChart dailyChart;
    private ImageView backgroundImage;
    private RecyclerView hourlyIconList, dailyIconList;
    private HourlyIconAdapter hourlyIconAdapter;
    private DailyIconAdapter dailyIconAdapter;

    private ViewGroup admobHolder;
    private FrameLayout admobHolderSmall;

    private TextView moreHourlyText, moreDailyText;

    private final int ROW_TYPE_0 = 0;
    private final int ROW_TYPE_1 = 1;
    private final int ROW_TYPE_2 = 2;
    private final int ROW_TYPE_3 = 3;
    private final int ROW_TYPE_4 = 4;
    private final int ROW_TYPE_5 = 5;

    /**
     * Location this page shows; read from the fragment arguments in onViewCreated and passed to
     * the loader on each load.
     */
    public ItemWeatherLocation location = null;
    /**
     * Icon URL from the last current-conditions result; forwarded to both detail pages under
     * EXTRA_WEATHER_ICON_URL.
     */
    public String weatherIconUrl = null;
    /**
     * Created in onCreate; every service callback posts its work here so view updates run on the
     * thread that created the fragment.
     */
    private Handler handler = null;
    /**
     * Position of this page among the saved locations; it keys the tracker registration, the
     * AppCache icon map and the entry changed by the save methods, and tab 0 refreshes through the
     * current location.
     */
    private int tabIndex = 0;
    /**
     * Drawable id looked up from the icon URL's file name; stays -1 until a lookup runs, and
     * getIdentifier gives 0 when no drawable has that name.
     */
    private int iconResId = -1;
    /**
     * Set on the first finished load so ads are requested once per fragment instance, not after
     * every refresh.
     */
    private boolean adsShown = false;
    private HashMap<Integer, View> infoViews = new HashMap<>();

    /**
     * Backing lists passed to the icon adapters in initChartViews; updates clear and refill these
     * same objects rather than replacing them.
     */
    private List<HourlyForecast> hourlyItems = null;
    private List<DailyForecast> dailyItems = null;
    /**
     * Six grid entries in a fixed order: humidity, precipitation, visibility, dewpoint, pressure,
     * sun. The update methods write values by index, so this order must match loadInfoItems.
     */
    private List<InfoItem> infoItems = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-argument Handler binds to the Looper of the current thread, which for onCreate is
        // the main thread.
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.w_content_weather, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab index keeps its default of 0 when the argument is missing; the arguments bundle
        // itself must be set by whoever creates the fragment.
        tabIndex = getArguments().getInt("EXTRA_TAB_INDEX", tabIndex);
        location = getArguments().getParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION");
        // Runs after inflation because initViews and the chart setup look up children through
        // getView().
        initViews(getView());
    }

    private void initViews(View view) {
        Log.d(TAG, "initViews====");
        circleWeatherView = view.findViewById(R.id.circle_weatherview);
        // The background image belongs to the activity and is shared by all pages, so alpha
        // changes here affect the whole screen.
        backgroundImage = ((MainActivity) getActivity()).getBackgroundImage();
        backgroundImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
        // Starts half transparent; the scroll listener raises the alpha as the content scrolls up.
        setBackgroundAlpha(0.5f);
        setupScrollAlpha(true);
        moreHourlyText = view.findViewById(R.id.tv_more_hourly);
        moreDailyText = view.findViewById(R.id.tv_more_daily);

        initChartViews();

        infoRecyclerView = view.findViewById(R.id.rv_info);
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        infoRecyclerView.setLayoutManager(mLayoutManager);
        // The items must exist before the adapter and decoration are built, since the decoration's
        // row count comes from the list size.
        loadInfoItems();
        infoAdapter = new InfoAdapter(context, infoItems);
        infoRecyclerView.setAdapter(infoAdapter);
        // Row count is integer division of items by spans: 6 items over 3 spans gives 2 rows.
        infoRecyclerView.addItemDecoration(new GridDecoration(context, 3.0F, Color.GRAY, Color.TRANSPARENT, mLayoutManager.getSpanCount(), infoItems.size() / mLayoutManager.getSpanCount()));
        refreshLayout = view.findViewById(R.id.container);
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The first tab follows the device location, so its loader is reset and asked for
                // the current location instead of reloading the stored one.
                if (tabIndex == 0) {
                    ((MainActivity) context).getWeatherLoader().reset();
                    ((MainActivity) context).getWeatherLoader().loadCurrentLocation(tabIndex);
                } else {
                    refreshWeather();
                }
            }
        });

        // Ad containers are only looked up here; loadAds fills them after the first finished load.
        admobHolder = view.findViewById(R.id.admob_holder);
        admobHolderSmall = view.findViewById(R.id.admob_holder_small);
    }

    private void loadInfoItems() {
        // Clearing first keeps the list at exactly six entries if this runs again.
        infoItems.clear();

        InfoItem item1 = new InfoItem();
        item1.title = WeatherUtils.capitalize(context.getString(R.string.humidity));
        item1.iconRes = R.drawable.ic_humidity;
        infoItems.add(item1);

        InfoItem item2 = new InfoItem();
        item2.title = WeatherUtils.capitalize(context.getString(R.string.precipitation));
        item2.iconRes = R.drawable.ic_precipitation;
        infoItems.add(item2);

        InfoItem item3 = new InfoItem();
        item3.title = WeatherUtils.capitalize(context.getString(R.string.visibility));
        item3.iconRes = R.drawable.ic_visibility;
        infoItems.add(item3);

        InfoItem item4 = new InfoItem();
        item4.title = WeatherUtils.capitalize(context.getString(R.string.dewpoint));
        item4.iconRes = R.drawable.ic_dewpoint;
        infoItems.add(item4);

        InfoItem item5 = new InfoItem();
        item5.title = WeatherUtils.capitalize(context.getString(R.string.pressure));
        item5.iconRes = R.drawable.ic_temper;
        infoItems.add(item5);

        InfoItem item6 = new InfoItem();
        item6.title = WeatherUtils.capitalize(context.getString(R.string.sun));
        item6.iconRes = R.drawable.ic_sun2;
        infoItems.add(item6);
    }

    /**
     * Sets this fragment as listener on both charts so they report when drawing ends, and binds
     * each icon strip to a fresh empty list that later chart updates refill.
     */
    private void initChartViews() {
        hourlyChart = getView().findViewById(R.id.hourly_chart);
        hourlyChart.setListener(this);
        dailyChart = getView().findViewById(R.id.daily_chart);
        dailyChart.setListener(this);

        hourlyIconList = getView().findViewById(R.id.rv_icon_hourly);
        hourlyItems = new ArrayList<>();
        hourlyIconAdapter = new HourlyIconAdapter(context, hourlyItems);
        setupHorizontalList(context, hourlyIconList, hourlyIconAdapter, LinearLayoutManager.HORIZONTAL);

        dailyIconList = getView().findViewById(R.id.rv_icon_daily);
        dailyItems = new ArrayList<>();
        dailyIconAdapter = new DailyIconAdapter(context, dailyItems);
        setupHorizontalList(context, dailyIconList, dailyIconAdapter, LinearLayoutManager.HORIZONTAL);
    }

    private void setupHorizontalList(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter, int orientation) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        recyclerView.setAdapter(adapter);
        // Turned off so the horizontal strip takes no part in the outer scroll view's nested
        // scrolling.
        recyclerView.setNestedScrollingEnabled(false);
    }

    private void setBackgroundAlpha(float v) {
        backgroundImage.setAlpha(v);
    }

    /**
     * With isScrollTop false no listener is attached.
     */
    private void setupScrollAlpha(boolean isScrollTop) {
        if (isScrollTop) {
            final ScrollView scrollView = getView().findViewById(R.id.nested_scroll_view);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Example with headerOffset 792: scrollY 300 gives ratio 0.38, below 0.5, so
                    // alpha stays 0.5; scrollY 600 gives 0.76 and alpha 0.76; scrollY 800 sets 1.0
                    // once and is skipped while the alpha is already 1.0.
                    int scrollY = scrollView.getScrollY();

                    float alpha = 0.5F;
                    // At scrollY 0 no alpha is set, so the image keeps the alpha from the last
                    // nonzero position.
                    if (scrollY != 0) {
                        int headerOffset = getHeaderOffset();
                        Logger.log("onScrollChange2", headerOffset, scrollY, scrollY * 1.0F / headerOffset);

                        if (scrollY >= headerOffset && Float.compare(backgroundImage.getAlpha(), 1.0F) != 0) {
                            setBackgroundAlpha(1.0F);
                        } else if (scrollY < headerOffset) {
                            float ratio = scrollY * 1.0F / headerOffset;
                            // Ratios under 0.5 keep the 0.5 floor, so within this listener the
                            // image is set no fainter than its starting alpha.
                            if (Float.compare(ratio, 0.5f) >= 0) {
                                alpha = ratio;
                            }
                            setBackgroundAlpha(alpha);
                        }
                    }
                }
            });
        }
    }

    /**
     * Registers before loading so callbacks fired during the load reach this fragment; the key
     * joins the class name and tabIndex, the same key onDestroy unregisters.
     */
    private void loadWeatherData() {
        // The spinner stays on until onWeatherLoadFinished or the catch below hides it.
        refreshLayout.setRefreshing(true);
        ServiceTracker.getInstance().register(this, WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        try {
            ((MainActivity) context).getWeatherLoader().load(location, tabIndex);
        } catch (Exception ex) {
            // Only exceptions thrown synchronously by load land here; the spinner is stopped
            // because no finish callback will follow from this call.
            ex.printStackTrace();
            hideRefreshing();
        }
    }

    public void refreshWeather() {
        loadWeatherData();
    }

    public ItemWeatherLocation getLocation() {
        return location;
    }

    public void setLocation(ItemWeatherLocation location) {
        this.location = location;
    }

    @Override
    public void onDailyForecastReady(final List<HashMap<String, String>> list, int serverId) {
        // The more-button is bound only while the fragment is attached, but the chart is updated
        // either way.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    ForecastMapper.bindMoreButton(context, moreDailyText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDailyDetail(list);
                        }
                    });
                }

                updateDailyChart(list);
            }
        });
    }

    /**
     * Turns each daily map into a chart point in the unit chosen in settings, lays the chart out
     * across the screen width less two margins, then refills the icon list's data.
     */
    private void updateDailyChart(List<HashMap<String, String>> list) {
        ArrayList<DailyChartItem> dataList = new ArrayList<>();
        dataList.clear();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> hashMap = list.get(i);
            // The key follows the Celsius setting, and high and low always come from the same
            // unit.
            String highStr = WeatherUtils.settings.useCelsius ? hashMap.get("high_celsius") : hashMap.get("high_fahrenheit");
            String lowStr = WeatherUtils.settings.useCelsius ? hashMap.get("low_celsius") : hashMap.get("low_fahrenheit");
            int low = WeatherUtils.parseTemperature(lowStr);
            int high = WeatherUtils.parseTemperature(highStr);

            // A -999 from parseTemperature is handled as absent: one absent bound copies the
            // other, so low -999 with high 21 becomes 21/21, and both absent becomes 0/0.
            if (low == -999 && high == -999) {
                low = 0;
                high = 0;
            } else if (low == -999) {
                low = high;
            } else if (high == -999) {
                high = low;
            }

            dataList.add(new DailyChartItem(i, low, high, hashMap.get("weekday_short"), hashMap.get("icon_url")));
        }
        // Example: a 1080-pixel-wide screen with a 48-pixel margin gives a chart width of 1080 -
        // 96 = 984.
        int margin = ((int) context.getResources().getDimension(R.dimen.margin_normal_size));
        dailyChart.setItems(dataList, WeatherUtils.getScreenSize(context)[0] - margin * 2);
        // Clearing and refilling keeps the same list object that was passed to the adapter's
        // constructor; the adapter is notified later, in onDrawFinished2, once the chart has
        // placed its icons.
        dailyItems.clear();
        Logger.log("SIZE DAILY=" + list.size());
        dailyItems.addAll(ForecastMapper.toDailyForecasts(list));
    }

    /**
     * Slides the more-text out first and builds the detail page only when the animation ends; the
     * daily page carries 1994 under EXTRA_WEATHERLY_ID, while the hourly one uses 1993.
     */
    private void openDailyDetail(final List<HashMap<String, String>> list) {
        NavigationUtils.animateOut(context, moreDailyText, R.anim.slide_out_right, new NavigationUtils.NavigationCallback() {
            @Override
            public void onAnimationEnd() {
                DetailFragment detailFragment = new DetailFragment();
                detailFragment.setDailyData(list);
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_WEATHERLY_ID", 1994);
                bundle.putString("EXTRA_WEATHER_ICON_URL", weatherIconUrl);
                detailFragment.setArguments(bundle);
                WeatherUtils.showFragment(context, detailFragment, DetailFragment.class.getSimpleName());
            }
        });
    }

    @Override
    public void onHighLowReady(final HashMap<String, String> hashMap, int serverId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHighLow(hashMap);
            }
        });
    }

    @Override
    public void onCurrentConditionReady(final HashMap<String, String> hashMap, int serverId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentConditions(hashMap);
            }
        });
    }

    @Override
    public void onHourlyForecastReady(final List<HashMap<String, String>> list, int serverId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleHourlyForecast(list);
            }
        });
    }

    /**
     * Formats each condition in the unit chosen in settings, writes the values into the info grid
     * by position, saves temperature and icon URL into the stored location list, and turns the
     * icon URL's file name into a drawable id.
     */
    private void updateCurrentConditions(HashMap<String, String> hashMap) {
        String humidity = hashMap.get("relative_humidity");
        onInfoValue(R.string.humidity, humidity);

        // Distances, pressure and precipitation follow the imperial setting, while
        // temperature-like values follow the separate Celsius setting.
        String precipitation = "";
        if (WeatherUtils.settings.useImperial) {
            precipitation = hashMap.get("precip_today_in") + " in";
        } else {
            precipitation = hashMap.get("precip_today_metric") + " mm";
        }
        onInfoValue(R.string.precipitation, precipitation);

        String dewpoint = (WeatherUtils.settings.useCelsius ? hashMap.get("dewpoint_c") : hashMap.get("dewpoint_f")) + "°";
        onInfoValue(R.string.dewpoint, dewpoint);

        String pressure = "";
        if (WeatherUtils.settings.useImperial) {
            pressure = hashMap.get("pressure_in") + " in";
        } else {
            pressure = hashMap.get("pressure_mb") + " mbar";
        }
        onInfoValue(R.string.pressure, pressure);

        String visibility = "";
        if (WeatherUtils.settings.useImperial) {
            visibility = hashMap.get("visibility_mi") + " mi";
        } else {
            visibility = hashMap.get("visibility_km") + " km";
        }
        onInfoValue(R.string.visibility, visibility);

        String temperature = "";
        if (WeatherUtils.settings.useCelsius) {
            temperature = hashMap.get("temp_c");
        } else {
            temperature = hashMap.get("temp_f");
        }

        // Index order matches loadInfoItems: 0 humidity, 1 precipitation, 2 visibility, 3
        // dewpoint, 4 pressure; slot 5 is filled by updateSunTimes.
        infoItems.get(0).value = hashMap.get("relative_humidity");
        infoItems.get(1).value = precipitation;
        infoItems.get(3).value = dewpoint;
        infoItems.get(4).value = pressure;
        infoItems.get(2).value = visibility;
        // One full refresh covers the five changed cells.
        infoAdapter.notifyDataSetChanged();

        // Saved without the degree sign; the field below adds the sign for display.
        saveTemperature(temperature);

        this.temperature = temperature + "°";
        this.weatherDescription = hashMap.get("weather");

        weatherIconUrl = hashMap.get("icon_url");
        // Keyed by tab so updateBackgroundForPage can look up the icon of whichever page is
        // current.
        AppCache.iconUrls.put(tabIndex, hashMap.get("icon_url"));
        saveIconUrl(hashMap.get("icon_url"));

        Logger.log("bgIconUrl2=" + weatherIconUrl);
        try {
            String iconUrl = hashMap.get("icon_url");
            // Keeps the text between the last slash and the last dot, so a URL ending in /rain.gif
            // yields rain and the name ic_rain.
            iconUrl = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("."));
            String iconName = "ic_" + iconUrl;
            iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        } catch (Exception ex) {
            // A null URL, or one with no dot after its last slash, throws in the substring step;
            // the exception is printed and iconResId keeps its earlier value.
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole saved list, changes only the entry at tabIndex, and writes the list back
     * even when no entry matched.
     */
    private void saveTemperature(String temperature) {
        List<ItemWeatherLocation> list = WeatherUtils.getLocations();
        if (list != null && list.size() > tabIndex) {
            list.get(tabIndex).setTemperature(temperature);
        }
        WeatherUtils.saveLocations(list);
    }

    /**
     * Same read, change and write pattern as saveTemperature, for the local time text.
     */
    private void saveLocalTime(String localTime) {
        List<ItemWeatherLocation> list = WeatherUtils.getLocations();
        if (list != null && list.size() > tabIndex) {
            list.get(tabIndex).setLocalTime(localTime);
        }
        WeatherUtils.saveLocations(list);
    }

    /**
     * Same read, change and write pattern as saveTemperature, for the icon URL.
     */
    private void saveIconUrl(String iconUrl) {
        List<ItemWeatherLocation> list = WeatherUtils.getLocations();
        if (list != null && list.size() > tabIndex) {
            list.get(tabIndex).setIconUrl(iconUrl);
        }
        WeatherUtils.saveLocations(list);
    }


    @Override
    public void onSunTimesReady(final HashMap<String, String> hashMap, int serverId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSunTimes(hashMap);
            }
        });
    }

    /**
     * Joins hour and minute with a colon, so 6 and 42 give 6:42, and converts to 12-hour form when
     * the 24-hour setting is off; the combined sunrise/sunset text fills slot 5.
     */
    private void updateSunTimes(HashMap<String, String> hashMap) {
        String sunRiseStr = hashMap.get("sunrise_hour") + ":" + hashMap.get("sunrise_minute");
        sunRiseStr = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(sunRiseStr) : sunRiseStr;
        this.sunrise = sunRiseStr;

        String sunSetStr = hashMap.get("sunset_hour") + ":" + hashMap.get("sunset_minute");
        sunSetStr = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(sunSetStr) : sunSetStr;
        this.sunset = sunSetStr;

        infoItems.get(5).value = sunRiseStr + "/" + sunSetStr;
        // Only slot 5 changed, so a single-item notify is enough.
        infoAdapter.notifyItemChanged(5);
    }

    /**
     * Stores high and low with a degree sign and derives the local time from the tz_long zone
     * name.
     */
    private void updateHighLow(HashMap<String, String> hashMap) {
        String high = (WeatherUtils.settings.useCelsius ? hashMap.get("high_celsius") : hashMap.get("high_fahrenheit")) + "°";
        String low = (WeatherUtils.settings.useCelsius ? hashMap.get("low_celsius") : hashMap.get("low_fahrenheit")) + "°";

        String highLowStr = context.getString(R.string.high) + " " + high + "     " + context.getString(R.string.low) + " " + low;

        this.highTemp = high;
        this.lowTemp = low;

        // getLocalTime's result is used with the zone label at index 0 and the time at index 1.
        String[] arr = TimeUtils.getLocalTime(hashMap.get("tz_long"));
        String localTime = arr[1];
        localTime = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(localTime) : localTime;
        String localZone = arr[0];
        // Saved after the 12-hour conversion, so the stored text follows the current clock
        // setting.
        saveLocalTime(localTime);
        this.localTimeInfo = localZone + " " + localTime;
        this.localTime = localTime;
    }

    /**
     * Same steps as the daily callback: bind the more-button while attached, then rebuild the
     * chart.
     */
    private void handleHourlyForecast(final List<HashMap<String, String>> list) {
        Logger.log("bgIconUrl3=" + weatherIconUrl);

        if (isAdded()) {
            ForecastMapper.bindMoreButton(context, moreHourlyText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHourlyDetail(list);
                }
            });
        }

        updateHourlyChart(list);
    }

    /**
     * Integer division drops the remainder: 24 items give the first 8, and fewer than 3 give none.
     */
    private List<HashMap<String, String>> takeFirstThird(List<HashMap<String, String>> list) {
        List<HashMap<String, String>> ret = new ArrayList<>();
        for (int i = 0; i < list.size() / 3; i++) {
            ret.add(list.get(i));
        }
        return ret;
    }

    /**
     * Builds one chart point per hourly map; the temperature key follows the Celsius setting and a
     * -999 result becomes 0.
     */
    private void updateHourlyChart(List<HashMap<String, String>> list) {
        ArrayList<HourlyChartItem> dataList = new ArrayList<>();
        dataList.clear();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);
            String timeStr = map.get("hour") + ":" + map.get("min");
            int temp = WeatherUtils.parseTemperature(WeatherUtils.settings.useCelsius ? map.get("temp_metric") : map.get("temp_english"));
            if (temp == -999) {
                temp = 0;
            }

            timeStr = !WeatherUtils.settings.use24Hour ? WeatherUtils.to12Hour(timeStr) : timeStr;

            dataList.add(new HourlyChartItem(i, temp, timeStr, map.get("icon_url")));
        }
        int margin = ((int) context.getResources().getDimension(R.dimen.margin_normal_size));
        hourlyChart.setItems(dataList, WeatherUtils.getScreenSize(context)[0] - margin * 2);
        // Same list object the adapter was constructed with; onDrawFinished notifies the adapter
        // after the chart draws.
        hourlyItems.clear();

        Logger.log("SIZE HOURLY=" + list.size());
        hourlyItems.addAll(ForecastMapper.toHourlyForecasts(list));
    }

    private void openHourlyDetail(final List<HashMap<String, String>> list) {
        NavigationUtils.animateOut(context, moreHourlyText, R.anim.slide_out_right, new NavigationUtils.NavigationCallback() {
            @Override
            public void onAnimationEnd() {
                DetailFragment detailFragment = new DetailFragment();
                detailFragment.setHourlyData(list);
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_WEATHERLY_ID", 1993);
                bundle.putString("EXTRA_WEATHER_ICON_URL", weatherIconUrl);
                detailFragment.setArguments(bundle);
                WeatherUtils.showFragment(context, detailFragment, DetailFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Passes whatever earlier callbacks stored to the circle view; values not yet received go as
     * null, and iconResId as -1 if no lookup has run.
     */
    @Override
    public void onWeatherLoadFinished(int serverId) {
        Logger.log("onLoadWeatherInfoFinished", sunrise, sunset, localTime, temperature, lowTemp, highTemp, weatherDescription, localTimeInfo, iconResId);
        circleWeatherView.setData(sunrise, sunset, localTime, temperature, lowTemp, highTemp, weatherDescription, localTimeInfo, iconResId);
        hideRefreshing();
        // loadAds checks adsShown itself, so repeated finishes request ads once.
        loadAds();
        // Background errors are caught and printed so they do not propagate out of the listener
        // callback.
        try {
            updateBackgroundForPage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the activity's current page, not this tab, so a page that finishes loading off screen
     * sets the background for the page on screen; the mode comes from the icon URL cached in
     * AppCache for that page.
     */
    public void updateBackgroundForPage() {
        int curPage = ((MainActivity) context).getCurrentPage();
        Logger.log("curPage=" + curPage + "_mIdx=" + tabIndex);
        int bgMode = WeatherUtils.getBackgroundMode(WeatherUtils.getIconName(AppCache.iconUrls.get(curPage)));
        WeatherUtils.applyBackground(((MainActivity) context).getMainContainer(), bgMode);
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onLocationChanged(ItemWeatherLocation location) {
    }

    @Override
    public void onDestroy() {
        // Same key that loadWeatherData registered with.
        ServiceTracker.getInstance().unregister(WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        if (infoViews != null) {
            infoViews.clear();
            infoViews = null;
        }
        // Resets the shared main container's background with mode -1 as this page goes away.
        WeatherUtils.applyBackground(((MainActivity) context).getMainContainer(), -1);
        super.onDestroy();
    }

    public void hideRefreshing() {
        // Does nothing before initViews has run or when no refresh is showing.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after the views are created.
        refreshWeather();
    }

    /**
     * Each holder gets its own choice from the clock's parity: an even millisecond value passes
     * true then false as the two ordering flags, an odd one false then true, and the two reads can
     * differ; the last argument is true for the large holder only.
     */
    private void loadAds() {
        if (!adsShown) {
            adsShown = true;
            if (admobHolder != null && isAdded()) {
                boolean isBannerFirst = System.currentTimeMillis() % 2 == 0;
                AdHelper.loadAd(context, (FrameLayout) admobHolder, isBannerFirst, !isBannerFirst, true);
            }
            if (admobHolderSmall != null && isAdded()) {
                boolean isBannerFirst = System.currentTimeMillis() % 2 == 0;
                AdHelper.loadAd(context, admobHolderSmall, isBannerFirst, !isBannerFirst, false);
            }
        }
    }

    /**
     * Inflates one label/value row, records it in infoViews under its label resource id, and
     * appends it to the parent.
     */
    private void addInfoRow(LinearLayout parent, int idx, int labelId, String value) {
        Context context = parent.getContext();
        View view = View.inflate(context, R.layout.information_ext_1, null);
        ((TextView) view.findViewById(R.id.tv_information_ext_label)).setText(context.getString(labelId));
        ((TextView) view.findViewById(R.id.tv_information_ext_value)).setText(value);
        infoViews.put(labelId, view);
        parent.addView(view);
    }

    private void onInfoValue(int id, String value) {
    }

    // Scroll distance at which the background image becomes fully opaque
    private int getHeaderOffset() {
        // Example: a 1920-pixel-tall screen with a 168-pixel toolbar gives 960 - 168 = 792.
        return (int) (WeatherUtils.getScreenSize(context)[1] / 2.0F - WeatherUtils.getToolbarHeight(context));
    }

    /**
     * Called by the hourly chart after it draws; copies its column spacing, height and icon
     * coordinates into the icon adapter so icons line up with chart columns, then refreshes the
     * adapter with the refilled hourly data.
     */
    @Override
    public void onDrawFinished() {
        Logger.log(TAG, "onHourlyChartDrawnFinished 123");

        hourlyIconAdapter.setColumnDistance(hourlyChart.getDistance2Cols());
        hourlyIconAdapter.setChartHeight(hourlyChart.getHeightView());
        hourlyIconAdapter.setIconCoords(hourlyChart.getListIconCoords());

        hourlyIconAdapter.notifyDataSetChanged();
    }

    /**
     * Daily counterpart of onDrawFinished, feeding the daily chart's geometry to the daily icon
     * adapter before refreshing it.
     */
    @Override
    public void onDrawFinished2() {
        Logger.log(TAG, "onDailyChartDrawnFinished 456");

        dailyIconAdapter.setColumnDistance(dailyChart.getDistance2Cols());
        dailyIconAdapter.setChartHeight(dailyChart.getHeightView());
        dailyIconAdapter.setIconCoords(dailyChart.getListIconCoords());

        dailyIconAdapter.notifyDataSetChanged();
    }
}
