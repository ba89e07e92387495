/*
 * Loads the list of user roles asynchronously. getMIDataAsync checks for an offline file and an
 * in-memory copy, then either starts a request whose UrlLoader.onResult callback parses, caches
 * and reports the result, or, when offline, answers at once from memory or from the file. Parsed
 * lists are kept in a map keyed by QuadaRix.getCurrentDataKeyStatic(), and the raw response is
 * written through saveToCache. File paths combine the API key with the current or the fallback
 * language. terminate() sets a synchronized flag that is checked before the request, inside the
 * callback and before each listener call.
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
import java.util.List;

/**
 * A MPDataProvider for asynchronous loading of QuadaRix UserRoles.
 *
 *
 * @see MPDataProvider
 * @see VenueLoader
 */
final class UserRoleLoader extends MPDataLoader implements MPDataProvider {

    final static String TAG = "UserRoleLoader";
    /**
     * Replaced on each getMIDataAsync call; notifyListener does nothing while it is null.
     */
    OnMPDataReadyListener<List<UserRole>> listener;
    /**
     * One entry per data key; a different key makes lookups miss without evicting older lists.
     */
    HashMap<String, List<UserRole>> cache = new HashMap<>(1); //Used to store one datasource
    boolean disposed = false;

    public UserRoleLoader() {
    }

    /**
     * Returns the cached data.
     *
     * @return A list of {@link UserRole} objects.
     */
    @Override
    public Object get() {
        return getCachedUserRoles();
    }

    /**
     * Stores the given list of {@link UserRole} objects in the cache.
     */
    @Override
    public void save(Object o) {
        cacheUserRoles((List<UserRole>)o);
    }

    @Override
    public void getMIDataAsync(OnMPDataReadyListener dataListener) {
        this.listener = dataListener;
        // The inherited loaded flag is reset and then set from the in-memory lookup; the callback
        // reads it later to choose between memory and file.
        loaded = false;

        //OFFLINE CHECK
        boolean offlineFilePresent = prepare();
        //IN-MEMORY CHECK
        loaded = ( getCachedUserRoles() != null );

        // A terminated loader neither starts a request nor calls the listener.
        if(isTerminated()) return;

        if(MPConnectivityUtils.isOnline()) {

            // URITemplate fills {solutionId} with the API key and {lang} with the current
            // language.
            String URL = "https://api.sdk-sync.example/sync/appuserroles?solutionId={solutionId}&lr={lang}&v=5";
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
                    List<UserRole> localDatasource = null;
                    MIError error = null;

                    switch(responseCode){
                        case 200:
                            localDatasource = parseUserRoles(response);
                            if(localDatasource != null){
                                // Checked again right before writing to disk and memory, since
                                // termination can happen while parsing.
                                if(isTerminated()) return;
                                UserRoleLoader.this.saveToCache(response);
                                cacheUserRoles(localDatasource);
                            }
                            // Re-read so a failed parse still delivers the list cached earlier, or
                            // null.
                            localDatasource = getCachedUserRoles();
                            break;
                        case 403:
                            QuadaRix.notifyApiKeyError();
                            error = new MIError(100, responseCode);
                            break;
                        default:
                            if(!offlineFilePresent) {
                                // No offline file: only the error is reported, with null data.
                                error = new MIError(1038, responseCode);
                            } else {
                                // File present and data already in memory: neither data nor error
                                // is passed, and the cached list stays readable through get().
                                if( UserRoleLoader.this.loaded ) {
                                    error = null;
                                } else {
                                    //only have file available
                                    cacheUserRoles((List<UserRole>) UserRoleLoader.this.load());
                                    localDatasource = getCachedUserRoles();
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
                // No in-memory list and no offline file.
                notifyListener(null, new MIError(1039));
                return;
            }
            if( loaded ) {
                // The in-memory list is not passed; the listener gets null for both arguments.
                notifyListener(null, null);
            } else {
                //only have file available
                cacheUserRoles((List<UserRole>) load());
                notifyListener(getCachedUserRoles(), null);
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

    protected List<UserRole> parseUserRoles(String rawData) {

        // Empty or malformed JSON yields null; the 200 branch then falls back to the cached list.
        if(JSONUtil.isEmpty(rawData)) {
            return null;
        }

        List<UserRole> rolesList = null;
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<UserRole>>(){}.getType();
            // The response is read as a JSON array of roles.
            rolesList = gson.fromJson(rawData, collectionType);
        } catch (JsonIOException | JsonSyntaxException e) {
            if(dbglog.isDeveloperMode()) dbglog.LogE(TAG, e.getMessage());
            rolesList = null;
        }

        return rolesList;
    }

    @Override
    protected String getDataPath() {
        // For API key "abc" and language "en" this gives "abc_userroles_en".
        return QuadaRix.getApiKeyInternal() + "_userroles_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected String getFallbackDataPath() {
        // Same pattern with the fallback language in place of the current one.
        return QuadaRix.getApiKeyInternal() + "_userroles_" + QuadaRix.getFallbackLanguage();
    }

    public void cacheUserRoles(List<UserRole> userRoles){
        // terminate() may null the cache on another thread; a local copy is checked once.
        final HashMap<String, List<UserRole>> cache = this.cache;
        if(userRoles != null && cache != null) {
            // Replaces any list already stored under the current key; null input is ignored.
            cache.put( QuadaRix.getCurrentDataKeyStatic(), userRoles);
        }
    }

    public List<UserRole> getCachedUserRoles() {
        final HashMap<String, List<UserRole>> cache = this.cache;
        // Returns null after terminate() or when nothing is stored under the current key.
        return cache != null ? cache.get(QuadaRix.getCurrentDataKeyStatic()) : null;
    }

    void notifyListener(List<UserRole> userRoles, MIError error){
        if(listener != null){
            // Suppresses every callback once terminated, including the offline answers.
            if(isTerminated()) return;
            listener.onMPDataReady(userRoles, error);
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
        if(is == null){
            return null;
        }

        Gson gson = new Gson();
        Type collectionType = new TypeToken<ArrayList<UserRole>>(){}.getType();
        Object temp = gson.fromJson(new InputStreamReader(is), collectionType);
        is.close();

        return temp;
    }
}
