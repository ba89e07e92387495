/*
 * Holds the locations, mode, floor, timestamp and listener for one map-locations update. The
 * constructor stores its own copy of the location list. A null list stays null, so readers must
 * check for it.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

final class LocationUpdateRequest {
	public List<MPLocation> locations;
	int updateMode;
	int floorIndex;
	MapControl.OnUpdateMapLocationsReady readyListener;
	long timestamp;

	LocationUpdateRequest(List<MPLocation> locations, int updateMode, int floorIndex, long timestamp, MapControl.OnUpdateMapLocationsReady readyListener) {
		if ( null == locations ) {
			this.locations = null;
		} else {
			// The copy means later changes to the caller's list do not affect this request.
			this.locations = new ArrayList<>(locations);
		}
		this.updateMode = updateMode;
		this.floorIndex = floorIndex;
		this.readyListener = readyListener;
		this.timestamp = timestamp;
	}
}
