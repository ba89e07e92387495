/*
 * Package-private callback receiving two int states, the new one first, then the old.
 */
package com.quadarix.mapssdk;

interface OnInternalStateChangedListener {
    void onStateChanged(int newState, int oldState);
}
