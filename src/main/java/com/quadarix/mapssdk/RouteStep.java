/*
 * Holds one route step, mapped by Gson with snake_case keys: distance, duration, endpoints, travel
 * mode, maneuver, way tags and a point list. The point list may be replaced by decoding the
 * encoded polyline. Start and end fall back to the first and last geometry point when unset, and
 * the string getters turn null into "".
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a route leg: a stretch of one kind of way, ending in a maneuver.
 */
public class RouteStep {
    RouteProperty distance;
    RouteProperty duration;
    @SerializedName("start_location") RouteCoordinate startLocation;
    @SerializedName("end_location") RouteCoordinate endLocation;
    @SerializedName("travel_mode") String travelMode;
    String maneuver;
    /**
     * Defaults to empty strings, and the getters also turn a null set through a setter into "".
     */
    String highway = "";
    String abutters = "";
    /**
     * getGeometry returns this list itself, so a caller's changes alter the step.
     */
    List<RouteCoordinate> geometry = new ArrayList<>();
    /** Google's encoded line of the step. */
    Polyline polyline;

    static final class Polyline {
        String points;
    }

    public RouteStep() {
    }

    public void setGeometry(List<RouteCoordinate> geometry) {
        // Copies the list, so later changes to the caller's list don't reach the step; a null list
        // throws.
        this.geometry = new ArrayList<>(geometry);
    }

    public void addGeometry(RouteCoordinate coordinate) {
        geometry.add(coordinate);
    }

    public List<RouteCoordinate> getGeometry() {
        return geometry;
    }

    public void setStartLocation(RouteCoordinate start) {
        this.startLocation = start;
    }

    public void setEndLocation(RouteCoordinate end) {
        this.endLocation = end;
    }

    /** The start location, or else the first point of the geometry. */
    public RouteCoordinate getStartPoint() {
        // A null start location with empty geometry returns null; getEndPoint behaves the same
        // way.
        return (startLocation != null || geometry.isEmpty()) ? startLocation : geometry.get(0);
    }

    /** The end location, or else the last point of the geometry. */
    public RouteCoordinate getEndPoint() {
        return (endLocation != null || geometry.isEmpty()) ? endLocation : geometry.get(geometry.size() - 1);
    }

    public String getHighway() {
        return (highway != null) ? highway : "";
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    /** The context of the step, e.g. inside a building. */
    public String getAbutters() {
        return (abutters != null) ? abutters : "";
    }

    public void setAbutters(String abutters) {
        this.abutters = abutters;
    }

    public String getManeuver() {
        return maneuver;
    }

    public void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

    public String getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    public void setDistanceProperty(RouteProperty distance) {
        this.distance = distance;
    }

    public void setDurationProperty(RouteProperty duration) {
        this.duration = duration;
    }

    /** Metres. */
    public float getDistance() {
        return (distance != null) ? distance.value : 0;
    }

    /** Seconds. */
    public float getDuration() {
        return (duration != null) ? duration.value : 0;
    }

    /** Replaces the geometry by the points of Google's encoded polyline. */
    void replaceGeometryWithPolyline() {
        // Without an encoded string, the current geometry stays as it is.
        if (polyline == null || polyline.points == null) {
            return;
        }
        final String encoded = polyline.points;
        final List<RouteCoordinate> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each point is a latitude delta then a longitude delta, each a run of 5-bit chunks. A
        // string that ends mid-value throws StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            final int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    // Characters are offset by 63. The low 5 bits carry data, least significant
                    // first, and bit 0x20 marks that another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit holds the sign: 1 decodes to -1, 2 to 1, and 3 to -2.
                value[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point in units of 1e-5 degrees. For example,
            // running totals of 3850000 and then 3850220 give latitudes 38.5 and 38.5022.
            lat += value[0];
            lng += value[1];
            // Decoded points carry level 0 and no floor name.
            points.add(new RouteCoordinate(lat * 1e-5, lng * 1e-5, 0, null));
        }
        geometry = points;
    }
}
