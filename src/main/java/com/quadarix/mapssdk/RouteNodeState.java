package com.quadarix.mapssdk;

/**
 * A node's state in a shortest-path search.
 */
final class RouteNodeState {
    int index;
    NodeData node;
    double totalCost = Double.MAX_VALUE;
    int previousIndex = -1;
    NodeData previousNode;
    int viaEdgeIndex;
    EdgeData viaEdge;
    boolean closed;
}
