package com.dallavan.weatherapp.models;

/**
 * One cell of the info grid.
 */
public class InfoItem {
    public String title;
    public int iconRes;
    public String value;
}
