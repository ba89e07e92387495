/*
 * Declares a positioning source: permission and enabled checks, start and stop with a string
 * argument, a delayed start, listeners for positions and state changes, an id, the latest result,
 * and terminate for shutdown.
 */
package com.quadarix.mapssdk;

/**
 * Feeds positions to QuadaRix through its OnPositionUpdateListeners.
 */
public interface PositionProvider {
    String[] getRequiredPermissions();

    boolean isPSEnabled();

    boolean isRunning();

    void startPositioning(String arg);

    void startPositioningAfter(int delayMs, String arg);

    void stopPositioning(String arg);

    void addOnPositionUpdateListener(OnPositionUpdateListener listener);

    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);

    void addOnStateChangedListener(OnStateChangedListener listener);

    void removeOnStateChangedListener(OnStateChangedListener listener);

    void checkPermissionsAndPSEnabled(PermissionsAndPSListener listener);

    String getProviderId();

    void setProviderId(String id);

    PositionResult getLatestPosition();

    void terminate();
}
