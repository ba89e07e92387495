/*
 * Projects latitude and longitude onto the unit square with spherical Mercator; scaleX and scaleY
 * stay 1.0, so the point is returned unscaled.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

final class MercatorProjection {
    final double scaleX;
    final double scaleY;

    MercatorProjection() {
        scaleX = 1.0;
        scaleY = 1.0;
    }

    /**
     * Projects a coordinate onto the unit square using the spherical Mercator projection.
     */
    final PixelPoint toWorldPoint(LatLng latLng) {
        final double worldX = 0.5d + latLng.longitude * (1.0d / 360.0d);

        final double pointLat = Math.toRadians(latLng.latitude);

        // Latitude 0 gives y 0.5 and northern latitudes give smaller y; at plus or minus 90
        // degrees the logarithm becomes infinite.
        final double worldY = 0.5d - 0.5 * (
                Math.log((1 + Math.sin(pointLat)) / (1 - Math.sin(pointLat)))
        ) * (1 / (2 * Math.PI));

        return new PixelPoint(worldX * this.scaleX, worldY * this.scaleY);
    }
}
