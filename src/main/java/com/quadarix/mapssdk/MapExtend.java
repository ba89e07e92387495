package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * A rectangle on the map, between its south-west and north-east corners.
 */
public class MapExtend {
    final double south;
    final double west;
    final double north;
    final double east;

    public MapExtend(LatLng southWest, LatLng northEast) {
        this(southWest.latitude, southWest.longitude, northEast.latitude, northEast.longitude);
    }

    public MapExtend(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    /** The area in square degrees. */
    public double area() {
        return Math.abs(north - south) * Math.abs(east - west);
    }
}
