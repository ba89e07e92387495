/*
 * Callback that receives a Building together with an int floor value.
 */
package com.quadarix.mapssdk;

public interface OnFloorUpdateListener {
    void onFloorUpdate(Building building, int floor);
}
