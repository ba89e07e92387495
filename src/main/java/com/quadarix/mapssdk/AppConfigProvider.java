/*
 * Fetches the app config for the current key and language, parses it with Gson, and keeps one copy
 * per data key in memory. Stored copies are reached through the MPDataLoader hooks getDataPath,
 * getFallbackDataPath and parse. getMIDataAsync keeps the listener, asks prepare() whether offline
 * data exists, and then either downloads through UrlLoader or answers from memory or storage.
 * Every answer goes through notifyListener, which stays silent once terminate() has run. The
 * terminated flag is read and written under the object's lock, so the download callback sees
 * terminate() whichever thread it runs on.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Loads the app config of the current API key and language, in the same way as the other data
 * loaders: a 200 is parsed, stored and cached, a 403 is an API key error, any other answer falls
 * back to the stored copy (1003 without one), and offline the stored copy is used (1004 without
 * one).
 */
final class AppConfigProvider extends MPDataLoader implements MPDataProvider {
    static final String TAG = "AppConfigProvider";

    HashMap<String, AppConfig> cache = new HashMap<>(1);
    /**
     * This is overwritten on each getMIDataAsync call, so only the latest listener is answered,
     * even for an earlier request still in flight.
     */
    OnMPDataReadyListener<AppConfig> listener;
    boolean terminated = false;

    AppConfigProvider() {
    }

    @Override
    public void getMIDataAsync(final OnMPDataReadyListener listener) {
        this.listener = listener;
        final boolean offlineDataAvailable = prepare();
        // hasCachedData is not declared in this class. It is set from the in-memory cache before
        // the request and later decides whether a failed download loads the stored copy.
        hasCachedData = (getCachedAppConfig() != null);

        if (isTerminated()) {
            return;
        }

        if (MPConnectivityUtils.isOnline()) {
            final HashMap<String, String> params = new HashMap<>(2);
            params.put("solutionId", QuadaRix.getApiKeyInternal());
            params.put("lang", QuadaRix.getLanguageInternal());
            final String url = new URITemplate("https://api.sdk-sync.example/sync/appconfig?solutionId={solutionId}&lr={lang}&v=5").generate(params);

            new UrlLoader() {
                @Override
                public void onResult(String json, int status) {
                    if (isTerminated()) {
                        return;
                    }
                    AppConfig result = null;
                    MIError error = null;
                    // A 200 whose body fails to parse is neither saved nor cached. The result is
                    // then whatever the cache already holds, possibly null, with no error.
                    if (status == 200) {
                        final AppConfig appConfig = parseAppConfig(json);
                        if (appConfig != null) {
                            saveToCache(json);
                            cacheAppConfig(appConfig);
                        }
                        result = getCachedAppConfig();
                    } else if (status == 403) {
                        QuadaRix.notifyApiKeyError();
                        error = new MIError(100, status);
                    } else if (!offlineDataAvailable) {
                        error = new MIError(1003, status);
                    } else if (!hasCachedData) {
                        cacheAppConfig((AppConfig) load());
                        result = getCachedAppConfig();
                    }
                    notifyListener(result, error);
                }
            }.readUrl(url, getVersion());
        } else if (hasCachedData) {
            // Offline with a memory copy, the listener gets (null, null), and the config is then
            // reached through get().
            notifyListener(null, null);
        } else if (offlineDataAvailable) {
            cacheAppConfig((AppConfig) load());
            notifyListener(getCachedAppConfig(), null);
        } else {
            notifyListener(null, new MIError(1004));
        }
    }

    /**
     * Returns null for empty JSON or a Gson failure, and logs the message only in developer mode.
     */
    private static AppConfig parseAppConfig(String json) {
        if (JSONUtil.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, AppConfig.class);
        } catch (JsonIOException | JsonSyntaxException e) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogE(TAG, e.getMessage());
            }
            return null;
        }
    }

    @Override
    protected String getDataPath() {
        // The storage name joins key, "_appconfig_" and language, so key K with "en" gives
        // K_appconfig_en. The fallback path uses the fallback language instead.
        return QuadaRix.getApiKeyInternal() + "_appconfig_" + QuadaRix.getLanguageInternal();
    }

    @Override
    protected String getFallbackDataPath() {
        return QuadaRix.getApiKeyInternal() + "_appconfig_" + QuadaRix.getFallbackLanguage();
    }

    @Override
    protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        if (inputStream == null) {
            return null;
        }
        final AppConfig appConfig = new Gson().fromJson(new InputStreamReader(inputStream), AppConfig.class);
        inputStream.close();
        return appConfig;
    }

    private void cacheAppConfig(AppConfig appConfig) {
        if (appConfig != null) {
            cache.put(QuadaRix.getCurrentDataKeyStatic(), appConfig);
        }
    }

    private AppConfig getCachedAppConfig() {
        return cache.get(QuadaRix.getCurrentDataKeyStatic());
    }

    @Override
    public Object get() {
        return getCachedAppConfig();
    }

    @Override
    public void save(Object data) {
        cacheAppConfig((AppConfig) data);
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
        markTerminated();
        cache.clear();
    }

    private void notifyListener(AppConfig appConfig, MIError error) {
        if (listener != null && !isTerminated()) {
            listener.onMPDataReady(appConfig, error);
        }
    }

    private synchronized void markTerminated() {
        terminated = true;
    }

    private synchronized boolean isTerminated() {
        return terminated;
    }
}
