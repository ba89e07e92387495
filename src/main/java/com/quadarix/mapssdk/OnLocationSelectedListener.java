/*
 * Callback taking one MPLocation and returning a boolean to the caller.
 */
package com.quadarix.mapssdk;

public interface OnLocationSelectedListener {
    boolean onLocationSelected(MPLocation location);
}
