package com.quadarix.mapssdk;

import java.util.List;

/**
 * A run of path edges inside one room; an empty polygon means no room.
 */
final class MIRoomPathSegment {
    final MIPolygon polygon;
    final List<MIEdge> edges;

    MIRoomPathSegment(MIPolygon polygon, List<MIEdge> edges) {
        this.polygon = polygon;
        this.edges = edges;
    }
}
