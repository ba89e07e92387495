package com.quadarix.mapssdk;

/**
 * Names the turn between two bearings.
 */
final class Maneuver {

    /** The turn for an angle in degrees clockwise, 0 to 360: "straight" near 0 and 360. */
    static String getManeuver(float angle) {
        if (angle < 20 || angle > 340) {
            return "straight";
        }
        if (angle < 60) {
            return "turn-slight-right";
        }
        if (angle < 120) {
            return "turn-right";
        }
        if (angle < 170) {
            return "turn-sharp-right";
        }
        if (angle <= 180) {
            return "uturn-right";
        }
        if (angle < 190) {
            return "uturn-left";
        }
        if (angle < 240) {
            return "turn-sharp-left";
        }
        if (angle < 300) {
            return "turn-left";
        }
        return "turn-slight-left";
    }
}
