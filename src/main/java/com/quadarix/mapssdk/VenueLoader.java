/*
 * Loads venues asynchronously. getMIDataAsync checks for an offline file and an in-memory copy,
 * then either starts a request whose UrlLoader.onResult callback parses the JSON array into a
 * VenueCollection, caches and reports it, or, when offline, answers at once from memory or from
 * the file. Parsed collections live in a map keyed by QuadaRix.getCurrentDataKeyStatic(), and a
 * new collection is merged into an existing one when replaceVenues accepts it. The raw response
 * goes through saveToCache, and file paths combine the API key with the current or the fallback
 * language. terminate() sets a synchronized flag checked before the request, inside the callback
 * and before each listener call.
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

/**
 * A MPDataProvider for asynchronous loading of QuadaRix Venues.
 *
 *
 * @see MPDataProvider
 * @see UserRoleLoader
 */
final class VenueLoader extends MPDataLoader implements MPDataProvider {

    final static String TAG = "VenueLoader";
    /**
     * Replaced on each getMIDataAsync call; notifyListener does nothing while it is null.
     */
    OnMPDataReadyListener<VenueCollection> listener;
    /**
     * One entry per data key; a different key makes lookups miss without evicting older
     * collections.
     */
    HashMap<String, VenueCollection> cache = new HashMap<>(1); //Used to store one datasource
    boolean disposed = false;

    public VenueLoader() {
    }

    /**
     * Returns the cached data.
     *
     * @return A {@link VenueCollection} object.
     */
    @Override
    public Object get() {
        return getCachedVenues();
    }

    /**
     * Stores the given {@link VenueCollection} in the cache.
     */
    @Override
    public void save(Object o) {
        cacheVenues((VenueCollection)o);
    }

    @Override
    public void getMIDataAsync(OnMPDataReadyListener dataListener) {
        this.listener = dataListener;
        // The inherited loaded flag is reset and then set from the in-memory lookup; the callback
        // reads it later to choose between memory and file.
        loaded = false;

        //File check
        boolean offlineFilePresent = prepare();
        //in-memory
        loaded = ( getCachedVenues() != null );

        // A terminated loader neither starts a request nor calls the listener.
        if(isTerminated()) return;

        if(MPConnectivityUtils.isOnline()) {
            // URITemplate fills {solutionId} with the API key and {lang} with the current
            // language.
            String URL = "https://api.sdk-sync.example/sync/venues?solutionId={solutionId}&lr={lang}&v=5";
            HashMap<String, String> variables = new HashMap<>(2);
            variables.put("solutionId", QuadaRix.getApiKeyInternal());
            variables.put("lang", QuadaRix.getLanguageInternal());
            URITemplate theTemplate = new URITemplate(URL);
            String theURL = theTemplate.generate(variables);

            // onResult runs once readUrl has a response; offlineFilePresent is captured from the
            // checks made before the request.
            UrlLoader urlLoader = new UrlLoader() {
                @Override
                public void onResult(String response, int responseCode) {
                    // Termination can happen while the request is in flight, so the result is
                    // dropped without a callback.
                    if(isTerminated()) return;

                    // Starts null, so a 403 reports the error with no data, while the 200 branch
                    // falls back to the cache.
                    VenueCollection localDatasource = null;
                    MIError error = null;
                    switch (responseCode) {
                        case 200:
                            localDatasource = parseVenues(response);
                            if(localDatasource != null) {
                                // Checked again right before writing to disk and memory, since
                                // termination can happen while parsing.
                                if(isTerminated()) return;
                                VenueLoader.this.saveToCache(response);
                                cacheVenues(localDatasource);
                            }
                            // Re-read so a failed parse still delivers the collection cached
                            // earlier, or null; after a merge this is the existing collection
                            // object.
                            localDatasource = getCachedVenues();
                            break;
                        case 403:
                            QuadaRix.notifyApiKeyError();
                            error = new MIError(100, responseCode);
                            break;
                        default:
                            // Without an offline file the error is reported with no data; with a
                            // file and data already in memory, neither data nor error is passed.
                            if(!offlineFilePresent) {
                                error = new MIError(1007, responseCode);
                            } else {
                                // Only the file is available, so it is loaded into the cache and
                                // the cached result is delivered.
                                if( !VenueLoader.this.loaded ) { //only have file available
                                    cacheVenues((VenueCollection) VenueLoader.this.load());
                                    localDatasource = getCachedVenues();
                                }
                            }
                    }

                    notifyListener(localDatasource, error);
                }
            };
            // Last check before the request starts, covering termination during URL setup.
            if(isTerminated()) return;
            urlLoader.readUrl(theURL, getVersion());
        } else {
            //Offline handling
            if(!loaded && !offlineFilePresent) {
                // No in-memory collection and no offline file.
                notifyListener(null, new MIError(1008));
                return;
            }
            if( loaded ) {
                // The in-memory collection is not passed; the listener gets null for both
                // arguments and the data stays readable through get().
                notifyListener(null, null);
            } else {
                //only have file available
                cacheVenues((VenueCollection) load());
                notifyListener(getCachedVenues(), null);
            }
        }

    }

