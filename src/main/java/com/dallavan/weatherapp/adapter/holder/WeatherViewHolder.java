package com.dallavan.weatherapp.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.forecast.weathercheck.R;

/**
 * A row of the saved-locations list. contentLayout is the part that moves on a swipe, over the
 * row's plain background.
 */
public class WeatherViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout contentLayout;
    public TextView name;
    public TextView temperature;
    public TextView localTime;
    public ImageView icon;

    public WeatherViewHolder(View itemView) {
        super(itemView);
        contentLayout = itemView.findViewById(R.id.rl_content);
        name = itemView.findViewById(R.id.tv_location_name);
        temperature = itemView.findViewById(R.id.tv_location_temperature);
        localTime = itemView.findViewById(R.id.tv_location_time);
        icon = itemView.findViewById(R.id.iv_location_icon);
    }
}
