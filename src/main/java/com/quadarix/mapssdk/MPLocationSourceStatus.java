/*
 * The lifecycle states that a location source reports to its observers and listeners.
 */
package com.quadarix.mapssdk;

public enum MPLocationSourceStatus {
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
