/*
 * Supplies search-engine locations, reports their changes to observers, and carries its own id.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;

interface MILocationSource {
    ArrayList<MILocation> getLocations();

    void addLocationsObserver(MILocationsObserver observer);

    void removeLocationsObserver(MILocationsObserver observer);

    MILocationSourceStatus status();

    int sourceId();
}
