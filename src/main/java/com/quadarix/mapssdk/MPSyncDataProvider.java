package com.quadarix.mapssdk;

/**
 * A source of data loaded on the calling thread.
 */
interface MPSyncDataProvider<T> {
    void getMIDataSync(OnMPDataReadyListener<T> listener);

    T get();

    void save(T data);

    void clearCachedData();

    boolean isOfflineDataAvailable();

    void terminate();
}
