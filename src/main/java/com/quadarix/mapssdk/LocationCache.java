/*
 * Keeps one shared cache of the locations from the registered MPLocationSource objects, gives each
 * location a generated numeric id, and answers filter queries through an MILocationService that
 * returns those numeric ids. An anonymous MILocationSource presents all sources as one: when
 * pulled, it registers every source's locations and converts them. internalObserver takes
 * per-source updates, deletions and status changes, applies them to the id maps on the location
 * thread, and forwards them to the MI observers. locationsById and stringIdsByNumericId together
 * turn service ids back into MPLocation objects. The shared cancelled flag stops forwarding and
 * task delivery.
 */
package com.quadarix.mapssdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Center of the location cache universe.
 *
 *  All location sources are registered to an aggregate location source.
 */
class LocationCache
{
    static final String TAG;

    // Aggregate location source:
    MILocationSource aggregateSource;

    // Registered location sources:
    MPLocationSource quadaRixSource;
    /**
     * Walked last to first by notifyWhenReady, resetLocations and getAllLocations, and first to
     * last by the aggregate pull.
     */
    List<MPLocationSource> sources;

    // Registered location listeners:
    List<MILocationsObserver> observers;

    // Source observer:
    MPLocationsObserver sourceObserver;
    /**
     * Built once in the constructor. It turns per-source events into aggregate events on the
     * location thread.
     */
    MPLocationsObserver internalObserver;

    /**
     * Aggregate status. It starts as NOT_INITIALIZED and is recomputed each time any source
     * reports a status change.
     */
    MPLocationSourceStatus status;
    /**
     * Shared with LocationsTask and BulkLocationsTask. Once it is true, updates, deletions and
     * task results are dropped.
     */
    final AtomicBoolean cancelled;

    /**
     * Set when the aggregate source is asked for locations before QuadaRix has started. Cleared
     * by the next pull made after start.
     */
    boolean pendingRefresh;

    // Location collections:
    HashMap<String, MPLocation> locationsById;
    /**
     * Maps a generated numeric id back to its string id. filterLocations needs it because the
     * location service answers with numeric ids.
     */
    SparseArray<String>         stringIdsByNumericId;

    /** Used for an index for the String ids */
    SparseArray<String> stringIndex;
    /** Used as an secondary index for stringid */
    SparseArray<String> secondaryIndex;

    /**
     * getAllLocations clears and refills this same list on every call.
     */
    List<MPLocation> allLocations; // convenience

    ArrayList<MIGroup> groups;

    MILocationService locationService;

    static int sequence;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully assigned reference.
     */
    static volatile LocationCache instance;

    static {
        TAG = "LocationCache";
        // Runs once when the class is initialized, before any constructor can call
        // MILocationService.create.
        NativeLibraryLoader.loadLibrary("micommon");
        sequence = 0;
        instance = null;
    }

