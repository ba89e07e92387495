/*
 * Callback that receives a leg as a plain int index.
 */
package com.quadarix.mapssdk;

public interface OnLegSelectedListener {
    void onLegSelected(int legIndex);
}
