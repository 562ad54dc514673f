package com.ixvorix.pacer.model;

import java.io.Serializable;

/**
 * One GPS fix of a run. timeOffset is in seconds since the previous fix, distance in km from the
 * previous fix, pace in minutes per km; every field has a getter and setter so that the JSON
 * written by Jackson reads back.
 */
public class LocationUpdate implements Serializable {
    private double latitude;
    private double longitude;
    private double altitude;
    private long timeOffset;
    private double distance;
    private double pace;
    private double calories;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getPace() {
        return pace;
    }

    public void setPace(double pace) {
        this.pace = pace;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }
}
