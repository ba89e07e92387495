/*
 * Callback with no arguments, signalling that something has finished.
 */
package com.quadarix.mapssdk;

public interface ReadyListener {
    void onResult();
}
