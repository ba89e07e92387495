/*
 * Callback that receives only an MIError and no other data.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

public interface OnSyncDataReadyListener {
    void onSyncReady(MIError error);
}
