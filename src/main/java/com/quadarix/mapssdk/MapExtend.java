/*
 * Stores a latitude/longitude rectangle and estimates its area as the length of its west edge
 * times the length of its south edge.
 */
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

    /** The area in square metres. */
    public double area() {
        // Height is measured along the west edge from south to north, and width along the south
        // edge from west to east.
        return SphericalUtil.distanceTo(new LatLng(south, west), new LatLng(north, west))
                * SphericalUtil.distanceTo(new LatLng(south, west), new LatLng(south, east));
    }
}
