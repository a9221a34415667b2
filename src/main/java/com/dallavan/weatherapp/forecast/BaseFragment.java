package com.dallavan.weatherapp.forecast;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A screen of MainActivity; context is the activity once attached.
 */
public class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
