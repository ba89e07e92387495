package com.quadarix.mapssdk;

enum MIHighwayType {
    UNCLASSIFIED,
    FOOTWAY,
    RESIDENTIAL,
    SERVICE,
    RAMP,
    STEPS,
    ESCALATOR,
    TRAVELATOR,
    ELEVATOR,
    WHEELCHAIRRAMP,
    WHEELCHAIRLIFT;

    /** The ways that change level or carry you: a path is never straightened across them. */
    boolean isLevelChange() {
        return this == STEPS || this == ELEVATOR || this == ESCALATOR || this == TRAVELATOR
                || this == WHEELCHAIRRAMP || this == WHEELCHAIRLIFT;
    }
}
