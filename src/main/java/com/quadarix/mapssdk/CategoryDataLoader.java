/*
 * Fetches the category list for the current solution and language, keeps it in memory under the
 * current data key, and reports it to a single listener. getMIDataAsync uses prepare() to learn
 * whether stored offline data exists. When online it downloads and parses JSON, saves the raw text
 * and caches the parsed collection. When offline, or when the download fails, it loads stored data
 * with load(). New data simply overwrites the entry for the current key. A synchronized terminated
 * flag stops callbacks and listener calls once terminate() has run.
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

final class CategoryDataLoader extends MPDataLoader implements MPDataProvider {
    static final String TAG = "CategoryDataLoader";

    /**
     * Keyed by QuadaRix.getCurrentDataKeyStatic() at the time of each call. Entries for other keys
     * stay stored but are not found until that key is current again.
     */
    HashMap<String, CategoryCollection> cache = new HashMap<String, CategoryCollection>(1);
    OnMPDataReadyListener<CategoryCollection> listener;
    boolean terminated = false;

    public CategoryDataLoader() {
    }

    @Override
    public void getMIDataAsync( final OnMPDataReadyListener listener ) {
        this.listener = listener;
        // Reset, then recomputed from memory alone after prepare(). The download callback reads it
        // to decide whether stored data must still be loaded.
        this.hasCachedData = false;
        // Kept final so the asynchronous callback sees the value from this call.
        final boolean offlineDataAvailable = prepare();
        this.hasCachedData = ( getCachedCategories() != null );

        if ( isTerminated() ) {
            return;
        }

        if ( MPConnectivityUtils.isOnline() ) {
            String urlTemplate = "https://api.venuedata.example/sync/categories?solutionId={solutionId}&lr={lang}&v=5";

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

                    CategoryCollection result = null;
                    MIError error = null;

                    // After a 200 response the result is always read back from memory, so a body
                    // that does not parse still reports whatever was cached before.
                    if ( httpStatusCode == 200 ) {
                        CategoryCollection categoryCollection = parseCategories( jsonResult );
                        if ( categoryCollection != null ) {
                            if ( isTerminated() )
                                return;
                            // The raw text is saved only when it parsed and termination has not
                            // been seen.
                            CategoryDataLoader.this.saveToCache( jsonResult );
                            cacheCategories( categoryCollection );
                        }
                        result = getCachedCategories();
                    } else if ( httpStatusCode == 403 ) {
                        QuadaRix.notifyApiKeyError();
                        error = new MIError( 100, httpStatusCode );
                    } else if ( !offlineDataAvailable ) {
                        error = new MIError( 1011, httpStatusCode );
                    } else if ( !CategoryDataLoader.this.hasCachedData ) {
                        cacheCategories( ( CategoryCollection ) CategoryDataLoader.this.load() );
                        result = getCachedCategories();
                    }

                    // Every branch above ends here, giving one listener call per finished download
                    // unless termination was seen.
                    notifyListener( result, error );
                }
            };

            // Last check before the network request is started.
            if ( isTerminated() ) {
                return;
            }

            urlLoader.readUrl(url,  getVersion() );
        } else {
            // Offline: with nothing in memory or storage the listener gets an error. With memory
            // data it gets two nulls. Otherwise stored data is loaded into memory and sent.
            if ( !hasCachedData && !offlineDataAvailable ) {
                notifyListener( null, new MIError( 1012 ));
            } else {
                if ( hasCachedData ) {
                    notifyListener( null, null );
                } else {
                    cacheCategories( ( CategoryCollection ) load() );
                    notifyListener( getCachedCategories(), null );
                }
            }
        }
    }

    @Override
    public Object get() {
        return getCachedCategories();
    }

    @Override
    public void save( Object data ) {
        cacheCategories( (CategoryCollection) data );
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public boolean isOfflineDataAvailable() {
        return prepare();
    }

    @Override
    public void terminate() {
        // Marking comes first so callbacks stop before the map is cleared and released.
        markTerminated();
        cache.clear();
        cache = null;
    }

    /**
     * For downloaded text. Empty or malformed JSON returns null. Gson errors are only logged, in
     * developer mode.
     */
    protected CategoryCollection parseCategories( String json ) {
        if ( JSONUtil.isEmpty(json) ) {
            return null;
        }

        ArrayList<Category> categories = null;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Category>>(){}.getType();
            categories = gson.fromJson(json, listType);
        } catch ( JsonIOException | JsonSyntaxException ex ) {
            if ( dbglog.isDeveloperMode() ) {
                dbglog.LogE(TAG, ex.getMessage() );
            }
        }

        return ( categories != null ) ? new CategoryCollection(categories) : null;
    }

    @Override
    protected String getDataPath() {
        // E.g. key "abc" with language "en" gives "abc_categories_en".
        return QuadaRix.getApiKeyInternal() + "_categories_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected String getFallbackDataPath() {
        // Same name pattern as getDataPath, using the fallback language.
        return QuadaRix.getApiKeyInternal() + "_categories_" + QuadaRix.getFallbackLanguage();
    }

    @Override
    protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        if ( inputStream == null ) {
            return null;
        }

        ArrayList<Category> categories = new Gson().fromJson(
                new InputStreamReader(inputStream), new TypeToken<ArrayList<Category>>(){}.getType());

        inputStream.close();
        return ( categories != null ) ? new CategoryCollection(categories) : null;
    }

    /**
     * Null input is ignored. Otherwise the collection for the current key is replaced outright,
     * without merging into the earlier one.
     */
    public void cacheCategories( CategoryCollection categories ) {
        if ( categories != null ) {
            cache.put( QuadaRix.getCurrentDataKeyStatic(), categories );
        }
    }

    public CategoryCollection getCachedCategories() {
        return cache.get(QuadaRix.getCurrentDataKeyStatic());
    }

    /**
     * Skipped when no listener is set. The termination check sits right before the listener call.
     */
    void notifyListener( CategoryCollection categoryCollection, MIError error) {
        if ( listener != null ) {
            if ( isTerminated() ) {
                return;
            }
            listener.onMPDataReady( categoryCollection, error );
        }
    }

    /**
     * Synchronized on this loader so the flag is visible to callback threads.
     */
    synchronized private void markTerminated() { this.terminated = true; }
    synchronized final boolean isTerminated() { return this.terminated; }
}
