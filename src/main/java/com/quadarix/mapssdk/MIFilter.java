package com.quadarix.mapssdk;

/**
 * What a location must satisfy besides the query text, and which page of results to give.
 */
final class MIFilter {
    static final int ANY_FLOOR = Integer.MIN_VALUE;

    int floor = ANY_FLOOR;
    /** [west, south, east, north], or null for anywhere. */
    double[] extent;
    boolean ignoreSearchableStatus;
    int skip;
    int take = Integer.MAX_VALUE;
}
