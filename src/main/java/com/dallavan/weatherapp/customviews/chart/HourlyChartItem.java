/*
 * A plain holder of one hour's temperature, time text and column index, with a point position that
 * starts at 0f.
 */
package com.dallavan.weatherapp.customviews.chart;

/**
 * One column of the hourly chart; x and y are filled in by the chart's layout.
 */
public class HourlyChartItem {
    private int index;
    private int temperature;
    private String time;
    private String iconUrl;
    private float x;
    /**
     * x and y together are the point drawn for temperature.
     */
    private float y;

    public HourlyChartItem(int index, int temperature, String time, String iconUrl) {
        this.index = index;
        this.temperature = temperature;
        this.time = time;
        this.iconUrl = iconUrl;
    }

    /**
     * Returns the index given to the constructor, unchanged.
     */
    public int getIndex() {
        return index;
    }

    public int getTemperature() {
        return temperature;
    }

    public String getTime() {
        return time;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
