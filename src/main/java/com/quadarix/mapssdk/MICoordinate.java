/*
 * An immutable latitude and longitude pair, in degrees.
 */
package com.quadarix.mapssdk;

final class MICoordinate {
    final double lat;
    final double lng;

    MICoordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
