package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The icon row over a chart: one item per entry, one chart column wide and the chart's height plus
 * its label, with the entry's icon standing on that column's icon coordinate and its label below
 * the chart.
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
     * Chart coordinates, one per column. An icon's lower left corner is put there, less the
     * columns before it, so it sits above the chart's label at that point.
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
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(columnDistance, RecyclerView.LayoutParams.WRAP_CONTENT));
        ((FrameLayout.LayoutParams) holder.label.getLayoutParams()).topMargin = chartHeight;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        if (position < iconCoords.size()) {
            params.leftMargin = (int) iconCoords.get(position).x - position * columnDistance;
            params.topMargin = (int) iconCoords.get(position).y - params.height;
        }
        holder.icon.setLayoutParams(params);
        holder.icon.setImageResource(WeatherUtils.getIconRes(context, getIconUrl(item)));
        holder.label.setText(getLabel(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class IconHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        IconHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_chart_icon);
            label = itemView.findViewById(R.id.tv_chart_label);
        }
    }
}
