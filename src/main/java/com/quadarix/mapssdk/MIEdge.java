/*
 * An immutable directed edge between two MINodes, used by the path optimizer. Its distance is a
 * whole number of millimetres: EdgeData divides it by 1000 to get metres, and the optimizer stores
 * metres × 1000 truncated, so 12.3456 m becomes 12345.
 */
package com.quadarix.mapssdk;

final class MIEdge {
    private final MINode start;
    private final MINode end;
    private final MIHighwayType highwayType;
    /** Millimetres. */
    private final int distance;
    private final String context;
    private final int waittime;

    MIEdge(MINode start, MINode end, MIHighwayType highwayType, int distance, String context, int waittime) {
        this.start = start;
        this.end = end;
        this.highwayType = highwayType;
        this.distance = distance;
        this.context = context;
        this.waittime = waittime;
    }

    MINode getStart() {
        return start;
    }

    MINode getEnd() {
        return end;
    }

    MIHighwayType getHighwayType() {
        return highwayType;
    }

    int getDistance() {
        return distance;
    }

    String getContext() {
        return context;
    }

    int getWaittime() {
        return waittime;
    }
}
