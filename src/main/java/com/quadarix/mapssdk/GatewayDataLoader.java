/*
 * Finds the API base URLs for the current API key and installs them for later requests. Online, a
 * UrlSource built from a fixed host list, or from the single host in the "quadarix.gateway" system
 * property, is sorted by latency. The callback fetches a metadata name from the first URL if none
 * is stored, saves the urls and name as JSON, and stores the result in memory under the current
 * data key and on the device under the API key. It then hands the result to UrlLoader and notifies
 * the listener. On a sort error, or when offline, it falls back to memory or device-stored data. A
 * terminated flag is checked before each step, so a terminated loader neither stores results nor
 * calls the listener.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * This class is responsible for fetching the list of API base urls for the current API key.<br>
 * It sorts the base urls by latency, fetches the gateway metadata and caches the result.<br>
 */
final class GatewayDataLoader extends MPDataLoader implements MPDataProvider
{
    static final String TAG = "GatewayDataLoader";

    /**
     * A base URL (the system property "quadarix.gateway") that replaces the candidate hosts, so
     * that every request goes to that host.
     */
    static final String GATEWAY = System.getProperty("quadarix.gateway");

    /**
     * With the property set, the latency sort has a single candidate, so data.urls[0] below is
     * that host.
     */
    private static final String[] BASE_URLS = (GATEWAY != null) ? new String[] {GATEWAY} : new String[] {
            "https://api.venueplatform.example",
            "https://api-as.venueplatform.example",
            "https://api-as-east.venueplatform.example",
            "https://api-us.venueplatform.example",
            "https://api-us-east.venueplatform.example",
            "https://api-us-west.venueplatform.example"
    };

    /**
     * Keyed by QuadaRix.getDataKey(), so a lookup under another data key never returns this
     * key's entry.
     */
    HashMap<String, UrlSource> cache = new HashMap<>(1);

    UrlSource data;
    UrlLatencySorter loadTask;
    OnMPDataReadyListener<UrlSource> listener;
    /**
     * Read and written only through the synchronized cancel and isTerminated; cancel only ever
     * sets it to true.
     */
    boolean terminated = false;


    public GatewayDataLoader()
    {
    }

    @Override
    public void getMIDataAsync(OnMPDataReadyListener listener)
    {
        this.listener = listener;
        fromFallback = false;
        // Captured once per call and reused in the callback for the metadata URL, the cache key
        // and device storage.
        apiKey = QuadaRix.getApiKeyInternal();

        if (getCache() != null)
            fromFallback = true;

        // Checked after the listener and key are recorded, so a terminated loader starts no
        // network work.
        if (isTerminated())
            return;

        // === CONNECTIVITY ===
        if (MPConnectivityUtils.isOnline())
        {
            UrlSource source = new UrlSource(BASE_URLS);

            loadTask = new UrlLatencySorter(source);
            loadTask.sortByLatency((err) ->
            {
                if (isTerminated())
                    return;

                // handle error
                if (err != null)
                {
                    MIError error;
                    // A 403 also reports an API-key error and maps to code 100; any other status
                    // maps to code 10. Either way the device-stored copy, if present, is installed
                    // and delivered together with the error, so the listener may get usable data
                    // and a non-null error at once, or null data when nothing was stored.
                    if (err.status == HttpURLConnection.HTTP_FORBIDDEN)
                    {
                        QuadaRix.notifyApiKeyError();
                        error = new MIError(100, err.status);
                    }
                    else
                    {
                        error = new MIError(10, err.status);
                    }

                    UrlSource gwData = loadOfflineData();
                    if (gwData != null)
                    {
                        UrlLoader.setUrlSource(gwData);
                    }

                    notifyListener(gwData, error);
                    return;
                }

                // The sorter's source, built from BASE_URLS above, is taken as the result.
                data = loadTask.source;

                // fetch the gateway metadata if none is stored yet
                if (data.meta == null)
                {
                    UrlLoader loader = new UrlLoader();
                    // Runs synchronously inside the sort callback. Metadata is fetched only while
                    // meta is null. An empty or unreadable response leaves it null, and the name
                    // is then serialized as null.
                    String result = loader.readUrlSync(data.urls[0] + "/" + apiKey + "/api");
                    if (!TextUtils.isEmpty(result))
                    {
                        try
                        {
                            Gson gson = new Gson();
                            // Only the name is kept from this response, stamped with the current
                            // time; any urls it carries are not used.
                            GatewayResponse r = gson.fromJson(result, new TypeToken<GatewayResponse>() {}.getType());
                            if (r != null)
                                data.meta = new TimestampEntry(r.name, System.currentTimeMillis());
                        }
                        catch (JsonSyntaxException ex)
                        {
                            if (dbglog.isDeveloperMode())
                                dbglog.LogE(TAG, ex.getMessage());
                        }
                    }
                }

                String content = null;
                try
                {
                    Gson gson = new Gson();
                    // The sorted urls and name are written as a GatewayResponse, the same type
                    // parse() reads back; content stays null if this step throws.
                    GatewayResponse r = new GatewayResponse();
                    r.urls = data.urls;
                    r.name = (data.meta != null) ? data.meta.key : null;
                    content = gson.toJson(r, new TypeToken<GatewayResponse>() {}.getType());
                }
                catch (JsonSyntaxException ex)
                {
                    if (dbglog.isDeveloperMode())
                        dbglog.LogE(TAG, ex.getMessage());
                }

                // Checked again because the metadata read above blocks, so a loader terminated
                // meanwhile stores and delivers nothing.
                if (isTerminated())
                    return;

                saveToCache(content);
                putCache(data);

                // Store on the device
                UrlSource urlData = data;
                if (urlData != null)
                {
                    Context appContext = QuadaRix.getAppContext();
                    if (appContext != null)
                    {
                        // Keyed by apiKey, the same key loadOfflineData reads back when a later
                        // sort fails or the device is offline.
                        SettingsStore.savePreviousGatewayData(appContext, apiKey, urlData);
                    }
                }

                // The new URLs are handed to UrlLoader before the listener is called.
                UrlLoader.setUrlSource(data);
                notifyListener(data, MIError.NO_ERROR);
            });
        }
        else
        {
            // If the connection is not available, get the data from the memory cache
            UrlSource data = getCache();
            if (data == null)
            {
                // If the cache is empty, try getting the stored data
                data = loadOfflineData();
            }

            // Offline, code 20 is reported only when neither memory nor device storage holds data.
            MIError error = (data != null) ? MIError.NO_ERROR : new MIError(20);
            notifyListener(data, error);
        }
    }


