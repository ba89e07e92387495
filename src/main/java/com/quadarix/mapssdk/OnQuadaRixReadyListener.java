/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package com.quadarix.mapssdk;

public interface OnQuadaRixReadyListener {
    void onQuadaRixReady();
}
