/*
 * Runs one filtered query against a LocationCache and hands the list to a listener on the UI
 * thread or the SDK thread, as chosen at construction. With no listener, no query runs.
 */
package com.quadarix.mapssdk;

import java.util.List;

final class LocationsTask extends CancelableTask {
    final LocationCache owner;

    final OnLocationsReadyListener listener;
    final MPQuery query;
    final MPFilter filter;
    final boolean onUiThread;

    LocationsTask(final LocationCache loccache, final OnLocationsReadyListener _listener, final MPQuery _query, final MPFilter _filter, final boolean _onUiThread) {
        owner = loccache;

        listener = _listener;
        query = _query;
        filter = _filter;
        onUiThread = _onUiThread;
    }

    @Override
    public void run() {
        if (listener != null) {
            final List<MPLocation> result = owner.filterLocations(query, filter);
            // Checked after the query finishes, so a cancel during filtering still stops delivery.
            if(owner.cancelled.get()) return;

            if (onUiThread) {
                ThreadDispatcher.runOnUiThread(() -> {
                    listener.onLocationsReady(result, null);
                });
            } else {
                ThreadDispatcher.runOnSdkThread(() -> {
                    listener.onLocationsReady(result, null);
                });
            }
        }
    }
}
