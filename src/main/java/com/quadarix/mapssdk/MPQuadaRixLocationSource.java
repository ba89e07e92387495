/*
 * Keeps a per-data-key cache of map locations, fills it from a background loader, and tells
 * registered observers about added, updated and deleted locations and about status changes. A load
 * starts in requestLocations on a new thread that runs the loader. Its result arrives in
 * dataSourceListener, which on success builds a second-stage listener fed by collectLocations from
 * the QuadaRix venue and building collections, either at once or when that instance reports its
 * sync is ready. The second stage sorts work by the two low flag bits: value 1 locations are
 * appended to the cache, value 2 locations replace cached entries with the same id, and value 3
 * ids are removed. Cache edits and the copy in getLocations share this object's monitor, status
 * shares one static lock, and terminate sets a flag that stops later stages.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MPQuadaRixLocationSource implements MPLocationSource {
    /**
     * Static, so one lock guards the status of every instance; it covers only the status field,
     * not the observer callbacks.
     */
    private static final Object statusLock = new Object();
    /**
     * Set by terminate and never cleared; it is checked before the loader thread starts, inside
     * that thread, and before the second stage is wired up.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    static final String TAG = MPQuadaRixLocationSource.class.getSimpleName();
    /**
     * One location list per key from QuadaRix.getCurrentDataKeyStatic(); the stored list is
     * changed in place by later merges, so callers only receive copies.
     */
    HashMap<String, List<MPLocation>> locationCache;
    /**
     * A plain list with no lock; notifications walk it by index from the end, so the observer
     * added last is called first.
     */
    List<MPLocationsObserver> observers;
    LocationDataLoader loader;
    MIError error;
    MPLocationSourceStatus status;
    /**
     * Used to tell whether a load is still running; requestLocations starts no new thread while
     * this one is alive.
     */
    Thread loaderThread;
    /**
     * Written on the loader thread from the listener passed to requestLocations, so the listener
     * of the most recently started load is the one called.
     */
    OnResultReadyListener resultListener;

    static int loadCount;

    /**
     * First stage, called by LocationDataLoader.load on the loader thread with venue locations,
     * building locations and a list of ids to drop.
     */
    OnDataSourceLocationsReadyListener dataSourceListener = (venueList, buildingList, fragmentList, dataSourceError) -> {
        // Overwritten on every callback and cleared on success. resultListener receives this value,
        // or in the second stage that stage's own error when it has one.
        error = (dataSourceError != null) ? new MIError(dataSourceError) : null;

        // A list counts as updated only when it is non-null and non-empty; the second stage
        // captures these flags.
        final boolean venuesUpdated = (venueList != null && !venueList.isEmpty());
        final boolean buildingsUpdated = (buildingList != null && !buildingList.isEmpty());
        final boolean fragmentGroupsUpdated = (fragmentList != null && !fragmentList.isEmpty());

        // On failure the second stage is never built, so the cache is left as it was.
        if (dataSourceError != null) {
            setStatus(MPLocationSourceStatus.UNAVAILABLE);

            if (dbglog.isDeveloperMode()) {
                final String logStr = "onLocationsReady( updated ): status: " + getCurrentStatus() + ", miError: " + error;
                dbglog.LogI(TAG, logStr);
            }

            if (resultListener != null) {
                resultListener.onResultReady(error);
            }
        } else {
            // Chained using an anonymous lambda...
            OnDataSourceLocationsReadyListener syncListener = (venuesSync, buildingsSync, fragmentGroupsSync, syncError) -> {
                // Second-stage inputs come from collectLocations as flag-1 locations, flag-2
                // locations and flag-3 ids, in that order, or all null when handleBuildingResult
                // passes an error.
                final boolean venuesAdded = (venuesSync != null && !venuesSync.isEmpty());
                final boolean buildingsAdded = (buildingsSync != null && !buildingsSync.isEmpty());
                final boolean fragmentGroupsAdded = (fragmentGroupsSync != null && !fragmentGroupsSync.isEmpty());

                // Each kind is handled if either stage brought any; for example, an empty
                // first-stage venue list with two synced venues still takes the venue path.
                final boolean anyVenues = venuesUpdated || venuesAdded;
                final boolean anyBuildings = buildingsUpdated || buildingsAdded;
                final boolean anyFragmentGroups = fragmentGroupsUpdated || fragmentGroupsAdded;

                final List<MPLocation> removedLocations;

                // Also reached when only an error arrives, so the status then comes from whatever
                // the cache already holds.
                if (!anyVenues && !anyBuildings && !anyFragmentGroups) {
                    // Nothing was added, updated or deleted
                    final String currentDataKey = QuadaRix.getCurrentDataKeyStatic();
                    final List<MPLocation> cachedLocations = locationCache.get(currentDataKey);
                    final boolean hasCachedLocations = (cachedLocations != null && !cachedLocations.isEmpty());
                    setStatus(hasCachedLocations ? MPLocationSourceStatus.AVAILABLE : MPLocationSourceStatus.UNAVAILABLE);
                } else {
                    // Some kind of update has been done...
                    if (anyVenues) {
                        boolean venuesAddedToCache = false;
                        // The cached lists change under the lock that getLocations copies them in.
                        synchronized (this) {
                            final boolean hasVenues = (venueList != null);
                            final boolean hasVenueList = (venuesSync != null);

                            if (hasVenues || hasVenueList) {
                                final String currentDataKey = QuadaRix.getCurrentDataKeyStatic();
                                // When a list already exists, this is the cached list itself, so
                                // the addAll calls below change the cache directly; ids already
                                // present are not looked up, so a repeated location is stored
                                // twice.
                                List<MPLocation> tmpVenuesList = locationCache.get(currentDataKey);

                                if (tmpVenuesList == null) {
                                    // Capacity is the sum of both inputs; for example, 3 updated
                                    // and 2 synced venues give 5, and a zero sum still gets
                                    // capacity 1.
                                    int vec_cap = 0;
                                    if (hasVenues) vec_cap += venueList.size();
                                    if (hasVenueList) vec_cap += venuesSync.size();

                                    if (vec_cap > 0) {
                                        tmpVenuesList = new ArrayList<>(vec_cap);
                                    } else {
                                        tmpVenuesList = new ArrayList<>(1);
                                    }
                                }

                                if (hasVenues && !venueList.isEmpty()) {
                                    tmpVenuesList.addAll(venueList);
                                }

                                if (hasVenueList && !venuesSync.isEmpty()) {
                                    tmpVenuesList.addAll(venuesSync);
                                }

                                // Only a newly made list needs storing; an existing one has
                                // already been extended in place.
                                final List<MPLocation> oldLocations = locationCache.get(currentDataKey);

                                if (oldLocations == null) {
                                    locationCache.put(currentDataKey, tmpVenuesList);
                                }

                                // Venues added successfully to cache
                                venuesAddedToCache = true;
                            }
                        }

                        if (venuesAddedToCache) {
                            // Observers receive only the incoming venues, not the whole cache.
                            int vec_cap = 0;
                            if (venuesUpdated) vec_cap += venueList.size();
                            if (venuesAdded) vec_cap += venuesSync.size();

                            if (vec_cap > 0) {
                                final List<MPLocation> updatedLocations = new ArrayList<>(vec_cap);
                                if (venuesUpdated) {
                                    updatedLocations.addAll(venueList);
                                }

                                if (venuesAdded) {
                                    updatedLocations.addAll(venuesSync);
                                }

                                // Notify about the added locations
                                notifyLocationsAdded(updatedLocations);
                            }
                        }
                    }

                    // mergeIntoCache runs only when a building-stage list is non-empty, and it
                    // returns true whenever either list is non-null, so observers hear of these
                    // even if no cached id matched.
                    if (anyBuildings && mergeIntoCache(buildingList, buildingsSync)) {
                        // Notify about the updated locations

                        int vec_cap = 0;
                        if (buildingsUpdated) vec_cap += buildingList.size();
                        if (buildingsAdded) vec_cap += buildingsSync.size();

                        if (vec_cap > 0) {
                            final List<MPLocation> updatedLocations = new ArrayList<>(vec_cap);
                            if (buildingsUpdated) {
                                updatedLocations.addAll(buildingList);
                            }

                            if (buildingsAdded) {
                                updatedLocations.addAll(buildingsSync);
                            }

                            notifyLocationsUpdated(updatedLocations);
                        }
                    }

                    // The third lists hold ids; every cached location whose id appears in either
                    // list is removed and collected for the delete notice.
                    removedLocations = (anyFragmentGroups ? removeCachedLocations(fragmentList, fragmentGroupsSync) : null);

                    if (removedLocations != null && !removedLocations.isEmpty()) {
                        notifyLocationsDeleted(removedLocations);
                    }

                    // Set to AVAILABLE once any kind had data, whatever the cache holds
                    // afterwards.
                    setStatus(MPLocationSourceStatus.AVAILABLE);
                }

                if (resultListener != null) {
                    // On this path error was set to null at the top, so a successful sync reports
                    // null.
                    resultListener.onResultReady(syncError != null ? syncError : error);
                }
            };

            // Everything went well... lets continue...
            final QuadaRix apiInstance = QuadaRix.getExistingInstance();
            // After terminate(), or without a QuadaRix instance, the load stops here.
            // resultListener is never called in that case.
            if (apiInstance != null && !cancelled.get()) {
                // Check for previously loaded data...
                VenueCollection venueCollection = apiInstance.findVenueCollection();
                BuildingCollection buildingCollection = apiInstance.findBuildingCollection();

                // Both collections must exist for an immediate collect; otherwise the second stage
                // waits for the instance's sync callback, and this assignment replaces any
                // listener set there before.
                if (venueCollection != null && buildingCollection != null) {
                    // Everything has already been loaded
                    collectLocations(venueCollection, buildingCollection, syncListener);
                } else {
                    // Data has not been loaded in this QuadaRix instance at this point...
                    apiInstance.syncReadyListener = (e -> handleBuildingResult(apiInstance, syncListener, e));
                }
            }
        }
    };

    /**
     * Starts as NOT_INITIALIZED, the one status in which even a forced request loads.
     */
    public MPQuadaRixLocationSource() {
        locationCache = new HashMap<>(1);
        observers = new ArrayList<>(1);
        loader = new LocationDataLoader();

        status = MPLocationSourceStatus.NOT_INITIALIZED;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public List<MPLocation> getLocations() {
        // With force true, this starts a load only from NOT_INITIALIZED and returns at once, so
        // the first call can return an empty list while the loader is still running.
        requestLocations(true, null);
        // A copy, taken under the lock that the loader thread merges under.
        synchronized (this) {
            List<MPLocation> locations = locationCache.get(QuadaRix.getCurrentDataKeyStatic());
            return (locations != null) ? new ArrayList<>(locations) : new ArrayList<>(0);
        }
    }

    @Override
    public void addLocationsObserver(MPLocationsObserver observer) {
        // Null observers are ignored.
        if (observer != null) {
            // Remove it if it's already added...
            observers.remove(observer);
            // Re-adding moves an observer to the end, which makes it the first to be notified.
            observers.add(observer);
        }
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

    @Override
    public MPLocationSourceStatus getStatus() {
        return getCurrentStatus();
    }

    @Override
    public synchronized void clearCache() {
        // Runs under this object's monitor, the same one getLocations and the merge steps use.
        if (locationCache != null) {
            // This will ensure that all locations will be reset:
            locationCache.clear();
        }

        // Also empties the loader's own lists and index and cancels any pending URL request;
        // unlike terminate, this keeps the loader field.
        if (loader != null) {
            loader.clearLists();

            if (loader.locationsIndex != null) {
                loader.locationsIndex.clear();
            }

            if (loader.cachedLocations != null) {
                loader.cachedLocations.clear();
            }

            if (loader.urlLoader != null) {
                loader.urlLoader.cancelRequest();
                loader.urlLoader = null;
            }
        }
    }

    @Override
    public void terminate() {
        // Set first so that both a loader thread that has not yet read loader and the first stage
        // stop.
        cancelled.set(true);

        if (loader != null) {
            loader.cancel();

            if (loader.cachedLocations != null) {
                loader.cachedLocations.clear();
            }

            if (loader.locationsIndex != null) {
                loader.locationsIndex.clear();
            }

            if (loader.urlLoader != null) {
                loader.urlLoader.cancelRequest();
                loader.urlLoader = null;
            }

            // After this, later requests return before starting their thread.
            loader = null;
        }
    }

    @Override
    public int getSourceId() {
        return 51966;
    }

    /**
     * Uses each observer's onLocationsUpdated callback, as notifyLocationsUpdated does.
     */
    private void notifyLocationsAdded(final List<MPLocation> locations) {
        int index = observers.size();
        // Iterate backwards to avoid problems if an item is removed by an observer...
        while (--index >= 0) {
            observers.get(index).onLocationsUpdated(locations, this);
        }
    }

    private void notifyLocationsUpdated(final List<MPLocation> locations) {
        int index = observers.size();
        // Iterate backwards to avoid problems if an item is removed by an observer...
        while (--index >= 0) {
            observers.get(index).onLocationsUpdated(locations, this);
        }
    }

    private void notifyLocationsDeleted(final List<MPLocation> locations) {
        int index = observers.size();
        // Iterate backwards to avoid problems if an item is removed by an observer...
        while (--index >= 0) {
            observers.get(index).onLocationsDeleted(locations, this);
        }
    }

    /**
     * Forwards a caller's list to observers without touching the cache.
     */
    public void updateLocations(List<MPLocation> newLocations) {
        notifyLocationsUpdated(newLocations);
    }

    private MPLocationSourceStatus getCurrentStatus() {
        synchronized (statusLock) {
            return status;
        }
    }

    /**
     * Observers are told only on a real change, after the lock is released, on whatever thread
     * calls this.
     */
    private void setStatus(final MPLocationSourceStatus newStatus) {
        if (getCurrentStatus() != newStatus) {
            synchronized (statusLock) {
                status = newStatus;
            }

            int index = observers.size();
            // Iterate backwards to avoid problems if an item is removed by an observer...
            while (--index >= 0) {
                observers.get(index).onStatusChanged(newStatus, this);
            }
        }
    }

    /**
     * Returns true when a loader thread was started, and also when the thread was built but
     * terminate had already run.
     */
    final boolean requestLocations(boolean force, OnResultReadyListener onResultReadyListener) {
        boolean requestStarted = false;
        boolean shouldLoad = false;

        final MPLocationSourceStatus status = getCurrentStatus();

        // force blocks reloading an AVAILABLE or UNAVAILABLE source, so only force false refreshes
        // them; INITIALISING never starts another load.
        switch (status) {
            case NOT_INITIALIZED:
                shouldLoad = true;
                break;

            case AVAILABLE:
            case UNAVAILABLE:
                if (!force) {
                    shouldLoad = true;
                }
                break;

            case INITIALISING:
            default:
                shouldLoad = false;
                break;
        }

        // A thread that is still running also blocks a new load, even when the status would allow
        // one.
        if (shouldLoad && (loaderThread == null || !loaderThread.isAlive())) {
            // The status switches before the thread starts, so a second request made meanwhile
            // sees INITIALISING.
            setStatus(MPLocationSourceStatus.INITIALISING);

            loaderThread = new NamedThread(() -> {
                // terminate() may null the field on another thread, so it is read once.
                final LocationDataLoader dataLoader = loader;
                if (cancelled.get() || dataLoader == null) {
                    return;
                }
                // Set on the loader thread just before the load, so it is in place before the
                // first stage reads it.
                resultListener = onResultReadyListener;
                dataLoader.load(dataSourceListener);
            });

            // If terminate has run, the thread is never started and the status stays INITIALISING.
            if (cancelled.get()) {
                return true;
            }

            loaderThread.start();
            requestStarted = true;
        }

        return requestStarted;
    }

    /**
     * Replaces cached entries by id; for example, cache [A1,B1] with updates [B2,C2] becomes
     * [A1,B2], and C2 is not added.
     */
    private synchronized boolean mergeIntoCache(final List<MPLocation> locations, final List<MPLocation> updates) {
        final boolean hasLocations = (locations != null);
        final boolean hasUpdates = (updates != null);

        // Returns false only when both lists are null; empty lists still return true.
        if (!hasLocations && !hasUpdates) return false;

        int vec_cap = 0;
        if (hasLocations) vec_cap += locations.size();
        if (hasUpdates) vec_cap += updates.size();

        final String currentDataKey = QuadaRix.getCurrentDataKeyStatic();
        List<MPLocation> tmpLocationsList = locationCache.get(currentDataKey);

        if (tmpLocationsList == null) {
            // A new list is empty, so the loop below has nothing to replace and the stored entry
            // stays empty.
            tmpLocationsList = new ArrayList<>(vec_cap);
        }

        // A HashMap for indexing the locations:
        final HashMap<String, MPLocation> locationsIndex = new HashMap<>(vec_cap);

        if (hasLocations) {
            for (final MPLocation location : locations) {
                locationsIndex.put(location.id, location);
            }
        }

        if (hasUpdates) {
            for (final MPLocation updatedLocation : updates) {
                locationsIndex.put(updatedLocation.id, updatedLocation);
            }
        }

        // Traverse the existing list of locations to check for updates.
        // If there are updates - replace the matched item.
        for (int locationsIdx = tmpLocationsList.size(); --locationsIdx >= 0; ) {
            final MPLocation existingLocation = locationsIndex.get(tmpLocationsList.get(locationsIdx).id);
            if (existingLocation != null) {
                tmpLocationsList.set(locationsIdx, existingLocation);
            }
        }

        final List<MPLocation> oldLocations = locationCache.get(currentDataKey);

        if (oldLocations == null) {
            locationCache.put(currentDataKey, tmpLocationsList);
        }

        return true;
    }

    /**
     * For example, cache [A,B,C] with ids [B] and [C] leaves [A] and returns [B,C]. It returns
     * null when both lists are null or no list is cached for the key, and an empty list when
     * nothing matched. An id present in both lists adds that location twice.
     */
    private synchronized List<MPLocation> removeCachedLocations(final List<String> venuesToRemove, final List<String> venueUpdates) {
        final boolean removeVenues = (venuesToRemove != null);
        final boolean updatedVenues = (venueUpdates != null);

        if (!removeVenues && !updatedVenues) return null;

        final String currentDataKey = QuadaRix.getCurrentDataKeyStatic();
        final List<MPLocation> locations = locationCache.get(currentDataKey);
        List<MPLocation> detachedLocations = null;

        if (locations != null) {
            int vec_cap = 0;
            if (removeVenues) {
                vec_cap += venuesToRemove.size();
            }

            if (updatedVenues) {
                vec_cap += venueUpdates.size();
            }

            detachedLocations = new ArrayList<>(vec_cap);

            for (final MPLocation location : locations) {
                final String key = location.id;

                if (removeVenues && venuesToRemove.contains(key)) {
                    detachedLocations.add(location);
                }

                if (updatedVenues && venueUpdates.contains(key)) {
                    detachedLocations.add(location);
                }
            }

            if (!detachedLocations.isEmpty()) {
                for (final MPLocation toRemove : detachedLocations) {
                    // Removal is by object and happens after the scan, so the cached list is not
                    // changed while it is iterated.
                    locations.remove(toRemove);
                }
            }
        }

        return detachedLocations;
    }

    /**
     * Runs when QuadaRix reports that its sync is ready; an error goes straight to the second
     * stage with null inputs.
     */
    private void handleBuildingResult(final QuadaRix apiInstance,
                                     final OnDataSourceLocationsReadyListener syncListener, final MIError e) {
        if (e != null) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogE(TAG, e.toString());
            }

            syncListener.onLocationsReady(null, null, null, e);
            return;
        }

        VenueCollection venueCollection = apiInstance.findVenueCollection();
        BuildingCollection buildingCollection = apiInstance.findBuildingCollection();

        if (venueCollection != null && buildingCollection != null) {
            collectLocations(venueCollection, buildingCollection, syncListener);
        } else {
            // The message is filled in only in developer mode; otherwise the error carries an
            // empty string.
            String errMsg = "";

            if (dbglog.isDeveloperMode()) {
                final boolean missingOnlyBuildings = (buildingCollection == null && venueCollection != null);
                final boolean missingOnlyVenues = (buildingCollection != null && venueCollection == null);

                if (missingOnlyVenues) {
                    errMsg = "Missing venue data";
                } else if (missingOnlyBuildings) {
                    errMsg = "Missing building data";
                } else {
                    errMsg = "Missing building and venue data";
                }
            }

            syncListener.onLocationsReady(null, null, null, new MIError(5002, errMsg));
        }
    }

    /**
     * Counts flagged items first so each of the three output lists gets its exact capacity, then
     * fills them.
     */
    private static void collectLocations(final VenueCollection venueCollection,
                                        final BuildingCollection buildingCollection,
                                        final OnDataSourceLocationsReadyListener syncListener) {
        final List<Venue> venues = venueCollection.venues;
        final List<Building> buildings = buildingCollection.buildings;
        final int venuesCount = venues.size();
        final int buildingsCount = buildings.size();
        int vec_cap;
        int venuesVecCap = 0;
        int fragmentsVecCap = 0;
        int deletedVecCap = 0;
        List<String> fragmentIds = null;

        if (dbglog.isDeveloperMode()) {
            fragmentIds = new ArrayList<>();
        }

        // Location state is kept in the two lowest flag bits: 1, 2 or 3 (deleted)
        for (int venueIdx = venuesCount; --venueIdx >= 0; ) {
            final Venue v = venues.get(venueIdx);

            switch (v.flags & 3) {
                case 1:
                    venuesVecCap++;
                    break;

                case 2:
                    fragmentsVecCap++;
                    break;

                case 3:
                    deletedVecCap++;
                    break;

                default:
                    break;
            }
        }

        for (int buildingIdx = buildingsCount; --buildingIdx >= 0; ) {
            final Building b = buildings.get(buildingIdx);

            switch (b.flags & 3) {
                case 1:
                    // A building counts once plus once per floor; for example, flag 2 with 3
                    // floors adds 4.
                    venuesVecCap += 1 + b.getFloors().size();
                    break;

                case 2:
                    fragmentsVecCap += 1 + b.getFloors().size();
                    break;

                case 3:
                    deletedVecCap += 1 + b.getFloors().size();
                    break;

                default:
                    break;
            }
        }

        final List<MPLocation> venuesList = new ArrayList<>(venuesVecCap);
        final List<MPLocation> fragmentsList = new ArrayList<>(fragmentsVecCap);
        final List<String> deletedKeys = new ArrayList<>(deletedVecCap);

        for (int buildingIdx = buildingsCount; --buildingIdx >= 0; ) {
            final Building building = buildings.get(buildingIdx);
            // prepare runs for every building, flagged or not, before its anchor and floors are
            // read.
            building.prepare();
            vec_cap = building.flags & 3;

            if (vec_cap != 0) {
                // Attach to the first venue containing the building in order to get the venue's name
                boolean fragmentAttached = false;

                // Venues are scanned from the last index, so the first match in that order
                // supplies the name, and the break below stops after it.
                for (int venueIdx = venuesCount; --venueIdx >= 0; ) {
                    Venue venue = venues.get(venueIdx);
                    if (!venue.isInside(building.getAnchor())) {
                        continue;
                    }

                    fragmentAttached = true;
                    final List<Floor> floors = building.getFloors();
                    int floorIdx = floors.size();
                    final String venueName = venue.getName();

                    switch (vec_cap) {
                        case 1:
                            venuesList.add(building.toLocation(venueName));
                            while (--floorIdx >= 0) {
                                venuesList.add(floors.get(floorIdx).toLocation(venueName));
                            }
                            break;

                        case 2:
                            fragmentsList.add(building.toLocation(venueName));
                            while (--floorIdx >= 0) {
                                fragmentsList.add(floors.get(floorIdx).toLocation(venueName));
                            }
                            break;

                        case 3:
                            deletedKeys.add(building.getId());
                            while (--floorIdx >= 0) {
                                deletedKeys.add(floors.get(floorIdx).id);
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                }

                // A building inside no venue adds nothing, so the counts above exceed the list
                // sizes and the asserts below fire.
                if (dbglog.isDeveloperMode() && !fragmentAttached) {
                    fragmentIds.add(building.getName());
                }
            }
        }

        // Venues are appended after all buildings, so each output list holds building and floor
        // entries first.
        for (int venueIdx = venuesCount; --venueIdx >= 0; ) {
            Venue v = venues.get(venueIdx);

            switch (v.flags & 3) {
                case 1:
                    venuesList.add(v.toLocation());
                    break;

                case 2:
                    fragmentsList.add(v.toLocation());
                    break;

                case 3:
                    deletedKeys.add(v.getId());
                    break;

                default:
                    break;
            }
        }

        // Runs only after every pass above has read the flags.
        venueCollection.clearFlags();
        buildingCollection.markProcessed();

        if (dbglog.isDeveloperMode()) {
            if (fragmentIds != null && !fragmentIds.isEmpty()) {
                for (final String fragment : fragmentIds) {
                    final String errMsg = "Error: Building \"" + fragment +
                            "\" is outside a venue's boundaries. Please report this error to MapsPeople.";
                    dbglog.LogE(TAG, errMsg);
                }
            }

            dbglog.Assert(venuesList.size() == venuesVecCap, "Check the error message(s) printed out in the console");
            dbglog.Assert(fragmentsList.size() == fragmentsVecCap, "Check the error message(s) printed out in the console");
            dbglog.Assert(deletedKeys.size() == deletedVecCap, "Check the error message(s) printed out in the console");
        }

        // No error is passed from here; handleBuildingResult supplies the error cases.
        syncListener.onLocationsReady(venuesList, fragmentsList, deletedKeys, null);
    }
}
