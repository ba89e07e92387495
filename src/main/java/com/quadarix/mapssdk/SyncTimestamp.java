package com.quadarix.mapssdk;

/**
 * The bundled sync timestamp file: seconds since the epoch.
 */
final class SyncTimestamp {
    long timestamp;
}
