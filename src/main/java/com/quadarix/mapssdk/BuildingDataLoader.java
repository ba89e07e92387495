/*
 * Fetches the building list for the current solution and language, keeps it in memory under the
 * current data key, and reports it to a single listener. getMIDataAsync drives the flow. It first
 * asks prepare() whether stored offline data exists. When online it downloads JSON, writes the raw
 * text to the stored cache and merges the parsed set into memory. When offline, or when the
 * download fails, it falls back to load() of stored data. A synchronized terminated flag is
 * checked before each step that changes state or calls out, so the listener is not called once
 * termination is seen.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BuildingDataLoader extends MPDataLoader implements MPDataProvider {
    static final String TAG = "BuildingDataLoader";

    /**
     * Maps a data key to its collection. Reads and writes always use the key that
     * QuadaRix.getCurrentDataKeyStatic() returns at call time, so after a key change earlier
     * entries stay in the map but are no longer found.
     */
    HashMap<String, BuildingCollection> cache = new HashMap<String, BuildingCollection>(1);
    OnMPDataReadyListener<BuildingCollection> listener;
    /**
     * Read and written only through the synchronized markTerminated and isTerminated, so download
     * callback threads see the change.
     */
    boolean terminated = false;

    public BuildingDataLoader() {
    }

    @Override
    public void getMIDataAsync( final OnMPDataReadyListener listener ) {
        this.listener = listener;
        // Reset before prepare(), then set from the memory cache alone. It is later read inside
        // the download callback to decide whether stored data still has to be loaded.
        this.hasCachedData = false;
        // Captured as a final local so the asynchronous callback below uses the value from the
        // moment of this call.
        final boolean offlineDataAvailable = prepare();
        this.hasCachedData = ( getCachedBuildings() != null );

        if ( isTerminated() ) {
            return;
        }

        if ( MPConnectivityUtils.isOnline() ) {
            String urlTemplate = "https://api.venuedata.example/sync/buildings?solutionId={solutionId}&lr={lang}&v=5";

            URITemplate uriTemplate = new URITemplate(urlTemplate);
            HashMap<String, String> params = new HashMap<String, String>(2);

            // load for current solution & current language
            params.put ("solutionId", QuadaRix.getApiKeyInternal());
            params.put ("lang", QuadaRix.getLanguageInternal ());

            String url = uriTemplate.generate(params);

            UrlLoader urlLoader = new UrlLoader() {
                @Override
                public void onResult(String jsonResult, int httpStatusCode) {
                    if ( isTerminated() ) {
                        return;
                    }

                    BuildingCollection result = null;
                    MIError error = null;

                    // Even when the body does not parse, result is read from memory, so the
                    // listener gets whatever was cached before, or null.
                    if ( httpStatusCode == 200 ) {
                        BuildingCollection buildingCollection = parseBuildings( jsonResult );
                        if ( buildingCollection != null ) {
                            if ( isTerminated() )
                                return;

                            // The raw text is stored only after it parsed, and only if termination
                            // has not been seen in between.
                            BuildingDataLoader.this.saveToCache( jsonResult );
                            cacheBuildings( buildingCollection );
                        }
                        result = getCachedBuildings();
                    } else if ( httpStatusCode == 403 ) {
                        QuadaRix.notifyApiKeyError();
                        error = new MIError( 100, httpStatusCode );
                    } else if ( !offlineDataAvailable ) {
                        error = new MIError( 1009, httpStatusCode );
                    } else if ( !BuildingDataLoader.this.hasCachedData ) {
                        cacheBuildings( ( BuildingCollection ) BuildingDataLoader.this.load() );
                        result = getCachedBuildings();
                    }

                    // Reached for every status branch, so each completed download calls the
                    // listener once unless termination was seen first.
                    notifyListener( result, error );
                }
            };

            // Checked again just before the request starts, so no network read begins after
            // terminate().
            if ( isTerminated() ) {
                return;
            }

            urlLoader.readUrl(url,  getVersion() );
        } else {
            // Offline: with no data in memory or storage the listener gets an error. With memory
            // data it gets null data and a null error while the cache still holds the collection.
            // Otherwise stored data is loaded into memory and passed on.
            if ( !hasCachedData && !offlineDataAvailable ) {
                notifyListener( null, new MIError( 1010 ) );
            } else {
                if ( hasCachedData ) {
                    notifyListener( null, null );
                } else {
                    cacheBuildings( ( BuildingCollection ) load() );
                    notifyListener( getCachedBuildings(), null );
                }
            }
        }
    }

    @Override
    public Object get() {
        return getCachedBuildings();
    }

    @Override
    public void save( Object data ) {
        cacheBuildings( (BuildingCollection) data );
    }

    @Override
    public void clearCache() {
        // Before dropping the entries, each building's floor list and floor names are emptied and
        // nulled and floorObjectsProcessed is reset. Building objects still referenced elsewhere
        // therefore lose that floor state too. Buildings are walked from the last index down.
        if ( cache != null ) {
            for ( Map.Entry<String, BuildingCollection> e : cache.entrySet() ) {

                BuildingCollection buildings = e.getValue();

                int idx = buildings.buildings.size();
                while ( --idx >= 0 ) {
                    Building building = buildings.buildings.get(idx);

                    if ( building.mFloorList != null ) {
                        building.mFloorList.clear();
                        building.mFloorList = null;
                    }
                    building.floorObjectsProcessed = false;

                    if ( building.mFloorNames != null ) {
                        building.mFloorNames.clear();
                        building.mFloorNames = null;
                    }
                }
            }
            cache.clear();
        }
    }

    @Override
    public boolean isOfflineDataAvailable() {
        // Re-runs prepare() on every call instead of keeping the earlier result.
        return prepare();
    }

    @Override
    public void terminate() {
        // The flag is set before the cache is cleared, so callbacks that check it stop before
        // touching the emptied map.
        markTerminated();
        clearCache();
    }

    /**
     * Used for downloaded text. Returns null for empty input or malformed JSON. Gson errors are
     * logged only in developer mode and are not rethrown, unlike in parse().
     */
    protected BuildingCollection parseBuildings( String json ) {
        if ( JSONUtil.isEmpty(json) ) {
            return null;
        }

        ArrayList<Building> buildings = null;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Building>>(){}.getType();
            buildings = gson.fromJson(json, listType);
        } catch ( JsonIOException | JsonSyntaxException ex ) {
            if ( dbglog.isDeveloperMode() ) {
                dbglog.LogE(TAG, ex.getMessage());
            }
        }

        return ( buildings != null ) ? new BuildingCollection(buildings) : null;
    }

    @Override
    protected String getDataPath() {
        // Name of the stored data for the current key and language, e.g. key "abc" and language
        // "en" give "abc_buildings_en".
        return QuadaRix.getApiKeyInternal() + "_buildings_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected String getFallbackDataPath() {
        // Same shape as getDataPath but with the fallback language, e.g. "abc_buildings_" followed
        // by that language code.
        return QuadaRix.getApiKeyInternal() + "_buildings_" + QuadaRix.getFallbackLanguage();
    }

    @Override
    protected Object parse( InputStream inputStream ) throws IOException, JsonIOException, JsonSyntaxException {
        if ( inputStream == null ) {
            return null;
        }

        ArrayList<Building> buildings = new Gson().fromJson(
                new InputStreamReader(inputStream), new TypeToken<ArrayList<Building>>(){}.getType());

        inputStream.close();

        return ( buildings != null ) ? new BuildingCollection(buildings) : null;
    }

    /**
     * Null input is ignored. If a collection already exists under the current key, it is asked to
     * take the new buildings via replaceBuildings. The new collection replaces it only when none
     * exists or replaceBuildings returns false.
     */
    public void cacheBuildings( BuildingCollection buildings ) {
        if ( buildings != null ) {
            String currentDataKey = QuadaRix.getCurrentDataKeyStatic();

            BuildingCollection buildingCacheCollection = cache.get(currentDataKey);
            if ( ( buildingCacheCollection == null ) || !buildingCacheCollection.replaceBuildings( buildings ) ) {
                cache.put(currentDataKey, buildings);
            }
        }
    }

    public BuildingCollection getCachedBuildings() {
        return cache.get(QuadaRix.getCurrentDataKeyStatic());
    }

    /**
     * A missing listener is skipped silently. Otherwise the termination check is made right before
     * the call.
     */
    void notifyListener( BuildingCollection buildingCollection, MIError error ) {
        if ( listener != null ) {
            if ( isTerminated() ) {
                return;
            }
            listener.onMPDataReady( buildingCollection, error );
        }
    }

    /**
     * Both accessors lock this loader, so the flag is seen across the caller and download threads.
     */
    synchronized private void markTerminated() { this.terminated = true; }
    synchronized final boolean isTerminated() { return this.terminated; }
}
