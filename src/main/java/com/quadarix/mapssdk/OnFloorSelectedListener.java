/*
 * Callback that receives a floor as a plain int index.
 */
package com.quadarix.mapssdk;

public interface OnFloorSelectedListener {
    void onFloorSelected(int floorIndex);
}
