package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

interface OnBulkLocationsReadyListener {
    /** One result list per filter, in filter order. */
    void onLocationsReady(List<List<MPLocation>> locations, MIError error);
}
