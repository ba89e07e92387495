/*
 * Holds one route vertex as latitude, longitude, integer level and floor name, mapped by Gson from
 * the keys lat, lng, zLevel and floor_name. It converts to LatLng for display and for bearings
 * between vertices.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * A point of a route, with its floor level and floor name.
 */
public class RouteCoordinate {
    @SerializedName("lat") double latitude;
    @SerializedName("lng") double longitude;
    @SerializedName("zLevel") int zIndex;
    @SerializedName("floor_name") String floorName;

    public RouteCoordinate() {
    }

    /**
     * Takes the Point's rounded level and leaves floorName null.
     */
    public RouteCoordinate(Point point) {
        latitude = point.getLat();
        longitude = point.getLng();
        zIndex = point.getZIndex();
    }

    /**
     * Used when the level and floor name are already known, as the polyline decoder passes 0 and
     * null.
     */
    RouteCoordinate(double latitude, double longitude, int zIndex, String floorName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zIndex = zIndex;
        this.floorName = floorName;
    }

    public void setLat(double latitude) {
        this.latitude = latitude;
    }

    public void setLng(double longitude) {
        this.longitude = longitude;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /** The bearing towards another coordinate, in degrees clockwise from north. */
    public double bearing(RouteCoordinate to) {
        // SphericalUtil.bearing returns 0 to 360, so a point due east gives 90 and one due west
        // gives 270.
        return SphericalUtil.bearing(getLatLng(), to.getLatLng());
    }
}
