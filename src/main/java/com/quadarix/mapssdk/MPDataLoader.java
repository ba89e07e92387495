package com.quadarix.mapssdk;

/**
 * Base of the asynchronous data loaders. The stored copy is handled by {@link MPSyncDataLoader}:
 * prepare() tells whether one exists, load() reads it, saveToCache() writes it and getVersion()
 * gives its date for If-Modified-Since.
 */
abstract class MPDataLoader extends MPSyncDataLoader<Object> {

    protected String apiKey;

    /** Whether the current data key already had data in memory when the load started. */
    protected boolean hasCachedData;
    protected boolean hasCachedSolution;
    protected boolean hasMemoryCache;

    MPDataLoader() {
    }

    /** The data path in the fallback language, for data that is kept per language. */
    protected String getFallbackDataPath() {
        return null;
    }
}
