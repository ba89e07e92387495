package com.quadarix.mapssdk;

/**
 * A source of one kind of solution data, loaded asynchronously and kept in memory per data key.
 */
interface MPDataProvider<T> {
    void getMIDataAsync(OnMPDataReadyListener<T> listener);

    T get();

    void save(T data);

    void clearCache();

    boolean isOfflineDataAvailable();

    void terminate();
}
