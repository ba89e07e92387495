package com.quadarix.mapssdk;

import java.util.EnumSet;
import java.util.List;

/**
 * A location as the search engine knows it. Two are equal when their ids are.
 */
final class MILocation {
    final int id;
    final int sourceId;
    final int floor;
    /** [west, south, east, north], or null. */
    final double[] boundingBox;
    final MICoordinate anchor;
    final List<MITextProperty> properties;
    final List<String> aliases;
    final EnumSet<MILocationStatus> statuses;

    MILocation(int id, int sourceId, int floor, double[] boundingBox, MICoordinate anchor,
               List<MITextProperty> properties, List<String> aliases, EnumSet<MILocationStatus> statuses) {
        this.id = id;
        this.sourceId = sourceId;
        this.floor = floor;
        this.boundingBox = boundingBox;
        this.anchor = anchor;
        this.properties = properties;
        this.aliases = aliases;
        this.statuses = statuses;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MILocation && ((MILocation) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
