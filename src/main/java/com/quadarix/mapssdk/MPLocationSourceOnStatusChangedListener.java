/*
 * A callback that receives a source's new status along with that source's numeric id.
 */
package com.quadarix.mapssdk;

public interface MPLocationSourceOnStatusChangedListener {
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
