/*
 * Callback that receives a PositionProvider as its single argument.
 */
package com.quadarix.mapssdk;

public interface OnProviderChangedListener {
    void onProviderChanged(PositionProvider provider);
}
