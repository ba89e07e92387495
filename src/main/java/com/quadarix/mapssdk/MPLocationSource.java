package com.quadarix.mapssdk;

import java.util.List;

/**
 * Provides locations to QuadaRix and tells its observers when they change.
 */
public interface MPLocationSource {
    List<MPLocation> getLocations();

    void addLocationsObserver(MPLocationsObserver observer);

    void removeLocationsObserver(MPLocationsObserver observer);

    MPLocationSourceStatus getStatus();

    /** A positive id, unique among the sources in use. */
    int getSourceId();

    void clearCache();

    void terminate();
}
