package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface OnMapClickListener {
    /** Returning true consumes the click. */
    boolean onMapClick(LatLng latLng, List<MPLocation> locations);
}
