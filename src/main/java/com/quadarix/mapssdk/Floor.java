package com.quadarix.mapssdk;

/**
 * A floor of a building; floorIndex is its level.
 */
public class Floor implements MPModelBase {
    String id;
    String name;
    int floorIndex;

    transient Building building;

    public String getName() {
        return name;
    }

    final MPLocation toLocation(String venueName) {
        final PropertyData properties = new PropertyData();
        properties.name = name;
        properties.type = MPLocation.TYPE_FLOOR;
        properties.floor = floorIndex;
        properties.venue = venueName;
        properties.building = (building != null) ? building.administrativeId : null;
        // A floor stands at its building's anchor; it is no area a route or a click falls in.
        return MPLocation.create(id, (building != null) ? building.anchor : null, properties);
    }
}
