package com.quadarix.mapssdk;

/**
 * Guards the data loaders' version reads, which come right before a download: in developer mode a
 * read on the UI thread is reported.
 */
final class SyncGuard {

    static void check() {
        if (dbglog.isDeveloperMode() && ThreadDispatcher.isUiThread()) {
            dbglog.LogW(MPSyncDataLoader.TAG, "data is being loaded on the UI thread");
        }
    }
}
