/*
 * Stores a position as a GeoJSON-ordered array [lng, lat, z] and converts it to LatLng,
 * route-string and MICoordinate forms. Every accessor reads through that array, so the getters
 * undo the lat/lng swap the constructors make. Equality and hashing compare latitude, longitude
 * and z exactly, with no tolerance.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

/**
 * A point with a floor level; in GeoJSON order its coordinates are [longitude, latitude, z].
 */
public class Point extends Geometry {
    /**
     * Index 0 is longitude, 1 latitude and 2 the level. The no-argument constructor leaves it
     * null, and every getter then throws until something assigns it.
     */
    double[] coordinates;

    Point() {
        type = "Point";
    }

    public Point(double lat, double lng) {
        this(lat, lng, 0);
    }

    public Point(double lat, double lng, double z) {
        type = "Point";
        coordinates = new double[] {lng, lat, z};
    }

    public Point(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLat() {
        return coordinates[1];
    }

    public double getLng() {
        return coordinates[0];
    }

    public double getZ() {
        // A two-element array, as plain GeoJSON allows, reads as level 0.
        return coordinates.length > 2 ? coordinates[2] : 0;
    }

    public int getZIndex() {
        // Math.round rounds half up: a z of 1.5 gives 2, and -0.5 gives 0.
        return (int) Math.round(getZ());
    }

    public LatLng getLatLng() {
        return new LatLng(getLat(), getLng());
    }

    /** Distance in metres. */
    public double distanceTo(Point other) {
        return SphericalUtil.distanceTo(getLatLng(), other.getLatLng());
    }

    /** "lat,lng,z". */
    public String getCoordinatesAsString() {
        // Uses the rounded level, so a z of 2.6 prints as 3.
        return Utils.CoordToString(getLat(), getLng()) + "," + getZIndex();
    }

    MICoordinate toMICoordinate() {
        return new MICoordinate(getLat(), getLng());
    }

    @Override
    boolean isInside(LatLng point) {
        // Only an exact match of both coordinates counts, and the level is ignored.
        return point.latitude == getLat() && point.longitude == getLng();
    }

    @Override
    double area() {
        return 0;
    }

    @Override
    double[] getBoundingBox() {
        // The order is [minLng, minLat, maxLng, maxLat], which for a point repeats the same
        // corner.
        return new double[] {getLng(), getLat(), getLng(), getLat()};
    }

    @Override
    LatLng getAnchor() {
        return getLatLng();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && getLat() == ((Point) o).getLat() && getLng() == ((Point) o).getLng()
                && getZ() == ((Point) o).getZ();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal points share a hash.
        return Arrays.hashCode(new double[] {getLat(), getLng(), getZ()});
    }
}
