/*
 * Callback with three methods: two receive a PositionProvider, one receives a PositionResult.
 */
package com.quadarix.mapssdk;

public interface OnPositionUpdateListener {
    void onPositionFailed(PositionProvider provider);

    void onPositionUpdate(PositionResult position);

    void onPositioningStarted(PositionProvider provider);
}