    private LocationCache()
    {
        cancelled = new AtomicBoolean();

        locationService = null;
        observers = new ArrayList<>();
        sources = new ArrayList<>();
        aggregateSource = null;
        internalObserver = null;
        pendingRefresh = false;

        locationsById = new HashMap<>();
        stringIdsByNumericId = new SparseArray<>();
        allLocations = new ArrayList<>();
        stringIndex = new SparseArray<>(); // ID indexing

        /** Used as an secondary index for stringid */
        secondaryIndex = new SparseArray<>(); // ID indexing

        locationService = MILocationService.create();

        status = MPLocationSourceStatus.NOT_INITIALIZED;
        aggregateSource = new MILocationSource() {
            /** Called when MI wants to pull updated locations */
            @Override
            public final ArrayList<MILocation> getLocations() {
                // Before QuadaRix has started, the pull returns an empty list with room for 512
                // and records the request in pendingRefresh.
                if(!QuadaRix.isStarted()) {
                    pendingRefresh = true;
                    return new ArrayList<MILocation>(512);
                }

                pendingRefresh = false;
                // The sizing pass sums every source's count so the result list is allocated once.
                // Sources with 3 and 5 locations give a capacity of 8; when there are no
                // locations, the capacity falls back to 512.
                int capacity = 0;
                for (MPLocationSource src : sources) {
                    capacity += src.getLocations().size();
                }
                if (capacity <= 0) { capacity = 512; }

                ArrayList<MILocation> miLocations = new ArrayList<MILocation>(capacity);
                for (MPLocationSource src : sources) {
                    List<MPLocation> locs = src.getLocations();
                    // Registering before converting gives new locations a fresh numeric id, and
                    // gives replacing objects the ids already stored for their string id.
                    registerLocations(locs, src);

                    for (MPLocation loc : locs) {
                        miLocations.add(loc.getMILocation());
                    }
                }

                return miLocations;
            }

            @Override
            public final void addLocationsObserver(final MILocationsObserver observer) {
                if (observer != null) {
                    // Removing before adding keeps each observer registered once and moves a
                    // re-added observer to the end, so it is notified last.
                    observers.remove(observer);
                    observers.add(observer);
                }
            }

            @Override
            public final void removeLocationsObserver(final MILocationsObserver observer) {
                if (observer != null) {
                    observers.remove(observer);
                }
            }

            @Override
            public final MILocationSourceStatus status() {
                // Maps each SDK status one to one onto the MI status. Any value not listed reports
                // UNAVAILABLE.
                switch(status) {
                    case AVAILABLE: return MILocationSourceStatus.AVAILABLE;
                    case INITIALISING: return MILocationSourceStatus.INITIALISING;
                    case NOT_INITIALIZED: return MILocationSourceStatus.NOT_INITIALIZED;
                    case UNAVAILABLE:
                    default:
                        return MILocationSourceStatus.UNAVAILABLE;

                }
            }

            @Override
            public final int sourceId() { return 0; }
        };
        // Published only once built, so the lock-free read in getInstance sees a whole instance.
        instance = this;

        if (internalObserver == null) {
            internalObserver = new MPLocationsObserver() {
                @Override
                public void onLocationsUpdated(final List<MPLocation> locations, final MPLocationSource src) {
                    // Null lists and a cancelled cache are rejected before anything is queued. The
                    // flag is read again on the location thread because it can be set while the
                    // task waits.
                    if (locations == null) return;
                    if(cancelled.get()) return;

                    ThreadDispatcher.runOnLocationThread(() -> {
                        registerLocations(locations, src);
                        if (cancelled.get()) return;

                        ArrayList<MILocation> miLocations = new ArrayList<>(locations.size());
                        for (MPLocation loc : locations) {
                            MILocation miLocation = loc.getMILocation();
                            // Removing before adding keeps at most one equal MILocation, at its
                            // last position. For example, [A, B, A] gives [A], then [A, B], then
                            // [B, A].
                            miLocations.remove(miLocation);
                            miLocations.add(miLocation);
                        }

                        if (cancelled.get()) return;

                        // Observers receive aggregateSource rather than src, so every change
                        // appears to come from one source.
                        for (final MILocationsObserver observer : observers) {
                            observer.onLocationsUpdated(miLocations, aggregateSource);
                        }
                    });
                }

                @Override
                public void onLocationsDeleted(final List<MPLocation> locations, final MPLocationSource src) {
                    if (locations == null) return;
                    if(cancelled.get()) return;

                    ThreadDispatcher.runOnLocationThread(() -> {
                        if (cancelled.get()) return;
                        final int count = locations.size();
                        for (int i = 0; i < count; i++) {
                            final MPLocation loc = locations.get(i);
                            // Removing from both maps means filterLocations can no longer resolve
                            // these locations.
                            locationsById.remove(loc.getId());
                            stringIdsByNumericId.remove(loc.numericId);
                        }

                        // Observers receive the numeric ids in list order, not the location
                        // objects.
                        final ArrayList<Integer> locationIds = new ArrayList<>(locations.size());
                        for (MPLocation loc : locations) {
                            locationIds.add(loc.numericId);
                        }

                        for (final MILocationsObserver observer : observers) {
                            observer.onLocationsDeleted(locationIds, aggregateSource);
                        }
                    });
                }

                /**
                 *
                 * @param status The status type. See {@link MPLocationSourceStatus}
                 * @param src The MP location source that reports this status
                 */
                @Override
                public void onStatusChanged(MPLocationSourceStatus status, MPLocationSource src) {
                    // The aggregate is recomputed from every registered source's current
                    // getStatus() in a task on the location thread.
                    ThreadDispatcher.runOnLocationThread(() -> {
                                MPLocationSourceStatus currentStatus = MPLocationSourceStatus.AVAILABLE;
                                if (sources == null) {
                                    currentStatus = MPLocationSourceStatus.UNAVAILABLE;
                                } else {
                                    int totalLocSources = sources.size();
                                    int unavailableSources = 0;
                                    int initSources = 0;
                                    int availableSources = 0;
                                    int uninitSources = 0;

                                    for (MPLocationSource ls : sources) {
                                        switch (ls.getStatus()) {
                                            case UNAVAILABLE:
                                                ++unavailableSources;
                                                break;
                                            case INITIALISING:
                                                ++initSources;
                                                break;
                                            case NOT_INITIALIZED:
                                                ++uninitSources;
                                                break;
                                            case AVAILABLE:
                                            default:
                                                ++availableSources;
                                                break;
                                        }
                                    }

                                    // The order of the tests sets precedence. UNAVAILABLE,
                                    // INITIALISING and AVAILABLE together match no "all" rule, and
                                    // initSources > 0 gives INITIALISING. UNAVAILABLE with
                                    // NOT_INITIALIZED has no available source, giving UNAVAILABLE.
                                    // With no sources, the total is 0, so the first test already
                                    // gives UNAVAILABLE.
                                    if (unavailableSources == totalLocSources) {
                                        // All registered LS are unavailable: Aggregate is unavailable.
                                        currentStatus = MPLocationSourceStatus.UNAVAILABLE;
                                    } else if (initSources == totalLocSources) {
                                        // All registered LS are initializing. Aggregate is initializing.
                                        currentStatus = MPLocationSourceStatus.INITIALISING;
                                    } else if (uninitSources == totalLocSources) {
                                        // All registered LS are uninitialized. Aggregate is uninitialized.
                                        currentStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                                    } else if (initSources > 0) {
                                        // At least one registered LS is now initializing. Notify that we are initializing.
                                        currentStatus = MPLocationSourceStatus.INITIALISING;
                                    } else if (availableSources == 0) {
                                        // Not one registered LS is available in the aggregate location source. Set status accordingly.
                                        currentStatus = MPLocationSourceStatus.UNAVAILABLE;
                                    } else {
                                        // Available if any
                                    }
                                }

                                // Only the stored field changes. The MI side reads it through
                                // status() on the aggregate source.
                                if (currentStatus != LocationCache.this.status) {
                                    LocationCache.this.status = currentStatus;
                                }
                            });
                }
            };
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Clears the local indexes, the location service's entries and each source's cache. Observers
     * and the source list stay registered.
     */
    final void clearCaches()
    {
        locationsById.clear();
        stringIdsByNumericId.clear();
        // The location service is cleared together with the id maps, so ids it returned earlier
        // have nothing left to resolve to.
        locationService.clear();

        stringIndex.clear();
        secondaryIndex.clear();

        allLocations.clear();

        for (MPLocationSource src: sources) {
            src.clearCache();
        }
    }

    /**
     * Get the instance of the LocationCache
     * @return LocationCache
     */
    static LocationCache getInstance() {
        // Double-checked locking. The volatile read skips the lock once the instance is set, and
        // the second check inside the lock stops two threads from both constructing. The
        // constructor assigns instance itself, so this assignment stores the same object again.
        if(instance == null) {
            synchronized (LocationCache.class) {
                if(instance == null) {
                    instance = new LocationCache();
                }
            }
        }

        return instance;
    }

    /**
     * locationSource must be non-null. A location whose string id is new gets a fresh numeric id
     * and this source's id. A location with an id already stored replaces the old object in
     * locationsById and takes over its numeric id and source id.
     */
    final void registerLocations(final List<MPLocation> locations, final MPLocationSource locationSource) {
        final int srcId = locationSource.getSourceId();
        final int count = locations.size();
        for (int i = 0; i < count; ++i) {
            final MPLocation loc = locations.get(i);

            // put returns the previous mapping, so a single lookup stores the new object and finds
            // the old one.
            MPLocation existing = locationsById.put(loc.getId(), loc);

            // Give the location an ID and an origin.
            if (existing == null) {
                loc.numericId = Utils.generateId();
                loc.sourceId = srcId;
            } else if (existing != loc) {
                loc.numericId = existing.numericId;
                loc.sourceId = existing.sourceId;
            }

            // Written for every location, so each numeric id maps to the string id of the latest
            // object registered for it.
            stringIdsByNumericId.put(loc.numericId, loc.getId());
        }
    }

    /**
     * Searches the stringIndex values from the highest position down and returns the position of
     * the first equal value, or -1 when there is none. The result is a position inside the
     * SparseArray, not its key; if values repeat, the highest position wins.
     */
    final int indexOf(String stringId) {
        int size = stringIndex.size();

        for (int i=size; --i >= 0;) {
            if (stringIndex.valueAt(i).equals(stringId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Internal API
     */
    final void notifyWhenReady(boolean refresh, final OnResultReadyListener readyListener) {
        // When refresh is false, there are no sources, or no available QuadaRix source accepts
        // the request, the listener is called at once with null. readyListener must be non-null.
        boolean listenerCalled = false;
        // Sources are walked last to first. Each AVAILABLE MPQuadaRixLocationSource gets
        // requestLocations(false, readyListener), and any true return marks the listener as taken,
        // so the fallback null call is skipped. If several sources accept, each of them holds the
        // same listener.
        if(hasSources() && refresh) {
            // We have registered sources. Let 'em refresh.
            for(int i = sources.size(); --i >= 0;) {
                final MPLocationSource src = sources.get(i);

                switch(src.getStatus()) {
                    case AVAILABLE:
                        if(src instanceof MPQuadaRixLocationSource) {
                            if(((MPQuadaRixLocationSource)src).requestLocations(false, readyListener)) {
                                listenerCalled = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if(!listenerCalled) {
            readyListener.onResultReady(null);
        }
    }

    final boolean hasSources() {
        return !sources.isEmpty();
    }

    /**
     * Created on the first call and reused after that. This getter does not add it to sources.
     */
    final MPLocationSource getQuadaRixSource() {
        if (quadaRixSource == null) {
            quadaRixSource = new MPQuadaRixLocationSource();
        }
        return quadaRixSource;
    }

    /**
     * sId is only checked for null; every location of every source is reset, whatever the id.
     */
    final void resetLocations(String sId) {
        if(sId == null) return;

        MPLocation loc;
        int j;
        for(int i = sources.size(); --i >= 0;) {
            List<MPLocation> _locs = sources.get(i).getLocations();
            for(j = _locs.size(); --j >= 0;) {
                loc = _locs.get(j);
                // Runs before the reset because geometry is dereferenced on the next line.
                loc.ensureInitialized();
                loc.geometry.resetCache();
                loc.fieldCache = null;
                loc.imageCache = null;
                loc.domainTypeCache = null;
                loc.flags |= 0xe;
                loc.displayRuleCache = null;

                // Clear position and dependant data.
                loc.position = null;
                loc.cachedZ = 0;
                loc.cachedY = 0;
                loc.cachedX = 0;

                // Clear zoom-level.
                loc.zoomLevel = null;
            }
        }
    }

    /**
     * Uses a default query, so only the filter narrows the result.
     */
    final List<MPLocation> queryLocations(MPFilter filter) {
        return filterLocations(new MPQuery.Builder().build(), filter);
    }

    final List<MPLocation> filterLocations(MPQuery query, MPFilter filter) {
        // Checks the calling thread before the maps and the service are read.
        Preconditions.checkThread();

        final HashMap<String, MPLocation> localLocs = locationsById;
        final SparseArray<String> localNums = stringIdsByNumericId;

        // The result follows the order of the numeric ids returned by the location service.
        final List<Integer> ids = locationService.getLocations(query.miQuery, filter.miFilter);

        List<MPLocation> locations = new ArrayList<>(ids.size());

        for(int id: ids) {
            // An id with no string mapping is skipped silently, and a string id with no stored
            // object is skipped with an error log, so the result can be shorter than ids.
            final String strId = localNums.get(id);
            if (strId != null) {
                final MPLocation loc = localLocs.get(strId);
                if (loc != null) {
                    locations.add(loc);
                } else {
                    dbglog.LogE(TAG, "SHOULDN'T REFER TO LOCATION ID " + strId + " THAT ARE NOT IN STORE");
                }
            }
        }

        return locations;
    }

    final MPLocation getLocation(String id) {
        // A null or empty id returns null without a lookup.
        if(TextUtils.isEmpty(id)) return null;

        return locationsById.get(id);
    }

    /**
     * Internal API
     * @return a list of locations from all MP sources
     */
    final List<MPLocation> getAllLocations() {
        // Rebuilt from the sources on every call, last source first. The shared field is returned,
        // so the next call changes the contents of a list a caller may still hold.
        allLocations.clear();
        for (int i = sources.size(); --i >= 0;) {
            allLocations.addAll(sources.get(i).getLocations());
        }

        return allLocations;
    }
}