    /**
     * Resets the cached data.
     */
    @Override
    public void clearCache() {
        // Only the in-memory map is emptied by this method.
        cache.clear();
    }

    /**
     * Checks if offline data is available or not.
     *
     * @return true if offline data is available, false otherwise.
     */
    @Override
    public boolean isOfflineDataAvailable() {
        // Same prepare() check as at the start of getMIDataAsync.
        return prepare();
    }

    @Override
    public void terminate() {
        // The flag is set first, then the map is dropped, so later cache helpers see null and do
        // nothing.
        markTerminated();
        cache.clear();
        cache = null;
    }

    protected VenueCollection parseVenues (String rawData){

        // Empty or malformed JSON yields null; the 200 branch then falls back to the cached
        // collection.
        if(JSONUtil.isEmpty(rawData)) {
            return null;
        }

        VenueCollection myVenueCollection = null;
        ArrayList<Venue> myVenues = null;
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<Venue>>(){}.getType();
            myVenues = gson.fromJson(rawData, collectionType);
        } catch (JsonIOException | JsonSyntaxException e) {
            if(dbglog.isDeveloperMode()) dbglog.LogE(TAG, e.getMessage());
            myVenues = null;
        }
        if(myVenues != null ){
            // Only a successfully parsed list is wrapped; a null list leaves the result null.
            myVenueCollection = new VenueCollection(myVenues);
        }

        return myVenueCollection;
    }

    @Override
    protected String getDataPath() {
        // For API key "abc" and language "en" this gives "abc_venues_en".
        return QuadaRix.getApiKeyInternal() + "_venues_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected String getFallbackDataPath() {
        // Same pattern with the fallback language in place of the current one.
        return QuadaRix.getApiKeyInternal() + "_venues_" + QuadaRix.getFallbackLanguage();
    }

    public void cacheVenues(VenueCollection venues){
        // When a collection already exists under the current key and replaceVenues returns true,
        // that existing object stays in the map; otherwise the new collection is stored in its
        // place. Null input or a dropped map changes nothing.
        boolean replaced = false;
        // terminate() may null the cache on another thread; a local copy is checked once.
        final HashMap<String, VenueCollection> cache = this.cache;
        if(venues != null && cache != null) {
            VenueCollection currentCollection = cache.get( QuadaRix.getCurrentDataKeyStatic());
            if(currentCollection != null) replaced = currentCollection.replaceVenues(venues);
            if(!replaced) cache.put( QuadaRix.getCurrentDataKeyStatic(), venues);
        }
    }

    public VenueCollection getCachedVenues() {
        final HashMap<String, VenueCollection> cache = this.cache;
        // Returns null after terminate() or when nothing is stored under the current key.
        return cache != null ? cache.get(QuadaRix.getCurrentDataKeyStatic()) : null;
    }

    void notifyListener(VenueCollection venues, MIError error){
        if(listener != null) {
            // Suppresses every callback once terminated, including the offline answers.
            if(isTerminated()) return;
            listener.onMPDataReady(venues, error);
        }
    }

    private synchronized void markTerminated() {
        disposed = true;
    }

    synchronized boolean isTerminated() {
        return disposed;
    }

    @Override
    protected Object parse(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        Object myObject = null;

        if(is != null){
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<Venue>>(){}.getType();
            ArrayList<Venue> myVenues = gson.fromJson(new InputStreamReader(is), collectionType);
            is.close();
            if(myVenues != null ) {
                myObject = new VenueCollection(myVenues);
            }
        }

        return myObject;
    }
}
