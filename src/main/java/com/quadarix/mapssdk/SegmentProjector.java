/*
 * Projects a point onto a segment in Mercator world coordinates, clamps it to the segment's ends
 * and converts the result back to latitude and longitude.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * A helper class for projecting points on line segments
 */
final class SegmentProjector
{

    /**
     * Returns a closest point to p on the line segment a-b
     */
    static LatLng closestPointOnSegment(LatLng p, LatLng a, LatLng b)
    {
        MercatorProjection proj = new MercatorProjection();

        PixelPoint pp = proj.toWorldPoint(p);
        PixelPoint az = proj.toWorldPoint(a);
        PixelPoint bz = proj.toWorldPoint(b);

        PixelPoint azbz = new PixelPoint((bz.x - az.x), (bz.y - az.y));

        // The dot product (p−a)·(b−a) over |b−a|² is the fraction along the segment: a=(0,0),
        // b=(10,0), p=(15,3) gives 150/100=1.5, clamped to 1, so b is returned.
        double dotProduct = (pp.x * azbz.x - az.x * azbz.x + pp.y * azbz.y - az.y * azbz.y);
        double length = (azbz.x * azbz.x + azbz.y * azbz.y);

        LatLng result;

        // A zero-length segment returns a itself, avoiding division by zero.
        if (azbz.x == 0d && azbz.y == 0d)
        {
            result = a;
        }
        else
        {
            double param = dotProduct / length;

            if (param < 0.0) param = 0.0;
            if (param > 1.0) param = 1.0;

            PixelPoint iz = new PixelPoint(az.x + azbz.x * param, az.y + param * azbz.y);
            // Inverts the projection: x = scaleX/2 gives longitude 0, and y = scaleY/2 gives
            // exp(0)=1, atan=45°, so latitude 90−90=0.
            double lon = (iz.x / proj.scaleX - 0.5d) * 360d;
            double lat = 90 - (Math.toDegrees(Math.atan(Math.exp(-(0.5d - iz.y / proj.scaleY) * (2d * Math.PI))) * 2d));
            result = new LatLng(lat, lon);
        }

        return result;
    }
}
