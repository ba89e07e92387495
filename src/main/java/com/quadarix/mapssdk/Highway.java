package com.quadarix.mapssdk;

/**
 * Walking speeds on the kinds of ways of the graph.
 */
final class Highway {

    /** Metres per second, above 0 for every kind. */
    static double toSpeed(String highway) {
        if (highway == null) {
            return 1.4;
        }
        switch (highway.toLowerCase()) {
            case "steps":
                return 0.7;
            case "escalator":
            case "wheelchairlift":
                return 0.5;
            case "elevator":
                return 1.0;
            case "travelator":
                return 2.0;
            default:
                return 1.4;
        }
    }
}
