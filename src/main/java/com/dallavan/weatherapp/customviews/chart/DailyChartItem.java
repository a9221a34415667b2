/*
 * A plain holder of one day's temperatures and label. Every position field stays at 0f until its
 * setter runs.
 */
package com.dallavan.weatherapp.customviews.chart;

/**
 * One day of the daily chart; x and the two y values are filled in by the chart's layout.
 */
public class DailyChartItem {
    private int index;
    private int minTemp;
    private int maxTemp;
    private String label;
    private String iconUrl;
    /**
     * x is shared by both of the day's points; minY belongs to minTemp and maxY to maxTemp.
     */
    private float x;
    private float minY;
    private float maxY;

    /**
     * Takes the forecast values only; the three positions are left at 0f.
     */
    public DailyChartItem(int index, int minTemp, int maxTemp, String label, String iconUrl) {
        this.index = index;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.label = label;
        this.iconUrl = iconUrl;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public String getLabel() {
        return label;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getMinY() {
        return minY;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }
}
