package com.quadarix.mapssdk;

/**
 * The controller of a map view. Drawing maps belongs to Google's map renderer, which this code
 * does not contain, so this class holds only what the SDK calls on a map control.
 */
public class MapControl {

    public interface OnBuildingFoundAtCameraTargetListener {
        void onBuildingFoundAtCameraTargetListener(Building building);
    }

    public interface OnVenueFoundAtCameraTargetListener {
        void onVenueFoundAtCameraTargetListener(Venue venue);
    }

    /** Told when a requested update of the map's locations is ready. */
    interface OnUpdateMapLocationsReady {
    }

    /** Above 0 while the control is detached from its map. */
    private int state;

    final int getState() {
        return state;
    }

    final void onDestroy() {
        state = 0;
    }

    /** Finishes an initialisation that waited for the SDK's data. */
    final void retryInit() {
    }

    final void onQuadaRixStateChanged(int newState, int oldState) {
    }

    final void onApiKeyChanged(String newKey, String oldKey) {
    }

    final void onLanguageChanged(String newLanguage, String oldLanguage) {
    }
}
