/*
 * Holds a venue list together with lookup maps by id and by name, and a list of the venues
 * currently in view. Both the constructor and replaceVenues end in indexVenues, which rebuilds the
 * maps and trims the in-view list. replaceVenues flags venues as new, updated or removed. Removed
 * venues stay in the list but are skipped by indexing until clearFlags() drops them, so clearFlags
 * must follow an update before they leave the list. Lookups mix map access and linear scans.
 * Static helpers pick venues by bounding-box overlap or by the nearest polygon edge to a point.
 */
package com.quadarix.mapssdk;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VenueCollection implements MPModelBase {

    /**
     * The constructor keeps the caller's list itself, not a copy, and replaceVenues edits that
     * same list in place.
     */
    List<Venue> venues; // init on (inside) constructor
    private HashMap<String, Venue> venuesIds;
    private HashMap<String, Venue> venuesNameHash;
    /**
     * A position in venues, not an id. getCurrentVenue returns null when it is past the end of the
     * list.
     */
    private int currentVenueIndex = 0;
    /**
     * Set true only for the duration of replaceVenues.
     */
    private final AtomicBoolean updatingCollection = new AtomicBoolean();
    /**
     * Resolved lazily by getDefaultVenue and kept once found.
     */
    private Venue defaultVenue;
    /**
     * The same list object is cleared and refilled by every getVenuesInBounds call, so a list
     * returned earlier changes with later calls.
     */
    private List<Venue> mVenuesInView;

    VenueCollection(List<Venue> venues) {
        this.venues = venues;

        final int numVenues = venues.size();
        mVenuesInView = new ArrayList<Venue>();
        venuesIds = new HashMap<String, Venue>(numVenues);
        venuesNameHash = new HashMap<String, Venue>(numVenues);

        indexVenues();
    }

    /**
     * Rebuilds both maps from the venues that are not removed. When ids or names repeat, the venue
     * later in the list replaces the earlier one. Empty aliases and fields are set to null so later
     * code only needs a null check.
     */
    private void indexVenues() {
        final HashMap<String, Venue> venuesIds = this.venuesIds,
                                      venuesNameHash = this.venuesNameHash;
        venuesIds.clear();
        venuesNameHash.clear();

        for (Venue venue : venues) {
            // Both low flag bits set marks a venue removed by replaceVenues. It stays in the list
            // but gets no map entries.
            if ((venue.flags & 3) == 3) {
                continue;
            }
            // unset these in case they are empty
            final String[] aliases = venue.venueInfo.aliases;
            if ((aliases != null) && (aliases.length == 0)) {
                venue.venueInfo.aliases = null;
            }

            final HashMap<String, DataField> fields = venue.venueInfo.fields;
            if ((fields != null) && (fields.size() == 0)) {
                venue.venueInfo.fields = null;
            }

            venuesIds.put(venue.getId(), venue);
            venuesNameHash.put(venue.getName(), venue);
        }

        // drop venues in view that are no longer part of the collection
        if ( !mVenuesInView.isEmpty()) {
            int size = mVenuesInView.size();
            while (--size >= 0) {
                Venue venue = mVenuesInView.get( size );
                if (venue != null && venuesIds.get(venue.getId()) == null) {
                    mVenuesInView.remove( venue );
                }
            }
        }
    }

    // replace the contents of this.venues with contents of the given collection,
    // reusing the existing venue instances that have the same id
    final boolean replaceVenues(VenueCollection newVenueCollection) {
        setUpdatingCollection(true);

        final List<Venue> src = newVenueCollection.venues;
        final int n = src.size();
        final HashMap<String, Venue> mapIds = this.venuesIds; // map id
        final List<Venue> toKeep = new ArrayList<Venue>(n);

        // update existing venues, add new ones, in the order of the source
        for (int i = 0; i < n; i++) {
            Venue venue = src.get(i);
            // Matching uses the id map, so only venues not flagged as removed can be reused.
            Venue existingVenue = mapIds.get(venue.getId());
            if (existingVenue != null) {
                existingVenue.updateFrom(venue);
                existingVenue.setFlags(2);
                toKeep.add(existingVenue);
            } else {
                venue.setFlags(1);
                toKeep.add(venue);
            }
        }

        // flag the venues that are no longer present; they stay listed until clearFlags()
        final List<Venue> oldList = this.venues;
        // After removing every kept venue, what remains are the venues that are missing from the
        // source.
        oldList.removeAll(toKeep);
        if (oldList.isEmpty() == false) {
            for (Venue v : oldList) {
                v.setFlags(3);
            }
        }
        // Copied because oldList is cleared next. For example, old [A,B,C] and new [B,D] end up as
        // [B(2), D(1), A(3), C(3)]: kept venues in source order, then the removed ones.
        final List<Venue> removed = new ArrayList<>(oldList);

        oldList.clear();
        oldList.addAll(toKeep);
        oldList.addAll(removed);

        // Rebuilding here leaves A and C from the example out of both maps.
        indexVenues();
        setUpdatingCollection(false);

        return true;
    }

    // update collection parent while updating contents
    private void setUpdatingCollection(boolean updating) {
        this.updatingCollection.set(updating);
    }

    // clear the flags set during the last update, and drop the venues it removed
    final void clearFlags() {
        // The iterator is used so flagged venues can be removed during the walk. The low two flag
        // bits of every venue seen are then cleared, e.g. 2 becomes 0.
        Iterator<Venue> i = this.venues.iterator();
        while (i.hasNext()) {
            Venue v = i.next();
            if ((v.flags & 3) == 3) {
                i.remove();
            }
            v.flags &= ~3;
        }
    }

    public List<Venue> getVenues() {
        return Utils.toList(venues);
    }

    /**
     * Needs an exact, case-sensitive id match. This also covers venues flagged as removed that are
     * still in the list, and the index stays tied to list order.
     */
    public boolean selectVenue(String venueId) {
        if (venues != null && !TextUtils.isEmpty(venueId)) {
            final List<Venue> venues = this.venues;
            final int n = venues.size();
            for (int i = 0; i < n; i++) {
                Venue venue = venues.get(i);
                // The first venue with exactly this id becomes current.
                if (venue != null && venue.getId().equals(venueId)) {
                    currentVenueIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    public Venue getVenue(String name) {
        if (venues != null && !TextUtils.isEmpty(name)) {
            final List<Venue> venues = this.venues;
            int i = venues.size();
            while (--i >= 0) {
                Venue venue = venues.get(i);
                if (venue != null && venue.getName().equalsIgnoreCase(name)) {
                    return venue;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match in list order, ignoring case. It can return a venue that is still
     * listed but flagged as removed.
     */
    public Venue getVenueById(String venueId) {
        if (venues != null && !TextUtils.isEmpty(venueId)) {
            final List<Venue> venues = this.venues;
            final int n = venues.size();
            for (int i = 0; i < n; i++) {
                Venue venue = venues.get(i);
                if (venue != null && venue.getId().equalsIgnoreCase(venueId)) {
                    return venue;
                }
            }
        }
        return null;
    }

    public Venue getVenueByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Map lookup: the name must match exactly. When names repeat, the venue indexed last
            // is returned.
            return venuesNameHash.get(name);
        } else {
            return null;
        }
    }

    public Venue getCurrentVenue() {
        // Guards against an index left past the end of a shorter list.
        if (venues != null && venues.size() > currentVenueIndex) {
            return venues.get(currentVenueIndex);
        }
        return null;
    }

    public Venue getDefaultVenue() {
        // Looks up the "defaultVenue" id from the app settings first, then falls back to the first
        // listed venue. Any exception during the lookup is swallowed, so the fallback still runs.
        if (defaultVenue == null) {
            final AppConfig appConfig = QuadaRix.getAppConfig();
            if (appConfig != null) {
                HashMap<String, String> appSettings = appConfig.getAppSettings();
                if (appSettings != null) {
                    String defaultVenueId = appSettings.get("defaultVenue");
                    try {
                        if (defaultVenueId != null) {
                            for (Venue venue : venues) {
                                if (defaultVenueId.equals(venue.getId())) {
                                    defaultVenue = venue;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        dbglog.isDeveloperMode();
                    }
                }
            }

            if (defaultVenue == null) {
                if (venues != null && venues.size() > 0) {
                    defaultVenue = venues.get(0);
                }
            }
        }

        return defaultVenue;
    }

    /// internal - lookup by graph id, used by internal api calls
    final Venue getVenueByGraphId(final String graphId) {
        // Linear scan that ignores case and returns the first match, or null for an empty id.
        if (venues != null && !TextUtils.isEmpty(graphId)) {
            final List<Venue> venues = this.venues;
            final int n = venues.size();
            for (int i = 0; i < n; i++) {
                Venue venue = venues.get(i);
                if (venue != null && venue.getGraphId().equalsIgnoreCase(graphId)) {
                    return venue;
                }
            }
        }
        return null;
    }

    /**
     * Keeps every venue whose bounding box overlaps the view and moves the one with the largest
     * overlap to the front. Box arrays are read as [west, south, east, north].
     */
    public List<Venue> getVenuesInBounds(LatLngBounds bounds) {
        if (this.venues == null) {
            return null;
        }

        mVenuesInView.clear();

        Venue venueWithLargestIntersect = null;
        double largestIntersectArea     = 0d;

        final double bbWest  = bounds.southwest.longitude;
        final double bbSouth = bounds.southwest.latitude;
        final double bbEast  = bounds.northeast.longitude;
        final double bbNorth = bounds.northeast.latitude;
        final List<Venue> venuesInView = mVenuesInView;

        for (Venue venue : this.venues)
        {
            double[] venueBB = venue.getBoundingBoxAsArray();

            // test if the two intervals [bbWest, bbEast] and [venueWest, venueEast] intersect
            if (bbEast < venueBB[0]) {
                continue;
            }
            if (bbWest > venueBB[2]) {
                continue;
            }

            // test if the two intervals [bbSouth, bbNorth] and [venueSouth, venueNorth] intersect
            if (bbNorth < venueBB[1]) {
                continue;
            }
            if (bbSouth > venueBB[3]) {
                continue;
            }

            // if we get here, we know that the view and the venue intersects
            final double intersectArea = intersectionArea (venueBB, bounds);

            // Using >= means a later venue with equal area wins, including zero-area touches.
            if (intersectArea >= largestIntersectArea)
            {
                largestIntersectArea     = intersectArea;
                venueWithLargestIntersect = venue;
            }

            venuesInView.add(venue);
        }

        int newIdx = venuesInView.indexOf (venueWithLargestIntersect);
        // When no venue overlaps, the index is -1, and index 0 is already in front, so no swap
        // happens. Otherwise the winner swaps places with the first entry.
        if (newIdx > 0 && mVenuesInView.size () > 1) {
            Collections.swap (mVenuesInView, 0, newIdx);
        }

        return mVenuesInView;
    }

    /**
     * Overlap area in squared degrees. For example, box [0,0,2,2] and bounds from (1,1) to (3,3)
     * give east 2, west 1, north 2, south 1, so the area is 1.0. Disjoint boxes give 0.
     */
    public static double intersectionArea(double[] boundingBox, LatLngBounds latLngBounds)
    {
        double east  = Math.min (boundingBox[2], latLngBounds.northeast.longitude);
        double west  = Math.max (boundingBox[0], latLngBounds.southwest.longitude);
        double north = Math.min (boundingBox[3], latLngBounds.northeast.latitude);
        double south = Math.max (boundingBox[1], latLngBounds.southwest.latitude);

        double width  = east - west;
        double height = north - south;

        if (width < 0 || height < 0) {
            return 0;
        }

        return width * height;
    }

    /**
     * Finds the venue with the polygon edge nearest to the target. Points are read as [longitude,
     * latitude].
     */
    public static Venue getVenueClosestToCameraTarget(LatLng cameraTarget, List<Venue> venues)
    {
        Venue venueClosestToCenter = null;

        if (cameraTarget == null || venues == null || venues.isEmpty()) {
            return venueClosestToCenter;
        }

        double venuesDistance = Double.MAX_VALUE;

        final double lng1 = cameraTarget.longitude, lat1 = cameraTarget.latitude;
        for (Venue venue : venues)
        {
            for (double[][] polygon : venue.getCoordinates())
            {
                // Starts at the last vertex and pairs each vertex with the one before it, so the
                // edges run from index n-1 down to index 0.
                double[] p0 = polygon[polygon.length - 1];
                for (int i = polygon.length-2; i >= 0; i--)
                {
                    double[] p1 = polygon[i];
                    // Squared distances keep the same order as real distances, so the minimum is
                    // found without square roots.
                    double sqrDistance = FastSphericalUtils.getSquaredDistanceToLine(lng1, lat1, p0[0], p0[1], p1[0], p1[1]);

                    // A strict comparison keeps the first venue found when distances tie.
                    if (sqrDistance < venuesDistance)
                    {
                        venuesDistance = sqrDistance;
                        venueClosestToCenter = venue;
                    }

                    p0 = p1;
                }
            }
        }

        return venueClosestToCenter;
    }

}
