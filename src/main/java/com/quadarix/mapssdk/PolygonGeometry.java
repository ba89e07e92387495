/*
 * Tests containment and measures distance and area for a GeoJSON polygon held as
 * [ring][vertex][lng, lat]. Ring 0 is the outer boundary and later rings are holes, so containment
 * needs the outer ring and no hole, and area subtracts the holes. The bounding box and MIPolygon
 * are built lazily from coordinates and kept until resetCache, so a change to coordinates needs
 * resetCache or stale values come back. getAnchor, and through it area, read the cached box.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A GeoJSON polygon: an outer ring, then its holes, each a list of [longitude, latitude].
 */
public class PolygonGeometry extends Geometry {
    double[][][] coordinates;

    /**
     * Marked transient, so serialisation skips both caches.
     */
    private transient double[] boundingBox;
    private transient MIPolygon miPolygon;

    PolygonGeometry() {
        type = "Polygon";
    }

    PolygonGeometry(double[][][] coordinates) {
        this();
        this.coordinates = coordinates;
    }

    @Override
    boolean isInside(LatLng point) {
        // A null or empty polygon contains nothing, and a point outside the outer ring returns
        // before any hole is checked.
        if (coordinates == null || coordinates.length == 0 || !inRing(coordinates[0], point)) {
            return false;
        }
        for (int i = 1; i < coordinates.length; i++) {
            // A point inside any hole is outside the polygon.
            if (inRing(coordinates[i], point)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inRing(double[][] ring, LatLng p) {
        // MIPolygon.inRing takes [lng, lat], the same order as the ring, so the LatLng is swapped
        // here.
        return MIPolygon.inRing(ring, new double[] {p.longitude, p.latitude});
    }

    /** Distance in metres from the point to the outer ring. */
    float distanceTo(LatLng point) {
        double best = Double.MAX_VALUE;
        // Only the outer ring is measured, so a point inside a hole gets its distance to the outer
        // boundary. j starts at the last vertex, so the closing edge from the last vertex to the
        // first is included.
        final double[][] ring = coordinates[0];
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            best = Math.min(best, SphericalUtil.distanceToSegment(point,
                    new LatLng(ring[j][1], ring[j][0]), new LatLng(ring[i][1], ring[i][0])));
        }
        // An empty ring leaves best at Double.MAX_VALUE, which casts to float infinity.
        return (float) best;
    }

    /** Square metres, on a local flat projection. */
    @Override
    double area() {
        // scale is metres per degree of latitude, about 111195 m. xScale shrinks it by the cosine
        // of the bounding-box centre's latitude for longitude.
        final double scale = Math.toRadians(1) * SphericalUtil.EARTH_RADIUS_M;
        final double xScale = scale * Math.cos(Math.toRadians(getAnchor().latitude));
        double area = 0;
        for (int r = 0; r < coordinates.length; r++) {
            final double[][] ring = coordinates[r];
            double sum = 0;
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                // Shoelace term x_j*y_i - x_i*y_j in metres. For example, a 1 m by 1 m square
                // gives a sum of ±2, so its area is 1.
                sum += ring[j][0] * xScale * ring[i][1] * scale - ring[i][0] * xScale * ring[j][1] * scale;
            }
            // Taking the absolute value makes ring winding irrelevant; the outer ring adds and
            // each hole subtracts.
            area += (r == 0 ? 1 : -1) * Math.abs(sum) / 2;
        }
        return area;
    }

    @Override
    double[] getBoundingBox() {
        if (boundingBox == null) {
            // Starting from the extremes lets the first vertex set every side. Holes are not
            // scanned, and an empty outer ring leaves these extremes in place.
            final double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] c : coordinates[0]) {
                box[0] = Math.min(box[0], c[0]);
                box[1] = Math.min(box[1], c[1]);
                box[2] = Math.max(box[2], c[0]);
                box[3] = Math.max(box[3], c[1]);
            }
            boundingBox = box;
        }
        return boundingBox;
    }

    /** The centre of the bounding box. */
    @Override
    LatLng getAnchor() {
        final double[] box = getBoundingBox();
        // The box is [minLng, minLat, maxLng, maxLat], so latitude averages indices 1 and 3.
        return new LatLng((box[1] + box[3]) / 2, (box[0] + box[2]) / 2);
    }

    /** The same instance until the cache is reset. */
    MIPolygon getMIPolygon() {
        // Built once from the coordinates present at the first call after construction or
        // resetCache.
        if (miPolygon == null) {
            final ArrayList<MIPath> holes = new ArrayList<>();
            for (int i = 1; i < coordinates.length; i++) {
                holes.add(toPath(coordinates[i]));
            }
            miPolygon = new MIPolygon(toPath(coordinates[0]), holes);
        }
        return miPolygon;
    }

    private static MIPath toPath(double[][] ring) {
        final ArrayList<MICoordinate> path = new ArrayList<>(ring.length);
        for (double[] c : ring) {
            // MICoordinate takes latitude first, so each [lng, lat] pair is swapped.
            path.add(new MICoordinate(c[1], c[0]));
        }
        return new MIPath(path);
    }

    @Override
    void resetCache() {
        boundingBox = null;
        miPolygon = null;
    }
}
