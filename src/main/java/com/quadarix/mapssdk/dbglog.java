package com.quadarix.mapssdk;

import android.util.Log;

/**
 * Logging, and the checks that only developer mode runs.
 */
final class dbglog {
    static final String GENERAL_TAG = "QuadaRix: ";

    /** Off unless a developer turns it on. */
    static boolean developerMode = false;

    static boolean isDeveloperMode() {
        return developerMode;
    }

    static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    static void LogI(String tag, String message) {
        Log.i(tag, message);
    }

    static void LogW(String tag, String message) {
        Log.w(tag, message);
    }

    static void LogE(String tag, String message) {
        Log.e(tag, message);
    }

    static void Assert(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(GENERAL_TAG + message);
        }
    }
}
