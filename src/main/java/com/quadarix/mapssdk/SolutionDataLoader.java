/*
 * Loads solution data and keeps one SolutionData per QuadaRix data key in an in-memory map.
 * getMIDataAsync first checks for an offline file through prepare() and for an entry in memory.
 * When online, it downloads the solution and stores both the raw text and the parsed object; when
 * the download fails or the device is offline, it falls back to memory or the offline file. Every
 * outcome goes through notifyListener. The terminated flag is read and written under this object's
 * lock and is checked again when the download returns.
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
 * Loads the solution from the network when online, falling back to the in-memory copy or the
 * offline file. Solutions are kept per QuadaRix.getDataKey(). After terminate() no listener is
 * notified.
 */
final class SolutionDataLoader extends MPDataLoader implements MPDataProvider {

    static final String TAG = "SolutionDataLoader";

    /**
     * Listener from the latest getMIDataAsync call. A later call replaces it before an earlier
     * download answers.
     */
    OnMPDataReadyListener<SolutionData>    listener;
    /**
     * Keyed by QuadaRix.getDataKey(), so each data key reads and writes its own entry.
     */
    HashMap<String, SolutionData>              solutionCache = new HashMap<>(1);
    /**
     * Accessed only through the synchronized markTerminated and isTerminated methods.
     */
    boolean                                terminated = false;

    @Override
    public Object get() {
        return getSolution();
    }

    /**
     * The argument must be a SolutionData, or the cast throws ClassCastException.
     */
    @Override
    public void save(java.lang.Object menu) {
        storeSolution((SolutionData) menu);
    }

    public SolutionDataLoader() {
    }

    @Override
    public void getMIDataAsync(final OnMPDataReadyListener listener) {

        SolutionData solution = null;
        MIError error;
        this.listener = listener;

        // check if we have a cached solution
        // or if we have an offline version available
        hasCachedSolution = false;
        // Recomputed on each call: prepare() tells whether offline data exists, then the memory
        // entry for the current key sets hasCachedSolution.
        boolean hasOfflineData = prepare();
        hasCachedSolution = getSolution() != null;

        if (isTerminated()) return;

        if (MPConnectivityUtils.isOnline()) {

            URITemplate uriTemplate = new URITemplate("https://api.quadarix.com/sync/solutions?solutionId={solutionId}&v=5");
            HashMap<String, String> params = new HashMap<>(1);
            params.put("solutionId", QuadaRix.getApiKeyInternal());
            String url = uriTemplate.generate(params);

            final UrlLoader urlLoader = new UrlLoader() {
                @Override
                public void onResult(String text, int status) {

                    // Check if terminated
                    if (isTerminated()) return;
                    MIError error = null;
                    SolutionData solution = null;

                    // A 200 with a readable body replaces the memory entry. If parsing fails, the
                    // existing entry, possibly null, is delivered with no error.
                    if (status == 200) {
                        solution = parseSolution(text);
                        if (solution != null) {
                            // Check if terminated now that we have the data in hand
                            if (isTerminated()) return;

                            // The raw text goes to the file cache and the parsed object to memory,
                            // only after a second termination check.
                            saveToCache(text);
                            storeSolution(solution);
                        }

                        solution = getSolution(); // Fetch what was stored in the storeSolution()

                    } else if (status == 403) {
                        QuadaRix.notifyApiKeyError();
                        error = new MIError(100, status);
                    } else {
                        // Other statuses fall back to memory, then to the offline file, and
                        // otherwise report 1035 with the status.
                        if (hasOfflineData) {
                            // With a memory copy, solution stays null on this path, so the
                            // listener receives null and no error.
                            if (hasCachedSolution) {
                                // We already have a solution stored in memory

                            } else {
                                solution = (SolutionData) load();
                                storeSolution(solution);
                                solution = getSolution();
                            }
                        } else {
                            error = new MIError(1035, status);
                        }
                    }

                    notifyListener(solution, error);
                }
            };

            // Check if terminated before doing work
            if (isTerminated()) return;

            // Passes getVersion() from the base loader along with the URL.
            urlLoader.readUrl(url, getVersion());


        } else {

            // Offline, the fallback order is the same. With neither source available, the error is
            // 1002, and with only a memory copy the listener again receives null.
            if (hasCachedSolution || hasOfflineData) {

                if (hasCachedSolution) {
                    // We already have a solution stored in memory
                } else {
                    SolutionData loadedSolution = (SolutionData) load();
                    storeSolution(loadedSolution);
                    solution = getSolution();
                }
                notifyListener(solution, null);
            }else{
                error = new MIError( 1002 );
                notifyListener(null, error);
            }

        }
    }

    /**
     * Returns null for empty input, malformed JSON or a null parse. Otherwise it sets solutionId
     * to the current API key.
     */
    protected SolutionData parseSolution(String inputStream) {

        if (JSONUtil.isEmpty(inputStream)) { return null;  }

        SolutionData solution = null;
        try {
            final Type solType = new TypeToken<SolutionData>() {}.getType();
            solution = new Gson().fromJson(inputStream, solType);
        } catch (JsonIOException | JsonSyntaxException e) {
            if(dbglog.isDeveloperMode()) { dbglog.LogE(TAG, e.getMessage()); }
            return null;
        }

        if( solution == null ) {
            return null;
        }

        solution.solutionId = QuadaRix.getApiKeyInternal();
        return solution;
    }

    protected String getOfflineFileName() {
        return getDataPath();
    }

    @Override
    protected String getDataPath() {
        return QuadaRix.getApiKeyInternal() + "_solutions";
    }

    /**
     * Reads the offline file stream and closes it after parsing. A null stream gives null, and a
     * parsed solution gets the current API key as solutionId.
     */
    @Override
    protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {

        SolutionData solution = null;

        if (inputStream != null) {

            final Type solutionType = new TypeToken<SolutionData>() {}.getType();
            solution = new Gson().fromJson(new InputStreamReader(inputStream), solutionType);
            inputStream.close();

            if( solution == null ){
                return null;
            }

            solution.solutionId = QuadaRix.getApiKeyInternal();
        }

        return solution;
    }

    /**
     * Null is ignored, so a failed load never removes the stored entry for the key.
     */
    public void storeSolution(SolutionData solution){

        if(solution != null) {

            SolutionData changeSolution = solutionCache.get(QuadaRix.getDataKey());

            solutionCache.put(QuadaRix.getDataKey(), solution);
        }
    }

    public SolutionData getSolution(){
        return solutionCache.get(QuadaRix.getDataKey());
    }

    @Override
    public void clearCache() {
        solutionCache.clear();
    }

    @Override
    public boolean isOfflineDataAvailable() {
        return prepare();
    }

    @Override
    public void terminate() {
        // Marks the loader terminated before dropping the map, so callbacks already in flight
        // return early.
        markTerminated();
        solutionCache.clear();
        solutionCache = null;
    }

    void notifyListener(SolutionData solution, MIError error) {
        if (listener != null) {
            // Checks again because a download callback can run after terminate().
            if (isTerminated()) return;
            listener.onMPDataReady(solution, error);
        }
    }

    private synchronized void markTerminated() {
        terminated = true;
    }

    final synchronized boolean isTerminated() {
        return terminated;
    }
}
