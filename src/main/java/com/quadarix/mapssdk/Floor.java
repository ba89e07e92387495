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
        return MPLocation.create(id, (building != null) ? building.geometry : null, properties);
    }
}
