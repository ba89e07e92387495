/*
 * Immutable pair of double x and y values, set once in the constructor.
 */
package com.quadarix.mapssdk;

final class PixelPoint {
    final double x;
    final double y;

    PixelPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
