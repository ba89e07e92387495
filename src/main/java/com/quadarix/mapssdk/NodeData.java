package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a routing graph, with its links: toNodesIds and viaEdgesIds are parallel lists.
 */
final class NodeData {
    int nodeId = -1;
    RouteCoordinate coordinate;
    boolean allowPathOptimization;
    String boundary;
    int boundaryValue;
    List<String> restrictions;
    /** Names of the node by language, as "en:Main entrance|da:Hovedindgang". */
    String labels;
    int waitTime;

    final List<Integer> toNodesIds = new ArrayList<>();
    final List<Integer> viaEdgesIds = new ArrayList<>();
    final List<EdgeData> edgesList = new ArrayList<>();

    private MINode miNode;

    NodeData() {
    }

    /** Boundary nodes, such as entrances, carry names. */
    boolean needsLabels() {
        return boundary != null && !boundary.isEmpty();
    }

    boolean isAccessibleBy(int vehicle) {
        return vehicle != 0 && (boundaryValue & vehicle) == vehicle;
    }

    boolean isPartiallyAccessibleBy(int vehicle) {
        return (boundaryValue & vehicle) != 0;
    }

    /** The name in the language, else the first name, else null. */
    String getLocalizedName(String language) {
        if (labels == null) {
            return null;
        }
        String first = null;
        for (String label : labels.split("\\|")) {
            final int colon = label.indexOf(':');
            if (colon < 0) {
                continue;
            }
            final String name = label.substring(colon + 1);
            if (label.substring(0, colon).equalsIgnoreCase(language)) {
                return name;
            }
            if (first == null) {
                first = name;
            }
        }
        return first;
    }

    MINode getMINode() {
        if (miNode == null) {
            miNode = new MINode(new MICoordinate(coordinate.latitude, coordinate.longitude), coordinate.getZIndex(),
                    nodeId, allowPathOptimization, this);
        }
        return miNode;
    }
}
