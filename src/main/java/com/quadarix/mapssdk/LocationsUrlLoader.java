/*
 * Handles the HTTP reply for a location sync started by LocationDataLoader. It parses and stores
 * the body, reports an API key error, or falls back to offline data. Unless the load was cancelled
 * first, or cancelled between parsing and storing a 200 reply, it then calls notifyReady with the
 * loader's lists and any error.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

final class LocationsUrlLoader extends UrlLoader {
    final LocationDataLoader owner;

    LocationsUrlLoader(final LocationDataLoader loader) {
        owner = loader;
    }

    @Override
    public final void onResult(String response, int statusCode) {

        if (owner.isCancelled()) return;

        MIError error = null;

        switch(statusCode) {
            case 200:
                // A 200 reply that fails to parse is neither cached nor stored, and the listener
                // gets empty lists.
                List<Location> locations = owner.parseLocations(response);
                if (locations == null) {
                    owner.clearLists();
                } else {
                    if (owner.isCancelled()) {
                        return;
                    }
                    owner.saveToCache(response);
                    owner.storeLocations(locations);
                }
                break;
            case 403:
                // A 403 both notifies QuadaRix of the key error and reports an error with code 100
                // and the status.
                QuadaRix.notifyApiKeyError();
                error = new MIError(100, statusCode);
                break;
            default:
                // For other status codes with offline data, the lists are cleared; the offline
                // data is stored into them only when no memory cache holds this key. Without
                // offline data, the error carries code 1013 and the status.
                if (owner.offlineAvailable) {
                    owner.clearLists();
                    if (!owner.hasMemoryCache) {
                        owner.storeLocations((List) owner.load());
                    }
                } else {
                    // An unknown http error has occoured...
                    error = new MIError(1013, statusCode);
                }
                break;
        }

        // Called for every status, so a 403 or unknown error still delivers whatever the lists
        // hold, alongside the error.
        owner.notifyReady(owner.locations, owner.changedLocations, owner.removedIds, error);
    }
}
