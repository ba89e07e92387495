package com.quadarix.mapssdk;

/**
 * A type of location defined by the solution.
 */
public class POIType {
    String name;
}
