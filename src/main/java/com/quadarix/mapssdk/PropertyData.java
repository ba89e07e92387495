package com.quadarix.mapssdk;

import java.util.HashMap;
import java.util.List;

/**
 * The properties of a location, as the locations response holds them.
 */
final class PropertyData {
    String name;
    String type;
    String externalId;
    String venue;
    String building;
    int floor;
    String[] aliases;
    List<String> categories;
    String description;
    String imageurl;
    String contact;
    HashMap<String, DataField> fields;
    /** A missing value counts as true. */
    Boolean active;
    Boolean searchable;
}
