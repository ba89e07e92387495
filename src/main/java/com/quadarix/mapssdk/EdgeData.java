package com.quadarix.mapssdk;

import java.util.List;

/**
 * An edge of a routing graph, through its nodes in order.
 */
final class EdgeData {
    NodeData[] nodes;
    int edgeId;
    String context;
    String highway;
    List<String> restrictions;
    /** Metres. */
    float distance;
    int waittime;
    /** Built by the path optimizer for this edge's orientation. */
    MIEdge miEdge;

    EdgeData() {
    }

    /** A copy with its own node array; the optimizer's edge is not copied. */
    EdgeData(EdgeData other) {
        nodes = other.nodes.clone();
        edgeId = other.edgeId;
        context = other.context;
        highway = other.highway;
        restrictions = other.restrictions;
        distance = other.distance;
        waittime = other.waittime;
    }

    EdgeData(MIEdge edge) {
        nodes = new NodeData[] {edge.getStart().nodeData, edge.getEnd().nodeData};
        edgeId = -1;
        context = edge.getContext();
        highway = edge.getHighwayType().name().toLowerCase();
        distance = edge.getDistance() / 1000f;
        waittime = edge.getWaittime();
        miEdge = edge;
    }

    NodeData getNodeA() {
        return nodes[0];
    }

    NodeData getNodeB() {
        return nodes[nodes.length - 1];
    }

    NodeData getStartNode() {
        return getNodeA();
    }

    NodeData getEndNode() {
        return getNodeB();
    }
}
