package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * A GeoJSON geometry of a location.
 */
public abstract class Geometry {
    String type;

    abstract boolean isInside(LatLng point);

    /** The area in square metres. */
    abstract double area();

    /** [west, south, east, north]. */
    abstract double[] getBoundingBox();

    /** The point that stands for the geometry, e.g. for distances. */
    abstract LatLng getAnchor();

    void resetCache() {
    }
}
