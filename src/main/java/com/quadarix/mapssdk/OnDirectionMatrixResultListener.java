/*
 * Callback delivering a DistanceMatrixResponse and an MIError, either of which may be null.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

public interface OnDirectionMatrixResultListener {
    void onOnDirectionMatrixResult(DistanceMatrixResponse matrix, MIError error);
}
