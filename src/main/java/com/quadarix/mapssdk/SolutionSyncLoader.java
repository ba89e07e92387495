/*
 * Loads the solution data on the calling thread. When online it requests the sync endpoint, parses
 * the JSON with Gson, writes the raw response through saveToCache and keeps the parsed object in
 * an in-memory map keyed by QuadaRix.getDataKey(). When the request fails or the device is
 * offline, it falls back to the in-memory copy or to the offline file reported by prepare() and
 * read by load(). Each getMIDataSync run ends in one listener call, except the early return after
 * termination. terminate() sets a synchronized flag and drops the map, after which the cache
 * helpers act as if empty.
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
import java.util.HashMap;

/**
 * A loader for synchronous loading of QuadaRix Solutions.
 *
 * @see VenueLoader
 */
final class SolutionSyncLoader extends MPSyncDataLoader<SolutionData> implements MPSyncDataProvider<SolutionData> {

    static final String TAG = "SolutionSyncLoader";
    /**
     * Replaced on each getMIDataSync call; notifyListener does nothing while it is null.
     */
    OnMPDataReadyListener<SolutionData> listener;
    /**
     * One entry per data key, so a change of QuadaRix.getDataKey() makes lookups miss without
     * evicting older entries.
     */
    HashMap<String, SolutionData> cache = new HashMap<>(1); //Used to store one datasource
    /**
     * Read and written only through the synchronized markTerminated and isTerminated, so the value
     * is seen across threads.
     */
    boolean disposed = false;

    public SolutionSyncLoader() {
    }

    /**
     * Returns the cached data.
     *
     * @return A {@link SolutionData} object.
     */
    @Override
    public SolutionData get() {
        return getCachedSolution();
    }

    /**
     * Stores the given {@link SolutionData} in the cache.
     */
    @Override
    public void save(SolutionData o) {
        cacheSolution(o);
    }

    @Override
    public void getMIDataSync(OnMPDataReadyListener<SolutionData> dataListener) {
        this.listener = dataListener;
        // The inherited loaded flag is reset here and then set from the in-memory lookup; the
        // status branches below depend on it.
        loaded = false;

        //File check
        boolean offlineFilePresent = prepare();
        //in-memory
        SolutionData localDatasource = getCachedSolution();
        // localDatasource starts as the in-memory copy, so a 403 or another failed status still
        // hands that copy to the listener alongside the error.
        loaded = (localDatasource != null);

        String response = "";
        MIError error = null;
        if(MPConnectivityUtils.isOnline()) {
            // URITemplate fills the {solutionId} placeholder with the API key.
            String URL = "https://api.sdk-sync.example/sync/solutions?solutionId={solutionId}&v=5";
            HashMap<String, String> variables = new HashMap<>(1);
            variables.put("solutionId", QuadaRix.getApiKeyInternal());
            URITemplate theTemplate = new URITemplate(URL);
            String theURL = theTemplate.generate(variables);

            UrlLoader urlLoader = new UrlLoader();
            // Blocks until the response arrives; the status is read from the same loader
            // afterwards.
            response  = urlLoader.readUrlSync(theURL, getVersion());
            int responseCode = urlLoader.getStatus();
            switch(responseCode){
                case 200:
                    localDatasource = setupDataSource(response);
                    if(localDatasource != null){
                        // Checked before touching disk or cache, so nothing is saved after
                        // termination.
                        if (isTerminated()) return;
                        saveToCache(response);
                        cacheSolution(localDatasource);
                    }
                    // Re-read from the cache so that a failed parse still delivers the solution
                    // stored earlier, or null if there is none.
                    localDatasource = getCachedSolution();
                    break;
                case 403:
                    QuadaRix.notifyApiKeyError();
                    error = new MIError(100, responseCode);
                    break;
                default:
                    // With an offline file and an in-memory copy, the in-memory copy is delivered
                    // with no error; with the file only, it is loaded into the cache first.
                    if(offlineFilePresent) {
                        if(!loaded) {
                            cacheSolution(load());
                            localDatasource = getCachedSolution();
                        }
                    }else{
                        // No offline file: the error is reported together with any in-memory copy.
                        error = new MIError(1035, responseCode);
                    }
            }

            notifyListener(localDatasource, error);
            return;
        }
        //Offline handling
        if(loaded || offlineFilePresent) {
            //in-memory available: use that regardless of status of offline file
            if (loaded ) {
                // Data already in memory is not passed; the listener gets null for both arguments
                // and the data stays readable through get().
                notifyListener(null, null);
            } else {
                //only have file available
                cacheSolution(load());
                notifyListener(getCachedSolution(), null);
            }
        } else {
            // Nothing in memory and no offline file.
            notifyListener(null, new MIError(1002));
        }
    }

    private void cacheSolution(SolutionData solution) {
        // Null is ignored, so a failed parse or load never evicts the solution already stored
        // under the current data key. terminate() may null the cache on another thread; a local
        // copy is checked once.
        final HashMap<String, SolutionData> cache = this.cache;
        if(solution != null && cache != null) cache.put(QuadaRix.getDataKey(), solution);
    }

    private SolutionData getCachedSolution() {
        final HashMap<String, SolutionData> cache = this.cache;
        // Returns null after terminate() or when nothing is stored under the current data key.
        return cache != null ? cache.get(QuadaRix.getDataKey()) : null;
    }

    /**
     * Resets the cached data.
     */
    @Override
    public void clearCachedData() {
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
        // Uses the same prepare() check that getMIDataSync uses to decide whether load() can be
        // tried.
        return prepare();
    }

    @Override
    public void terminate() {
        // The flag is set before the map is dropped, so a sync that reaches the check in the 200
        // branch afterwards returns without saving or notifying.
        markTerminated();
        cache.clear();
        cache = null;
    }

    private SolutionData setupDataSource(String rawData){
        // Empty input and malformed JSON both yield null, which getMIDataSync treats as a failed
        // parse and answers from the cache.
        if(JSONUtil.isEmpty(rawData)) {
            return null;
        }

        SolutionData localDatasource = null;
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<SolutionData>(){}.getType();
            localDatasource = gson.fromJson(rawData, collectionType);
        } catch (JsonIOException | JsonSyntaxException e) {
            if(dbglog.isDeveloperMode()) dbglog.LogE(TAG, e.getMessage());
            localDatasource = null;
        }
        if(localDatasource != null){
            // The solutionId is always overwritten with the current API key, whatever the JSON
            // contained.
            localDatasource.solutionId = QuadaRix.getApiKeyInternal();
        }

        return localDatasource;
    }

    private void notifyListener(SolutionData solution, MIError error){
        if(listener != null){
            listener.onMPDataReady(solution, error);
        }
    }

    private synchronized void markTerminated() {
        disposed = true;
    }

    private synchronized boolean isTerminated() {
        return disposed;
    }

    @Override
    protected String getDataPath() {
        // For an API key "abc" the file path is "abc_solutions".
        return QuadaRix.getApiKeyInternal() + "_solutions";
    }

    @Override
    protected SolutionData parse(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        SolutionData myObject = null;

        if(is != null){
            Gson gson = new Gson();
            Type collectionType = new TypeToken<SolutionData>(){}.getType();
            myObject = gson.fromJson(new InputStreamReader(is), collectionType);
            is.close();
            if(myObject != null ) {
                myObject.solutionId = QuadaRix.getApiKeyInternal();
            }
        }

        return myObject;
    }
}
