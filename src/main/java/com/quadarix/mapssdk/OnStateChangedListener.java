/*
 * Callback taking one boolean argument, named running, and returning nothing.
 */
package com.quadarix.mapssdk;

public interface OnStateChangedListener {
    void onStateChanged(boolean running);
}
