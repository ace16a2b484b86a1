/*
 * Mutable value for one position fix. Every field reads 0 until set, so a new instance looks like
 * latitude 0, longitude 0 and accuracy 0.
 */
package com.garmerex.geolocaiton;

/**
 * One position fix: latitude and longitude in degrees, accuracy in metres.
 */
public class CubeLocation {

    private double latitude;
    private double longitude;
    private float accuracy;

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

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
