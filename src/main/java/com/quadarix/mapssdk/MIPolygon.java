/*
 * Projects the outer ring and the holes once, in the constructor. Later tests compare projected
 * points, and the path optimizer calls segmentInside to check that a straight shortcut stays in
 * the room.
 */
package com.quadarix.mapssdk;

import java.util.List;

/**
 * A polygon with holes. Its tests run on Mercator x/y, where straight lines are the map's.
 */
final class MIPolygon {
    private final double[][][] rings;

    MIPolygon(MIPath outer, List<MIPath> holes) {
        rings = new double[1 + holes.size()][][];
        rings[0] = project(outer);
        for (int i = 0; i < holes.size(); i++) {
            rings[i + 1] = project(holes.get(i));
        }
    }

    private static double[][] project(MIPath path) {
        final double[][] ring = new double[path.coordinates.size()][];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = project(path.coordinates.get(i));
        }
        return ring;
    }

    private static double[] project(MICoordinate c) {
        final double sin = Math.sin(Math.toRadians(c.lat));
        // Maps to a unit square: longitude 0 gives x 0.5, and the equator gives y 0.5, with y
        // falling toward the north.
        return new double[] {0.5 + c.lng / 360.0, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    boolean isEmpty() {
        // When the outer ring has no points, both contains and segmentInside answer false.
        return rings[0].length == 0;
    }

    boolean contains(MICoordinate c) {
        return !isEmpty() && contains(project(c));
    }

    private boolean contains(double[] p) {
        // A point inside any hole counts as outside.
        if (!inRing(rings[0], p)) {
            return false;
        }
        for (int i = 1; i < rings.length; i++) {
            if (inRing(rings[i], p)) {
                return false;
            }
        }
        return true;
    }

    /** Even-odd test of the point [x, y] against the ring of [x, y] points. */
    static boolean inRing(double[][] ring, double[] p) {
        boolean inside = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            // The half-open y test counts a vertex on the ray once. It also skips horizontal
            // edges, so the division never has a zero denominator.
            if ((ring[i][1] > p[1]) != (ring[j][1] > p[1])
                    && p[0] < (ring[j][0] - ring[i][0]) * (p[1] - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Whether the segment a-b stays inside: no ring is crossed and its midpoint is inside. */
    boolean segmentInside(MICoordinate a, MICoordinate b) {
        if (isEmpty()) {
            return false;
        }
        final double[] pa = project(a);
        final double[] pb = project(b);
        for (double[][] ring : rings) {
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                // The pair j, i includes the edge from the last point back to the first.
                if (crosses(pa, pb, ring[j], ring[i])) {
                    return false;
                }
            }
        }
        // The midpoint test rejects a segment lying wholly outside, or wholly in a hole, since
        // such a segment crosses no ring.
        return contains(new double[] {(pa[0] + pb[0]) / 2, (pa[1] + pb[1]) / 2});
    }

    private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
        final double d1 = cross(c, d, a);
        final double d2 = cross(c, d, b);
        final double d3 = cross(a, b, c);
        final double d4 = cross(a, b, d);
        // The strict signs count only proper crossings, so touching a vertex or running along an
        // edge does not block the segment.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double cross(double[] o, double[] p, double[] q) {
        return (p[0] - o[0]) * (q[1] - o[1]) - (p[1] - o[1]) * (q[0] - o[0]);
    }
}
