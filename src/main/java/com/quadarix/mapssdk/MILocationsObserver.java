/*
 * Called on a source's changes; deletions carry only location ids.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;

interface MILocationsObserver {
    void onLocationsUpdated(ArrayList<MILocation> locations, MILocationSource source);

    void onLocationsDeleted(ArrayList<Integer> locationIds, MILocationSource source);
}
