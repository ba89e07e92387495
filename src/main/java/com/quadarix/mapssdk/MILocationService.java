/*
 * All calls share one lock on the instance, and each source reports to a single shared observer
 * that stores or removes locations by id. getLocations tokenizes the query text, keeps the
 * locations matching every filter and token, optionally sorts them by distance, and returns one
 * page of ids.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The location search engine: it keeps the locations of the registered sources by id, follows the
 * sources' updates, and answers queries with the ids of the matching locations.
 */
final class MILocationService {
    /**
     * Iteration follows the order in which ids were first inserted. Re-storing an existing id
     * keeps its place, while a deleted and re-added id moves to the end.
     */
    private final LinkedHashMap<Integer, MILocation> locations = new LinkedHashMap<>();
    private final List<MILocationSource> sources = new ArrayList<>();
    private ArrayList<MIGroup> groups = new ArrayList<>();

    /**
     * The source argument is ignored, so an id held by two sources is overwritten by whichever
     * source reported last.
     */
    private final MILocationsObserver observer = new MILocationsObserver() {
        @Override
        public void onLocationsUpdated(ArrayList<MILocation> updated, MILocationSource source) {
            store(updated);
        }

        @Override
        public void onLocationsDeleted(ArrayList<Integer> ids, MILocationSource source) {
            synchronized (MILocationService.this) {
                for (Integer id : ids) {
                    locations.remove(id);
                }
            }
        }
    };

    private MILocationService() {
    }

    static MILocationService create() {
        return new MILocationService();
    }

    /** Follows the sources and takes the locations they hold now. */
    void registerLocationSources(ArrayList<MILocationSource> newSources) {
        // Removing before adding keeps each source listed once and the observer registered once,
        // so each update is stored a single time.
        for (MILocationSource source : newSources) {
            synchronized (this) {
                sources.remove(source);
                sources.add(source);
            }
            source.removeLocationsObserver(observer);
            source.addLocationsObserver(observer);
            store(source.getLocations());
        }
    }

    synchronized void setGroups(ArrayList<MIGroup> groups) {
        this.groups = new ArrayList<>(groups);
    }

    /** Drops every location; the sources stay followed. */
    synchronized void clear() {
        locations.clear();
    }

    private synchronized void store(List<MILocation> updated) {
        for (MILocation location : updated) {
            locations.put(location.id, location);
        }
    }

    /** The ids of the locations that match, ordered by distance to the near point if one is given. */
    synchronized List<Integer> getLocations(MIQuery query, MIFilter filter) {
        // Empty text gives no tokens, and then every location passes the text test; for example,
        // "Room 12" gives the tokens "room" and "12".
        final String[] tokens = query.text.trim().isEmpty()
                ? new String[0] : query.text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        final List<MILocation> found = new ArrayList<>();
        for (MILocation location : locations.values()) {
            if (matches(location, query.properties, tokens, filter)) {
                found.add(location);
            }
        }
        final MICoordinate near = query.near;
        // A near point at exactly (0, 0) counts as no point. The sort is stable, so ties keep
        // registration order.
        if (near != null && (near.lat != 0 || near.lng != 0)) {
            Collections.sort(found, Comparator.comparingDouble(l -> squaredDistance(l, near)));
        }
        final List<Integer> ids = new ArrayList<>();
        // For example, with skip 10 and take 5 over 12 matches, the ids of the 11th and 12th are
        // returned.
        for (int i = filter.skip; i < found.size() && ids.size() < filter.take; i++) {
            ids.add(found.get(i).id);
        }
        return ids;
    }

    private static boolean matches(MILocation location, List<String> properties, String[] tokens, MIFilter filter) {
        if (!location.statuses.contains(MILocationStatus.ACTIVE)
                || (!filter.ignoreSearchableStatus && !location.statuses.contains(MILocationStatus.SEARCHABLE))) {
            return false;
        }
        if (filter.floor != MIFilter.ANY_FLOOR && location.floor != filter.floor) {
            return false;
        }
        if (filter.extent != null) {
            final double[] box = location.boundingBox;
            final double[] e = filter.extent;
            // Boxes overlap unless one lies wholly beyond the other, so touching edges count as
            // overlap. A location without a box is dropped whenever an extent is set.
            if (box == null || box[2] < e[0] || box[0] > e[2] || box[3] < e[1] || box[1] > e[3]) {
                return false;
            }
        }
        for (String token : tokens) {
            if (!containsToken(location, properties, token)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsToken(MILocation location, List<String> properties, String token) {
        // A token matches as a case-insensitive substring of any listed property's value. Aliases
        // count only when "name" is listed.
        for (String property : properties) {
            for (MITextProperty text : location.properties) {
                if (text.name.equalsIgnoreCase(property) && text.value.toLowerCase(Locale.ROOT).contains(token)) {
                    return true;
                }
            }
            if ("name".equalsIgnoreCase(property)) {
                for (String alias : location.aliases) {
                    if (alias.toLowerCase(Locale.ROOT).contains(token)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double squaredDistance(MILocation location, MICoordinate near) {
        if (location.anchor == null) {
            return Double.MAX_VALUE;
        }
        final double dLat = location.anchor.lat - near.lat;
        // Longitude differences are scaled by the cosine of the near point's latitude, so at 60°
        // one degree of longitude counts as 0.5. The result is in squared degrees, which is good
        // only for ordering.
        final double dLng = (location.anchor.lng - near.lng) * Math.cos(Math.toRadians(near.lat));
        return dLat * dLat + dLng * dLng;
    }
}
