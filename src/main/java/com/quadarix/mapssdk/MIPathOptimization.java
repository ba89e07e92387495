package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Straightens a path inside rooms: within each room segment, a node is joined directly to the
 * farthest later node that can be reached in a straight line inside the room, on one level,
 * through nodes that allow it and without a level change.
 */
final class MIPathOptimization {

    private MIPathOptimization() {
    }

    static MIPathOptimization create() {
        return new MIPathOptimization();
    }

    List<MIEdge> optimizePath(List<MIRoomPathSegment> segments) {
        final List<MIEdge> result = new ArrayList<>();
        for (MIRoomPathSegment segment : segments) {
            if (segment.polygon.isEmpty()) {
                result.addAll(segment.edges);
            } else {
                straighten(segment, result);
            }
        }
        return result;
    }

    private static void straighten(MIRoomPathSegment segment, List<MIEdge> result) {
        final List<MIEdge> edges = segment.edges;
        int i = 0;
        while (i < edges.size()) {
            int j = i;
            while (j + 1 < edges.size() && canJoin(segment.polygon, edges, i, j + 1)) {
                j++;
            }
            if (j == i) {
                result.add(edges.get(i));
            } else {
                final MIEdge first = edges.get(i);
                final MINode start = first.getStart();
                final MINode end = edges.get(j).getEnd();
                int waittime = 0;
                for (int k = i; k <= j; k++) {
                    waittime += edges.get(k).getWaittime();
                }
                final double metres = SphericalUtil.distanceTo(start.nodeData.coordinate.getLatLng(), end.nodeData.coordinate.getLatLng());
                result.add(new MIEdge(start, end, first.getHighwayType(), (int) (metres * 1000.0), first.getContext(), waittime));
            }
            i = j + 1;
        }
    }

    /** Whether edges from..to can become one straight edge. */
    private static boolean canJoin(MIPolygon polygon, List<MIEdge> edges, int from, int to) {
        final MINode start = edges.get(from).getStart();
        for (int k = from; k <= to; k++) {
            final MIEdge edge = edges.get(k);
            if (edge.getHighwayType().isLevelChange() || edge.getEnd().z != start.z || edge.getStart().z != start.z) {
                return false;
            }
            if (k > from && !edge.getStart().allowPathOptimization) {
                return false;
            }
        }
        return polygon.segmentInside(start.coordinate, edges.get(to).getEnd().coordinate);
    }
}
