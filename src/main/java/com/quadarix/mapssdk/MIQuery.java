package com.quadarix.mapssdk;

import java.util.List;

/**
 * A text query over named properties, and an optional near point; (0, 0) means none.
 */
final class MIQuery {
    final List<String> properties;
    final String text;
    final MICoordinate near;
    final List<MIOrdering> orderings;

    MIQuery(List<String> properties, String text, MICoordinate near, List<MIOrdering> orderings) {
        this.properties = properties;
        this.text = text;
        this.near = near;
        this.orderings = orderings;
    }
}
