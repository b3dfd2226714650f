/*
 * An immutable pair of coordinates, set once in the constructor; the class offers no getters.
 */
package com.ixneren.readerapi.entity;

/**
 * 经纬度。
 */
public class LocationInfo {
    private final double latitude;
    private final double longitude;

    public LocationInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
