package com.quadarix.mapssdk;

import java.util.HashMap;

/**
 * A venue: a site holding buildings, with its outline.
 */
public class Venue implements MPModelBase {
    String id;
    String name;
    String graphId;
    VenueInfo venueInfo;
    PolygonGeometry geometry;

    /** The low two bits: 1 new, 2 updated, 3 removed in the last sync; 0 once processed. */
    transient int flags = 1;
    transient int internalId;

    public static class VenueInfo {
        String[] aliases;
        HashMap<String, DataField> fields;

        public String[] getAliases() {
            return aliases;
        }
    }

    Venue() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGraphId() {
        return graphId;
    }

    public VenueInfo getVenueInfo() {
        return venueInfo;
    }

    /** The outline's rings, each a list of [longitude, latitude]. */
    public double[][][] getCoordinates() {
        return geometry.coordinates;
    }

    /** [west, south, east, north]. */
    public double[] getBoundingBoxAsArray() {
        return geometry.getBoundingBox();
    }

    public boolean isInside(Point point) {
        return point != null && geometry.isInside(point.getLatLng());
    }

    final void setFlags(int state) {
        flags = (flags & ~3) | (state & 3);
    }

    /** Takes the data of a newer copy of this venue. */
    final void updateFrom(Venue other) {
        name = other.name;
        graphId = other.graphId;
        venueInfo = other.venueInfo;
        geometry = other.geometry;
    }

    final MPLocation toLocation() {
        final PropertyData properties = new PropertyData();
        properties.name = name;
        properties.type = MPLocation.TYPE_VENUE;
        properties.venue = name;
        properties.aliases = (venueInfo != null) ? venueInfo.aliases : null;
        return MPLocation.create(id, geometry, properties);
    }
}
