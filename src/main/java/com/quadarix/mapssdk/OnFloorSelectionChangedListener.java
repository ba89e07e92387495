/*
 * Callback with one method taking a Floor object as its argument.
 */
package com.quadarix.mapssdk;

public interface OnFloorSelectionChangedListener {
    void onFloorSelectionChanged(Floor floor);
}
