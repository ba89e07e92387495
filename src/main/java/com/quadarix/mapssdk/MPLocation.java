/*
 * Wraps a raw Location record and copies its geometry and property values into fields. The
 * constructor already runs ensureInitialized, so the getters' own calls find those fields filled.
 * setProperties can later replace the property set, clearing only fieldCache. getMILocation
 * converts the current state into the search engine's MILocation, building its texts, aliases and
 * statuses afresh on each call.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * A location: a room, an area, or a venue, building or floor, from one location source.
 */
public class MPLocation {
    static final String TYPE_VENUE = "venue";
    static final String TYPE_BUILDING = "building";
    static final String TYPE_FLOOR = "floor";

    String id;
    /** Given by the location cache when the location is registered; the engine knows it by this. */
    int numericId;
    int sourceId;
    Location locationData;
    Geometry geometry;
    PropertyData properties;
    String name;
    String type;
    int floor;
    int flags;

    /** Cached values derived from the data; cleared when the data changes. */
    Object fieldCache;
    Object imageCache;
    Object domainTypeCache;
    Object displayRuleCache;
    LatLng position;
    double cachedX;
    double cachedY;
    double cachedZ;
    Float zoomLevel;
    DomainType domainType;

    /**
     * Makes ensureInitialized copy from locationData only once. It is never reset, so later
     * changes to locationData are not read again.
     */
    private boolean initialized;

    /** The kind of location as the map sorts it. */
    static final class DomainType {
        int priority;
        int flags;

        void addFlags(int value) {
            // Flags only accumulate through OR; nothing here clears them.
            flags |= value;
        }
    }

    MPLocation(Location location) {
        // id is read straight from location, so location must not be null.
        this.locationData = location;
        this.id = location.id;
        ensureInitialized();
    }

    static MPLocation create(String id, Geometry geometry, PropertyData properties) {
        final Location location = new Location();
        location.id = id;
        location.geometry = geometry;
        location.properties = properties;
        return new MPLocation(location);
    }

    /** Reads the location data the first time it is needed. */
    final void ensureInitialized() {
        if (!initialized) {
            initialized = true;
            geometry = locationData.geometry;
            // update is false here because there are no derived values yet to clear.
            setProperties(locationData.properties, false);
        }
    }

    final void setProperties(PropertyData data, boolean update) {
        // A null PropertyData becomes an empty one. That keeps properties non-null after
        // initialization, so getMILocation reads its fields without checks.
        properties = (data != null) ? data : new PropertyData();
        name = properties.name;
        type = properties.type;
        floor = properties.floor;
        // Only fieldCache is cleared. imageCache, domainTypeCache, displayRuleCache and the
        // position values stay as they were.
        if (update) {
            fieldCache = null;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        ensureInitialized();
        return name;
    }

    public String getType() {
        ensureInitialized();
        return type;
    }

    public int getFloor() {
        ensureInitialized();
        return floor;
    }

    public Geometry getGeometry() {
        ensureInitialized();
        return geometry;
    }

    final double getGeometryArea() {
        ensureInitialized();
        // A location without geometry reports an area of 0.
        return (geometry != null) ? geometry.area() : 0;
    }

    final boolean isLocationOfTypeBuilding() {
        // The match ignores case, so "Building" counts. A null type matches neither building nor
        // venue.
        return TYPE_BUILDING.equalsIgnoreCase(getType());
    }

    final boolean isLocationOfTypeVenue() {
        return TYPE_VENUE.equalsIgnoreCase(getType());
    }

    /** The location as the search engine sees it, built from the current data on each call. */
    final MILocation getMILocation() {
        ensureInitialized();
        // Every text gets the SDK's current language, not a language stored with the location.
        final String language = QuadaRix.getLanguage();
        final List<MITextProperty> texts = new ArrayList<>();
        addText(texts, language, "name", name);
        addText(texts, language, "externalId", properties.externalId);
        addText(texts, language, "description", properties.description);
        addText(texts, language, "type", type);
        if (properties.fields != null) {
            for (Map.Entry<String, DataField> field : properties.fields.entrySet()) {
                // A field whose DataField or value is null is skipped by addText.
                addText(texts, language, field.getKey(), (field.getValue() != null) ? field.getValue().value : null);
            }
        }
        final List<String> aliases = new ArrayList<>();
        // The aliases are copied into a new list, so the MILocation does not hold the property
        // list itself.
        if (properties.aliases != null) {
            for (String alias : properties.aliases) {
                aliases.add(alias);
            }
        }
        final EnumSet<MILocationStatus> statuses = EnumSet.noneOf(MILocationStatus.class);
        // A missing flag counts as true: a location is active and searchable unless the flag is
        // explicitly false.
        if (properties.active == null || properties.active) {
            statuses.add(MILocationStatus.ACTIVE);
        }
        if (properties.searchable == null || properties.searchable) {
            statuses.add(MILocationStatus.SEARCHABLE);
        }
        final double[] box = (geometry != null) ? geometry.getBoundingBox() : null;
        final LatLng anchor = (geometry != null) ? geometry.getAnchor() : null;
        // numericId is passed as stored and is 0 if it was never assigned.
        return new MILocation(numericId, sourceId, floor, box,
                (anchor != null) ? new MICoordinate(anchor.latitude, anchor.longitude) : null, texts, aliases, statuses);
    }

    private static void addText(List<MITextProperty> texts, String language, String key, String value) {
        if (value != null) {
            texts.add(new MITextProperty(language, key, value));
        }
    }

    @Override
    public String toString() {
        return getName() + " (" + id + ")";
    }
}
