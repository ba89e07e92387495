package com.quadarix.mapssdk;

/**
 * A measured value of a route part, e.g. a distance in metres or a duration in seconds.
 */
public class RouteProperty {
    float value;
    String text;

    RouteProperty(float value, String text, String unused) {
        this.value = value;
        this.text = text;
    }

    public float getValue() {
        return value;
    }
}
