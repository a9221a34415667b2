/*
 * Builds the forecast pager and the drawer's saved-locations list over one list object read from
 * WeatherUtils, which both adapters hold. The pager makes one WeatherFragment per saved location,
 * and at least one, handing each its position as a tab index. Opening the drawer or swiping a row
 * refills that list from storage. A swipe also removes the row, saves the shorter list and makes
 * the pager build its pages again. The getters give the pages the loader, the background views and
 * the index of the page shown.
 */
package com.dallavan.weatherapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.dallavan.weatherapp.adapters.LocationAdapter;
import com.dallavan.weatherapp.forecast.WeatherFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherLoader;
import com.dallavan.weatherapp.touch.ItemTouchCallback;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.util.List;

/**
 * One WeatherFragment page per saved location, tab 0 following the device position, and the
 * saved-locations list in the side drawer.
 */
public class MainActivity extends AppCompatActivity implements ItemTouchCallback.OnItemSwipeListener {
    /**
     * One loader for the whole activity, handed out by getWeatherLoader.
     */
    private WeatherLoader weatherLoader;
    private View mainContainer;
    private ImageView backgroundImage;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private LocationAdapter locationAdapter;
    private List<ItemWeatherLocation> locations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        weatherLoader = new WeatherLoader(this);
        mainContainer = findViewById(R.id.main_container);
        backgroundImage = findViewById(R.id.iv_background);
        // The only assignment of locations; from here on this object is the list the pager and
        // locationAdapter both read.
        locations = WeatherUtils.getLocations();

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Tab 0 gets no location, so its page loads the device position.
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_TAB_INDEX", position);
                // With an empty list, getCount still gives one page, position 0, and the null
                // branch keeps get from being called on it. Every other position is below the list
                // size.
                bundle.putParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION", position == 0 ? null : locations.get(position));
                WeatherFragment fragment = new WeatherFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                // For example, 0 saved locations give 1 page and 3 give 3, so the pager is never
                // empty.
                return Math.max(1, locations.size());
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are made again after a removal, so each keeps the tab index of its place.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the first added WeatherFragment the manager returns is asked to update its
                // background; the return stops the loop there.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof WeatherFragment && fragment.isAdded()) {
                        ((WeatherFragment) fragment).updateBackgroundForPage();
                        return;
                    }
                }
            }
        });

        RecyclerView locationList = findViewById(R.id.rv_locations);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationAdapter = new LocationAdapter(this, locations);
        locationList.setAdapter(locationAdapter);
        // The activity is passed as the swipe listener, so a finished swipe comes back to
        // onItemSwiped with the row's position.
        new ItemTouchHelper(new ItemTouchCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this)).attachToRecyclerView(locationList);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The pages save what they loaded, so the list is read again each time it shows.
                reloadLocations();
                locationAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // The list is read again before the removal, so the list saved next keeps what the pages
        // stored since the drawer opened, less the swiped row.
        reloadLocations();
        locations.remove(position);
        WeatherUtils.saveLocations(locations);
        // The list animates just the one removed row, while the pager drops and rebuilds every
        // page.
        locationAdapter.notifyItemRemoved(position);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The pager and the list share this list, so it is refilled, never replaced.
     */
    private void reloadLocations() {
        locations.clear();
        locations.addAll(WeatherUtils.getLocations());
    }

    public WeatherLoader getWeatherLoader() {
        return weatherLoader;
    }

    public View getMainContainer() {
        return mainContainer;
    }

    public ImageView getBackgroundImage() {
        return backgroundImage;
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }
}
