package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives a data provider's result. Null data with no error means the data held in memory is
 * still current.
 */
interface OnMPDataReadyListener<T> {
    void onMPDataReady(T data, MIError error);
}
