package com.quadarix.mapssdk;

import java.util.List;

/**
 * A closed ring of coordinates.
 */
final class MIPath {
    final List<MICoordinate> coordinates;

    MIPath(List<MICoordinate> coordinates) {
        this.coordinates = coordinates;
    }
}
