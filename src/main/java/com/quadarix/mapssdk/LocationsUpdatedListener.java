/*
 * Receives deletions, updates and status changes of locations, each tagged with the source id.
 */
package com.quadarix.mapssdk;

import java.util.List;

public interface LocationsUpdatedListener {
    void onLocationsDeleted(List<MPLocation> locations, int sourceId);

    void onLocationsUpdated(List<MPLocation> locations, int sourceId);

    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
