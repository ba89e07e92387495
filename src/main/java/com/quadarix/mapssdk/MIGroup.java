package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A venue, building or category as the search engine knows it.
 */
final class MIGroup {
    final int id;
    final ArrayList<String> aliases;
    final ArrayList<MITextProperty> properties;
    final EnumSet<MILocationStatus> statuses;

    MIGroup(int id, ArrayList<String> aliases, ArrayList<MITextProperty> properties, EnumSet<MILocationStatus> statuses) {
        this.id = id;
        this.aliases = aliases;
        this.properties = properties;
        this.statuses = statuses;
    }
}
