package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances on the earth's surface.
 */
final class SphericalUtil {
    static final double EARTH_RADIUS_M = 6371009.0;

    /** Great-circle distance in metres. */
    static double distanceTo(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial bearing from one point to another, in degrees clockwise from north, 0 to 360. */
    static double bearing(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double y = Math.sin(dLng) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Distance in metres from a point to the segment a-b, on a local flat projection. */
    static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        final double scale = Math.toRadians(1) * EARTH_RADIUS_M;
        final double cos = Math.cos(Math.toRadians(p.latitude));
        final double ax = (a.longitude - p.longitude) * cos * scale, ay = (a.latitude - p.latitude) * scale;
        final double bx = (b.longitude - p.longitude) * cos * scale, by = (b.latitude - p.latitude) * scale;
        return Math.sqrt(FastSphericalUtils.getSquaredDistanceToLine(0, 0, ax, ay, bx, by));
    }
}
