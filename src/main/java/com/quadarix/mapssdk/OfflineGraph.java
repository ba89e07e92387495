package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Routing on the synced graph, without the network.
 */
interface OfflineGraph {
    void setGraph(GraphData graph);

    LatLng findPointEdgeProjection(Point point, EdgeData edge);

    /** The nearest edge the roles may use on the level, inside the room. */
    EdgeData getClosestGraphEdgeInRoom(MPLocation room, String graphId, Point point, int zLevel, List<String> roleKeys);

    /** The nearest edge the roles may use on the point's level. */
    EdgeData getClosestEdgeToPoint(Point point, String graphId, List<String> roleKeys);

    /** The nodes of the cheapest path from start to end, or null when there is none. */
    List<NodeData> findShortestPathNodesFromNodes(int startId, int endId, String graphId, List<String> restrictions, List<String> roleKeys);

    /** The edges joining each node to the next, oriented along the path. */
    List<EdgeData> convertPathNodesToEdges(List<NodeData> nodes);

    boolean isPathOptimizationAllowedForGraphId(String graphId);

    List<NodeData> getEntryPoints(String graphId);
}
