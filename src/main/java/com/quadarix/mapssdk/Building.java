package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A building of a venue, with its floors.
 */
public class Building implements MPModelBase {
    String id;
    String name;
    String administrativeId;
    String[] aliases;
    Point anchor;
    PolygonGeometry geometry;
    List<Floor> floors;

    /** The low two bits: 1 new, 2 updated, 3 removed in the last sync; 0 once processed. */
    transient int flags = 1;
    transient int internalId;
    /** The floors in level order, built by prepare(). */
    transient List<Floor> mFloorList;
    transient List<String> mFloorNames;
    transient boolean floorObjectsProcessed;

    Building() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAdministrativeId() {
        return administrativeId;
    }

    public String[] getAliases() {
        return aliases;
    }

    public Point getAnchor() {
        return anchor;
    }

    public List<Floor> getFloors() {
        prepare();
        return mFloorList;
    }

    /** Orders the floors by level and links them to this building, once. */
    final void prepare() {
        if (floorObjectsProcessed && mFloorList != null) {
            return;
        }
        mFloorList = (floors != null) ? new ArrayList<>(floors) : new ArrayList<>();
        Collections.sort(mFloorList, (a, b) -> Integer.compare(a.floorIndex, b.floorIndex));
        mFloorNames = new ArrayList<>(mFloorList.size());
        for (Floor floor : mFloorList) {
            floor.building = this;
            mFloorNames.add(floor.name);
        }
        floorObjectsProcessed = true;
    }

    final void setFlags(int state) {
        flags = (flags & ~3) | (state & 3);
    }

    /** Takes the data of a newer copy of this building; its floors are ordered again. */
    final void updateFrom(Building other) {
        name = other.name;
        administrativeId = other.administrativeId;
        aliases = other.aliases;
        anchor = other.anchor;
        geometry = other.geometry;
        floors = other.floors;
        floorObjectsProcessed = false;
    }

    final MPLocation toLocation(String venueName) {
        final PropertyData properties = new PropertyData();
        properties.name = name;
        properties.type = MPLocation.TYPE_BUILDING;
        properties.venue = venueName;
        properties.building = administrativeId;
        properties.aliases = aliases;
        return MPLocation.create(id, geometry, properties);
    }
}
