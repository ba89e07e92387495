package com.quadarix.mapssdk;

/**
 * Travel modes as bits, as entry points store which modes can use them.
 */
final class TravelMode {
    static final int WALKING = 1;
    static final int BICYCLING = 2;
    static final int DRIVING = 4;
    static final int TRANSIT = 8;

    static int toVehicle(String mode) {
        if (mode == null) {
            return WALKING;
        }
        switch (mode.toUpperCase()) {
            case "BICYCLING":
                return BICYCLING;
            case "DRIVING":
                return DRIVING;
            case "TRANSIT":
                return TRANSIT;
            default:
                return WALKING;
        }
    }
}
