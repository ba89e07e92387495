/*
 * Declares one position fix: a point with an optional floor, bearing and accuracy, each paired
 * with a has-check, plus its provider and an Android Location.
 */
package com.quadarix.mapssdk;

public interface PositionResult {
    Point getPoint();

    boolean hasFloor();

    int getFloor();

    void setFloor(int floor);

    boolean hasBearing();

    float getBearing();

    void setBearing(float bearing);

    boolean hasAccuracy();

    float getAccuracy();

    void setAccuracy(float accuracy);

    PositionProvider getProvider();

    void setProvider(PositionProvider provider);

    android.location.Location getAndroidLocation();

    void setAndroidLocation(android.location.Location location);
}
