package com.quadarix.mapssdk;

final class Preconditions {

    /** True while the SDK instance exists: from initialize, or an earlier listener setter, until onApplicationTerminate. */
    static boolean isInitialized() {
        return QuadaRix.instance != null;
    }

    /** Runs onFailure when the SDK is not initialized. */
    static boolean checkInitialized(Runnable onFailure) {
        if (isInitialized()) {
            return true;
        }
        if (onFailure != null) {
            onFailure.run();
        }
        return false;
    }

    static boolean checkArgument(boolean condition, String message) {
        if (!condition && dbglog.isDeveloperMode()) {
            dbglog.LogW(QuadaRix.TAG, message);
        }
        return condition;
    }

    static void checkLocationThread() {
        if (dbglog.isDeveloperMode()) {
            dbglog.Assert(ThreadDispatcher.isLocationThread(), "expected to run on the location thread");
        }
    }

    /** Location queries block, so they are kept off the UI thread. */
    static void checkThread() {
        if (dbglog.isDeveloperMode()) {
            dbglog.Assert(!ThreadDispatcher.isUiThread(), "expected to run off the UI thread");
        }
    }
}
