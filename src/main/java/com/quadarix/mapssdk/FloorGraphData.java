package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One routing graph, as the graph response holds it.
 * <p>
 * A node row is [latitude × 1e7, longitude × 1e7, floor level], then one value index per node
 * property named in nodeContexts.keys. An edge row is [[node indices], [one value index per edge
 * property named in edgeContexts.keys]]. The values are the strings in the contexts' values, one
 * list per property.
 */
final class FloorGraphData {
    String floorKey;
    int[][] nodes;
    int[][][] edges;
    Contexts nodeContexts;
    Contexts edgeContexts;

    static final class Contexts {
        String[] keys;
        String[][] values;

        int indexOf(String key) {
            return (keys != null) ? Arrays.asList(keys).indexOf(key) : -1;
        }
    }

    int getNodeContextIndex() {
        return nodeContexts.indexOf("context");
    }

    int getEdgeContextIndex() {
        return edgeContexts.indexOf("context");
    }

    private String nodeValue(int node, String key) {
        final int property = nodeContexts.indexOf(key);
        return (property < 0) ? null : nodeContexts.values[property][nodes[node][3 + property]];
    }

    private String edgeValue(int edge, String key) {
        final int property = edgeContexts.indexOf(key);
        return (property < 0) ? null : edgeContexts.values[property][edges[edge][1][property]];
    }

    private static int toInt(String value) {
        try {
            return (value == null || value.isEmpty()) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> toList(String value) {
        final List<String> list = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    RouteCoordinate getNodeCoordinate(int node) {
        final int[] row = nodes[node];
        return new RouteCoordinate(row[0] * 1e-7, row[1] * 1e-7, row[2], nodeValue(node, "floorName"));
    }

    String getNodeBoundary(int node) {
        return nodeValue(node, "boundary");
    }

    /** The travel modes that can use the boundary, as TravelMode bits. */
    int getNodeBoundaryValue(int node) {
        return toInt(nodeValue(node, "boundaryValue"));
    }

    /** The role keys that may pass the node; empty when anyone may. */
    List<String> getNodeRestrictions(int node) {
        return toList(nodeValue(node, "restrictions"));
    }

    int getNodeWaitTime(int node) {
        return toInt(nodeValue(node, "waittime"));
    }

    boolean allowsPathOptimization(int node) {
        return !"false".equalsIgnoreCase(nodeValue(node, "pathOptimization"));
    }

    String getNodeLabels(int node) {
        return nodeValue(node, "labels");
    }

    String getEdgeHighway(int edge) {
        final String highway = edgeValue(edge, "highway");
        return (highway != null) ? highway : "footway";
    }

    /** The role keys that may pass the edge; empty when anyone may. */
    List<String> getEdgeRestrictions(int edge) {
        return toList(edgeValue(edge, "restrictions"));
    }

    int getEdgeWaitTime(int edge) {
        return toInt(edgeValue(edge, "waittime"));
    }

    /** The length of the edge's line through its nodes, in metres. */
    float getEdgeDistance(int edge) {
        final int[] path = edges[edge][0];
        double distance = 0;
        for (int i = 1; i < path.length; i++) {
            distance += SphericalUtil.distanceTo(getNodeCoordinate(path[i - 1]).getLatLng(), getNodeCoordinate(path[i]).getLatLng());
        }
        return (float) distance;
    }

    /** Whether a restriction of the node is unwanted. */
    boolean isNodeExcluded(int node, List<String> unwanted) {
        return unwanted != null && !Collections.disjoint(getNodeRestrictions(node), unwanted);
    }

    /** Whether the edge's highway or one of its restrictions is unwanted. */
    boolean isEdgeExcluded(int edge, List<String> unwanted) {
        return unwanted != null && (unwanted.contains(getEdgeHighway(edge))
                || !Collections.disjoint(getEdgeRestrictions(edge), unwanted));
    }
}
