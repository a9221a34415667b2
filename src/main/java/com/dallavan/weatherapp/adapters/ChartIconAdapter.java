package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The icon row under a chart: one item per entry, one chart column wide and the chart's height,
 * with the entry's icon at that column's icon coordinate and its label beneath.
 */
public abstract class ChartIconAdapter<T> extends RecyclerView.Adapter<ChartIconAdapter.IconHolder> {
    private final Context context;
    private final List<T> items;
    private int columnDistance = 0;
    private int chartHeight = 0;
    private List<PointF> iconCoords = new ArrayList<>();

    ChartIconAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    protected abstract String getIconUrl(T item);

    protected abstract String getLabel(T item);

    public void setColumnDistance(int columnDistance) {
        this.columnDistance = columnDistance;
    }

    public void setChartHeight(int chartHeight) {
        this.chartHeight = chartHeight;
    }

    /**
     * Chart coordinates, one per column; an item's icon is placed at its column's, less the
     * columns before it.
     */
    public void setIconCoords(List<PointF> iconCoords) {
        this.iconCoords = new ArrayList<>(iconCoords);
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_icon, parent, false));
    }

    @Override
    public void onBindViewHolder(IconHolder holder, int position) {
        T item = items.get(position);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(columnDistance, chartHeight));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.block.getLayoutParams();
        if (position < iconCoords.size()) {
            params.leftMargin = (int) iconCoords.get(position).x - position * columnDistance;
            params.topMargin = (int) iconCoords.get(position).y;
        }
        holder.block.setLayoutParams(params);
        holder.icon.setImageResource(WeatherUtils.getIconRes(context, getIconUrl(item)));
        holder.label.setText(getLabel(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class IconHolder extends RecyclerView.ViewHolder {
        final LinearLayout block;
        final ImageView icon;
        final TextView label;

        IconHolder(View itemView) {
            super(itemView);
            block = itemView.findViewById(R.id.ll_chart_icon);
            icon = itemView.findViewById(R.id.iv_chart_icon);
            label = itemView.findViewById(R.id.tv_chart_label);
        }
    }
}
