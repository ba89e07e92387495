/*
 * Receives a location source's changes: added or updated locations, deleted locations and status
 * changes, each passed with its source.
 */
package com.quadarix.mapssdk;

import java.util.List;

public interface MPLocationsObserver {
    /** Locations added or changed. */
    void onLocationsUpdated(List<MPLocation> locations, MPLocationSource source);

    void onLocationsDeleted(List<MPLocation> locations, MPLocationSource source);

    void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source);
}
