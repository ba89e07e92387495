package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Finds the room each node of a path lies in.
 */
final class LocationLookup {

    interface OnRoomsReady {
        /** One location per node, in node order; a location without geometry means no room. */
        void onResult(List<MPLocation> rooms, MIError error);
    }

    private LocationLookup() {
    }

    static void getLocationsForNodes(List<NodeData> nodes, OnRoomsReady listener) {
        final List<MPLocation> rooms = new ArrayList<>(nodes.size());
        final HashMap<String, MPLocation> seen = new HashMap<>();
        final MPLocation none = MPLocation.create(null, null, new PropertyData());
        for (NodeData node : nodes) {
            final RouteCoordinate c = node.coordinate;
            final MPLocation room = RoutingProviderImpl.findLocationAt(new Point(c.latitude, c.longitude, c.getZIndex()), c.getZIndex());
            if (room == null || !(room.getGeometry() instanceof PolygonGeometry)) {
                rooms.add(none);
            } else {
                // One instance per room, so that nodes in one room share one polygon.
                final MPLocation known = seen.get(room.getId());
                rooms.add(known != null ? known : room);
                seen.put(room.getId(), known != null ? known : room);
            }
        }
        listener.onResult(rooms, null);
    }
}
