/*
 * An immutable optimizer node: its position, level z, whether a straightened edge may pass through
 * it, and its graph node.
 */
package com.quadarix.mapssdk;

final class MINode {
    final MICoordinate coordinate;
    final int z;
    final int nodeId;
    final boolean allowPathOptimization;
    final NodeData nodeData;

    MINode(MICoordinate coordinate, int z, int nodeId, boolean allowPathOptimization, NodeData nodeData) {
        this.coordinate = coordinate;
        this.z = z;
        this.nodeId = nodeId;
        this.allowPathOptimization = allowPathOptimization;
        this.nodeData = nodeData;
    }
}
