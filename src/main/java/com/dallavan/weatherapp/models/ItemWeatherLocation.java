/*
 * Carries a saved place between screens and the service as a Parcelable, with the cached display
 * fields next to its coordinates. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them: name, latitude, longitude, temperature, localTime, iconUrl. Changing
 * one side without the other mixes the values up. A place made with the public constructor starts
 * with all three cached fields null.
 */
package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved place, with the temperature, local time and icon that its forecast page saves for it.
 */
public class ItemWeatherLocation implements Parcelable {
    private String name;
    private double latitude;
    private double longitude;
    private String temperature;
    private String localTime;
    private String iconUrl;

    /**
     * The coordinates are fixed once built; only the name and the cached fields have setters.
     */
    public ItemWeatherLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected ItemWeatherLocation(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // writeString and readString carry null through a parcel, so a place that was never loaded
        // keeps null fields after the trip.
        temperature = in.readString();
        localTime = in.readString();
        iconUrl = in.readString();
    }

    public static final Creator<ItemWeatherLocation> CREATOR = new Creator<ItemWeatherLocation>() {
        @Override
        public ItemWeatherLocation createFromParcel(Parcel in) {
            return new ItemWeatherLocation(in);
        }

        @Override
        public ItemWeatherLocation[] newArray(int size) {
            return new ItemWeatherLocation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(temperature);
        dest.writeString(localTime);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