    @Override
    public void clearCache()
    {
        cache.clear();
    }


    @Override
    protected String getDataPath()
    {
        return getCacheKey();
    }


    protected String getCacheKey()
    {
        // Also returned as the data path, combining the apiKey captured by the last getMIDataAsync
        // call with "_gateway".
        return apiKey + "_gateway";
    }


    private void putCache(UrlSource data)
    {
        // A null value is ignored, so an existing entry is never replaced with null.
        if (data == null)
            return;
        cache.put(QuadaRix.getDataKey(), data);
    }


    private UrlSource getCache()
    {
        return cache.get(QuadaRix.getDataKey());
    }


    private void notifyListener(UrlSource data, MIError error)
    {
        if (listener != null)
        {
            // Checked inside the listener test so a result that arrives after terminate is
            // dropped.
            if (isTerminated())
                return;
            listener.onMPDataReady(data, error);
        }
    }


    private UrlSource loadOfflineData()
    {
        Context appContext = QuadaRix.getAppContext();
        if (appContext != null)
        {
            return SettingsStore.loadPreviousGatewayData(appContext, apiKey);
        }
        return null;
    }


    /**
     * Besides setting the flag, stops any sort still running; synchronized with isTerminated so
     * the flag change is visible across threads.
     */
    private synchronized void cancel()
    {
        terminated = true;
        if (loadTask != null)
        {
            loadTask.cancel();
        }
    }


    private synchronized boolean isTerminated()
    {
        return terminated;
    }


    @Override
    public void terminate()
    {
        cancel();
    }


    @Override
    protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException
    {
        if (inputStream == null)
        {
            return null;
        }

        // Parse the stored gateway data
        Gson gson = new Gson();
        final GatewayResponse gwResponse = gson.fromJson(
                new InputStreamReader(inputStream),
                new TypeToken<GatewayResponse>() {}.getType());

        // The time of parsing becomes the entry's timestamp.
        UrlSource gwData = new UrlSource(gwResponse, System.currentTimeMillis());

        inputStream.close();

        return gwData;
    }


    @Override
    public Object get()
    {
        return getCache();
    }


    @Override
    public void save(Object data)
    {
        putCache((UrlSource) data);
    }


    @Override
    public boolean isOfflineDataAvailable()
    {
        return false;
    }
}
