package com.quadarix.mapssdk;

/**
 * A node of the graph where a route may enter, e.g. a building entrance.
 */
public class EntryPoint {
    final int nodeId;
    final String name;
    final String boundary;
    final Point location;

    EntryPoint(int nodeId, String name, String boundary, Point location) {
        this.nodeId = nodeId;
        this.name = name;
        this.boundary = boundary;
        this.location = location;
    }

    public String getName() {
        return name;
    }
}
