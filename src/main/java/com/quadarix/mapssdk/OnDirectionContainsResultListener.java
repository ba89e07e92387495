package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

public interface OnDirectionContainsResultListener {
    /** The ids of the graphs that contain the points. */
    void onContainsResult(String[] graphIds, MIError error);
}
