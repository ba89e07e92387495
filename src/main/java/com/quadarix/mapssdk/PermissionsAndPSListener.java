/*
 * Callback with four no-argument methods, named for permission and service outcomes.
 */
package com.quadarix.mapssdk;

public interface PermissionsAndPSListener {
    void onGPSPermissionAndServiceEnabled();

    void onPermissionDenied();

    void onPermissionGranted();

    void onPermissionRequestError();
}
