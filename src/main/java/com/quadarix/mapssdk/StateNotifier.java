package com.quadarix.mapssdk;

/**
 * Reports offline-data state changes. Map views would refresh on them; none is part of this code,
 * so the change is only logged.
 */
final class StateNotifier {

    static void notifyState(int state) {
        dbglog.Log(OfflineDataManager.LOG_TAG, "offline data state changed: " + state);
    }
}
