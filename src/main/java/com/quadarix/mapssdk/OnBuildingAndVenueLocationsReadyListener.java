/*
 * Callback that receives one list of MPLocation objects and no error.
 */
package com.quadarix.mapssdk;

import java.util.List;

public interface OnBuildingAndVenueLocationsReadyListener {
    void onBuildingAndVenueLocationsReady(List<MPLocation> locations);
}
