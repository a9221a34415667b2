/*
 * Binds a list of InfoItem values to inflated item_info cells, one cell per item. Holders are
 * reused and keep their three child views.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.InfoItem;
import com.weather.forecast.weathercheck.R;

import java.util.List;

/**
 * The cells of the info grid: icon, title and value.
 */
public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoHolder> {
    private final Context context;
    /**
     * Held as given, not copied, so changes to the caller's list show once the adapter is
     * notified.
     */
    private final List<InfoItem> items;

    public InfoAdapter(Context context, List<InfoItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfoHolder(LayoutInflater.from(context).inflate(R.layout.item_info, parent, false));
    }

    @Override
    public void onBindViewHolder(InfoHolder holder, int position) {
        InfoItem item = items.get(position);
        // iconRes is used directly as a drawable resource id, with no lookup or fallback.
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        // The value text is shown as given; a null value leaves the cell's text empty.
        holder.value.setText(item.value);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three child views once per inflated cell, so binding does not search the view
     * tree each time.
     */
    static class InfoHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView value;

        InfoHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_info_icon);
            title = itemView.findViewById(R.id.tv_info_title);
            value = itemView.findViewById(R.id.tv_info_value);
        }
    }
}
