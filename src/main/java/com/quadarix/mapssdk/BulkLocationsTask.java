/*
 * Runs one location query per filter against a LocationCache and passes the list of result lists,
 * in filter order, to a listener on either the UI thread or the SDK thread. Every filter is paired
 * with a fresh default query.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

final class BulkLocationsTask extends CancelableTask {
    final LocationCache owner;

    final OnBulkLocationsReadyListener listener;
    final List filters;
    final boolean onUiThread;

    BulkLocationsTask(final LocationCache loccache, final OnBulkLocationsReadyListener _listener, final List _filters, final boolean _onUiThread) {
        owner = loccache;

        listener = _listener;
        filters = _filters;
        onUiThread = _onUiThread;
    }

    @Override
    public void run() {
        if (listener != null) {
            final List result = new ArrayList();
            final MPQuery query = new MPQuery.Builder().build();
            for (final MPFilter filter : (List<MPFilter>) filters) {
                // Checked before each filter, so a cancel part way through the batch drops every
                // result and the listener is never called.
                if(owner.cancelled.get()) return;
                result.add(owner.filterLocations(query, filter));
            }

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
