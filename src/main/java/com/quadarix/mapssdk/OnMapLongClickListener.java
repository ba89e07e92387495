/*
 * Callback taking a Google Maps LatLng and returning a boolean result.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

public interface OnMapLongClickListener {
    boolean onMapLongClick(LatLng latLng);
}
