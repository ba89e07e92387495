/*
 * Loads a solution's locations from the sync endpoint or, when offline, from the data the
 * inherited load() returns. It turns them into MPLocation objects and reports new, changed and
 * removed locations to a listener on the location thread. When online, load starts a
 * LocationsUrlLoader whose reply drives parseLocations, saveToCache and storeLocations.
 * storeLocations keeps one list and one id index per data key: the first load fills both, and
 * later loads diff the reply against the index. The locations, changedLocations and removedIds
 * lists are reused across loads and handed to the listener.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class LocationDataLoader extends MPDataLoader  {
    static final String TAG = "LocationDataLoader";

    /**
     * GeometryDeserializer is registered so that Geometry-typed fields become Point or
     * PolygonGeometry instances.
     */
    final private Gson gson;
    UrlLoader urlLoader;

    boolean started = false;
    /**
     * Set from prepare() on each load. It picks the offline branch here and the HTTP error
     * fallback in LocationsUrlLoader.
     */
    boolean offlineAvailable;

    static int sequence;

    /**
     * Only read and written through the synchronized cancel and isCancelled, which the load path
     * checks between steps.
     */
    boolean cancelled;

    /**
     * Keyed by QuadaRix.getCurrentDataKeyStatic(). storeLocations treats an existing entry as
     * bound data and diffs into it.
     */
    HashMap<String, List<MPLocation>> cachedLocations;
    /**
     * Per data key, maps a string id to its MPLocation. updateLocations reads it to tell new
     * locations from changed ones, and storeLocations rebuilds it afterwards.
     */
    HashMap<String, HashMap<String, MPLocation>> locationsIndex;

    /**
     * After storeLocations, this holds the newly created objects, changedLocations holds existing
     * objects updated in place, and removedIds holds ids missing from the reply. On a first load,
     * every location lands here.
     */
    List<MPLocation> locations;
    List<MPLocation>    changedLocations;
    List<String>        removedIds;

    OnDataSourceLocationsReadyListener readyListener;

    final class GeometryDeserializer implements JsonDeserializer<Geometry> {
        // Polymorphic gson deserialization...
        @Override
        public Geometry deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            // The concrete class comes from the "type" member. A missing type, or any value other
            // than Point or Polygon, gives a null geometry instead of an exception.
            final JsonObject jsonObject = element.getAsJsonObject();
            JsonElement typeElement = jsonObject.get("type");

            if ( typeElement == null ) { return null; }

            switch (typeElement.getAsString())
            {
                case "Point":
                    return ctx.deserialize(jsonObject, Point.class);
                case "Polygon":
                    return ctx.deserialize(jsonObject, PolygonGeometry.class);
            }

            return null;
        }
    }

    LocationDataLoader()
    {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Geometry.class, new LocationDataLoader.GeometryDeserializer());
        gson = gsonBuilder.create();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * The list passed in is not read; load has already set hasMemoryCache from it.
     */
    MPDataLoaderAsyncResult<List<MPLocation>> loadResult = result -> {
        if(isCancelled()) return;

        /** 1: Check if we have a working internet connection */
        if (MPConnectivityUtils.isOnline()) {

            final URITemplate template = new URITemplate(
                "https://api.quadarix.com/sync/locations?solutionId={solutionId}&lr={lang}&v=5"
            );
            // Two placeholders are filled, with the API key and the current language.
            final HashMap<String, String> values = new HashMap<>(2);
            values.put("solutionId", QuadaRix.getApiKeyInternal());
            values.put("lang", QuadaRix.getLanguageInternal());
            final String url = template.generate(values);

            // A new LocationsUrlLoader is created for each load. Its onResult completes the load
            // and calls notifyReady.
            urlLoader = new LocationsUrlLoader(this);
            if (!isCancelled()) {
                urlLoader.readUrl(url, getVersion());
            }
        } else {
            if (!hasMemoryCache && !offlineAvailable) {
                notifyReady(null, null, null, new MIError(1018));
            } else if (hasMemoryCache) {
                notifyReady(null, null, null, null);
            } else {
                storeLocations((List) load());
                notifyReady(locations, changedLocations, removedIds, null);
            }
        }
    };

    final void load(OnDataSourceLocationsReadyListener listener) {
        readyListener = listener;
        // prepare() must run before loadResult so that offlineAvailable is set when the offline
        // branch reads it.
        offlineAvailable = prepare();

        List<MPLocation> result = null;
        if(cachedLocations != null) {
            // The lookup uses the current data key, so after a key change this counts as having no
            // memory cache.
            result = cachedLocations.get(QuadaRix.getCurrentDataKeyStatic());
        }

        hasMemoryCache = result != null;
        loadResult.onDataLoaderFinished(result);
    }

    @Override
    protected final String getDataPath() {
        // Stored data is named per API key and language. The fallback path differs only in using
        // the fallback language.
        return QuadaRix.getApiKeyInternal() + "_locations_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected final String getFallbackDataPath() {
        return QuadaRix.getApiKeyInternal() + "_locations_" + QuadaRix.getFallbackLanguage();
    }

    /**
     * Returns null for empty input, or for a JSON I/O or syntax failure, which is logged only in
     * developer mode. Otherwise every parsed location is normalized before it is returned.
     */
    protected final List<Location> parseLocations(String res) {
        List<Location> result = null;
        if(!JSONUtil.isEmpty(res)) {
            try {
                final Type type = new TypeToken<ArrayList<Location>>() {}.getType();
                result = gson.fromJson(res, type);
                initLocations(result);
            } catch (JsonIOException | JsonSyntaxException e) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogE(TAG, e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * A first load for a key converts every Location into a new MPLocation; later loads are diffed
     * by updateLocations. Unless cancelled or told to stop, the key's index is then rebuilt from
     * the cached list.
     */
    final void storeLocations(List<Location> locations) {
        if(locations == null) return;
        if(isCancelled()) return;

        boolean terminate = false;
        final String key = QuadaRix.getCurrentDataKeyStatic();
        final boolean isDataBound = cachedLocations != null && cachedLocations.get(key) != null;
        // Read again because another thread can cancel between the two reads.
        if(!isCancelled()) {
            if (!isDataBound) {
                if (cachedLocations == null) {
                    cachedLocations = new HashMap<>(1);
                }
                if (locationsIndex == null) {
                    locationsIndex = new HashMap<>(1);
                }

                final int count = locations.size();                     // Get location count
                prepareLists(count);                                    // Make sure lists are ready.
                final List<MPLocation> mapLocs = this.locations;            // Get reference to list of map locations.
                for (int i = 0; i < count; ++i) {                       // Build map locations from API locations.
                    final Location curLoc = locations.get(i);
                    mapLocs.add(new MPLocation(curLoc));
                }

                // A separate list is cached, so clearing this.locations on the next load does not
                // empty the cache.
                cachedLocations.put(key, new ArrayList<MPLocation>(count));
                cachedLocations.get(key).addAll(mapLocs);
            } else {
                terminate = updateLocations(key, locations);
            }
        } else {
            terminate = true;
        }

        /**
         * Update our index every time by clearing it if we were able to finish updating the locations above
         */
        if (!terminate && !isCancelled()) {
            int count = locations.size();
            locationsIndex.put(key, new HashMap<String, MPLocation>(count));
            HashMap<String, MPLocation> _index = locationsIndex.get(key);
            for (MPLocation loc : cachedLocations.get(key)) {
                _index.put(loc.getId(), loc);
            }
        }
    }

    private static void initLocations(List<Location> locations) {
        if(locations == null) return;

        // Normalizes in place, last to first. A null list is ignored.
        for(int i = locations.size(); --i >= 0;) {
            locations.get(i).normalize();
        }
    }

    /**
     * Existing lists are cleared and only missing ones are created, so the same list objects
     * persist across loads. The size hint matters only when the locations list is first made.
     */
    private void prepareLists(final int nrOfLocations) {
        clearLists();
        if(locations == null) {
            if(nrOfLocations > 0) {
                locations = new ArrayList<>(nrOfLocations);
            } else {
                locations = new ArrayList<>();
            }
        }
        if(changedLocations == null) {
            changedLocations = new ArrayList<>();
        }
        if(removedIds == null) {
            removedIds = new ArrayList<>();
        }
    }

    final void clearLists() {
        if(locations != null)           locations.clear();
        if(changedLocations != null)    changedLocations.clear();
        if(removedIds != null)          removedIds.clear();
    }

    /**
     * Diffs a reply against the key's index. Ids found in the index reuse their MPLocation, have
     * their caches reset, and take the new data, geometry and properties. Other ids become new
     * MPLocations. Index ids absent from the reply go to removedIds. The cached list is then
     * replaced by the changed locations followed by the new ones, and the index is cleared so
     * storeLocations can rebuild it. Returns true only when a cancel is seen after the first pass.
     */
    private boolean updateLocations(String solutionKey, List<Location> locations) {
        // We got locations from both sourceCache & API
        int locCount = locations.size();
        // A size hint of 0 is enough, since a bound key means the lists were already made by an
        // earlier load.
        prepareLists(0);

        Set<String> allRemoteIds = new HashSet<>( locCount );

        HashMap<String, MPLocation> solutionIndex = locationsIndex.get(solutionKey);
        List<MPLocation> _locations = this.locations;
        List<MPLocation> _changedLocations = changedLocations;        // will contain references to locations that were updated from sourceCache.

        // Compute changed & new locations here:
        int i = 0;
        while(i < locCount) {
            Location curLocation = locations.get(i);
            String locationId = curLocation.id;
            allRemoteIds.add(locationId);

            MPLocation mapLoc = solutionIndex.get(locationId);
            boolean locationIsNew = (mapLoc == null);
            if(locationIsNew) {
                mapLoc = new MPLocation(curLocation);
            } else {
                // Reset cached data:
                mapLoc.geometry.resetCache();      // Reset geometry cache.
                mapLoc.fieldCache = null;             // Reset field cache.

                mapLoc.imageCache = null;     // Reset image and domain type caches.
                mapLoc.domainTypeCache = null;
                mapLoc.flags |= 0xe;

                mapLoc.displayRuleCache = null;       // Reset display rule caches.

                // Clear position dependant data.
                mapLoc.cachedZ = 0;
                mapLoc.cachedY = 0;
                mapLoc.cachedX = 0;

                // Clear zoom-level.
                mapLoc.zoomLevel = null;
                // Reusing the object keeps its numericId and sourceId fields, which this loop
                // never touches.
                mapLoc.locationData = curLocation;

                mapLoc.geometry = mapLoc.locationData.geometry;
                mapLoc.setProperties(mapLoc.locationData.properties, true);

                if(mapLoc.domainType != null) {
                    // Reset domain type priority.
                    mapLoc.domainType.priority = 0;
                    mapLoc.domainType.addFlags(3616);
                }
            }

            if(locationIsNew) {
                _locations.add(mapLoc);
            } else {
                _changedLocations.add(mapLoc);
            }
            ++i;
        }

        // Early bailout:
        if(isCancelled()) return true;

        // Go through old locations and find which ones weren't found in the new sourceCache:
        List<String> _deletedIds = this.removedIds;
        // Example: if the index holds a, b and c and the reply has a and d, then a is changed, d
        // is new, and b and c go to removedIds.
        for(String oldId: solutionIndex.keySet()) {
            if(!allRemoteIds.contains(oldId)) {
                _deletedIds.add(oldId);
            }
        }

        // Merge changed locations with existing locations:
        final List<MPLocation> _allLocations = cachedLocations.get(solutionKey);
        // Cleared in place, so the list stored under the key stays the same object.
        _allLocations.clear();
        _allLocations.addAll(_changedLocations);
        _allLocations.addAll(_locations);

        // Update our index every time by clearing it
        locationsIndex.get(solutionKey).clear();

        // false tells storeLocations to rebuild the index that was just cleared.
        return false;
    }

    final void notifyReady(final List<MPLocation> mapLocations, List<MPLocation> changedLocations, List<String> removedIds, MIError error) {
        if (readyListener == null) {
            return;
        }

        if(isCancelled()) return;

        // The listener runs on the location thread. When a caller passes the loader's own lists,
        // the next load clears them.
        ThreadDispatcher.runOnLocationThread(() -> readyListener.onLocationsReady(mapLocations, changedLocations, removedIds, error));
    }

    /**
     * Cancel loading now.
     */
    final synchronized void cancel() {
        cancelled = true;
    }

    final synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected final Object parse(InputStream inputStream)
            throws IOException, JsonIOException, JsonSyntaxException {

        // A null stream gives null without parsing.
        if (inputStream == null) { return null; }

        long timeStart = 0;

        if ( dbglog.isDeveloperMode() )
        {
            timeStart = System.nanoTime();
            dbglog.Log(TAG, ".parseInputStreamResult():  Will parse results...");
        }

        // LocationListToken supplies the ArrayList<Location> type. The reader has no charset
        // argument, so it decodes with the platform default.
        List<Location> list = gson.fromJson(new InputStreamReader(inputStream),
                new com.quadarix.mapssdk.LocationListToken(this).getType());

        inputStream.close();

        // Normalize POI immediately.
        initLocations(list);

        if ( dbglog.isDeveloperMode() )
        {
            long timeDiff = System.nanoTime() - timeStart;
            // Nanoseconds times 1e-6 gives milliseconds; for example, 2,500,000 ns is logged as
            // 2.50ms.
            float timeInMillis = (float)timeDiff * 1e-6f;
            if(list != null) {
                dbglog.Log(TAG,String.format(Locale.ROOT, ".parseInputStreamResult():  ... gson.fromJson() [] took %.2fms", timeInMillis));
            }
            else {
                dbglog.Log(TAG, "parseInputStreamResult(): Failed to parse location data ");
            }
        }

        return list;
    }
}
