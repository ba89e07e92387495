/*
 * Package-private callback getting added and updated locations, removed location ids and an
 * MIError.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

interface OnDataSourceLocationsReadyListener {
    void onLocationsReady(List<MPLocation> added, List<MPLocation> updated, List<String> removedIds, MIError error);
}
