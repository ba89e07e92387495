/*
 * The states a location source reports through status().
 */
package com.quadarix.mapssdk;

enum MILocationSourceStatus {
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
