package com.quadarix.mapssdk;

final class FastSphericalUtils {

    /** Squared planar distance from (x, y) to the segment (x1, y1)-(x2, y2). */
    static double getSquaredDistanceToLine(double x, double y, double x1, double y1, double x2, double y2) {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double length = dx * dx + dy * dy;
        double t = (length == 0) ? 0 : ((x - x1) * dx + (y - y1) * dy) / length;
        t = Math.max(0, Math.min(1, t));
        final double px = x1 + t * dx - x;
        final double py = y1 + t * dy - y;
        return px * px + py * py;
    }
}
