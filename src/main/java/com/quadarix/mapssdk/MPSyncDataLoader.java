package com.quadarix.mapssdk;

import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * Base loader for back-end data that is either cached on disk or bundled with the app.
 *
 * @param <T> Generic Type you wish to parse from the back-end response
 */
abstract class MPSyncDataLoader<T> {

    /**
     * Each version is null when its source file is absent.
     */
    private String cachedVersion;
    private String bundledVersion;

    private boolean useCachedData;
    private boolean useBundledData;

    protected final OfflineDataCleaner storage = new OfflineDataCleaner();

    static final String TAG = MPSyncDataLoader.class.getSimpleName();

    /**
     * Failure flags are only ever set to true here, so they stay set across later load() and
     * prepare() calls.
     */
    protected boolean setupFailed = false;
    protected boolean fromFallback = false;
    protected boolean parseFailed = false;
    protected boolean loaded = false;
    protected String loadedVersion = "";

    public MPSyncDataLoader() {}

    /**
     * This method returns a String value which represents the path where the data
     * is being cached/persisted locally to a file on disk
     *
     * @return String containing path where file is cached
     */
    protected abstract String getDataPath();

    /**
     * This method will parse and instance of the Implemented type and return it accordingly
     *
     * @param inputStream {@link InputStream} used to parse the implemented type
     * @return A parsed instance the implemented type
     */
    protected abstract T parse(InputStream inputStream)
            throws IOException, JsonIOException, JsonSyntaxException;

    /**
     * attempts to setup the data to be loaded.
     * When both cache and bundle are available the newest one is used
     */
    private void setupDataSource(final String dataPath) {
        // Retrieve available version information..
        cachedVersion   = resolveVersion( dataPath, false );
        // A bundled file's version is the offline data timestamp, not a value read from the file.
        bundledVersion  = resolveVersion( dataPath, true );
        final boolean hasCache      = (cachedVersion != null);
        final boolean hasBundle     = (bundledVersion != null);

        useCachedData = false;
        useBundledData = false;
        fromFallback = false;
        setupFailed = false;

        // The bundle is used only when it is strictly newer, and the cache is then deleted. Equal
        // dates keep the cache.
        if (hasCache && hasBundle) {
            // Both data sets are available.. Use the newest one...
            try {
                final Date d1, d2;

                d1 = DateUtils.parseDate(cachedVersion);
                d2 = DateUtils.parseDate(bundledVersion);

                // Only in developer mode does a null date throw and set setupFailed. Otherwise a
                // null date leaves both sources unused, so nothing is read.
                if (dbglog.isDeveloperMode()) {
                    if (d1 == null) {
                        throw new ParseException(dbglog.GENERAL_TAG + "DateUtils.parseDate( arg: " + cachedVersion + " ) returned a NULL date!", 0);
                    } else if (d2 == null) {
                        throw new ParseException(dbglog.GENERAL_TAG + "DateUtils.parseDate( arg: " + bundledVersion + " ) returned a NULL date!", 0);
                    }
                }

                if (d1 != null && d2 != null) {
                    if (d1.before(d2)) {
                        useBundledData = true;
                        storage.delete(dataPath); // Attempt to evict the old data
                    } else {
                        useCachedData = true;
                    }
                }
            }
            catch (ParseException e) {
                setupFailed = true;

                if (dbglog.isDeveloperMode()) {
                    dbglog.LogE(TAG, "setupDataSource: " + e.getMessage());
                }
            }
        } else if (hasCache) {
            useCachedData = true;
        } else if (hasBundle) {
            useBundledData = true;
        } else {
            setupFailed = true; // No data available
        }
    }

    /**
     * Returns null when the file is missing, or when a bundled file has no non-empty timestamp.
     */
    private String resolveVersion( String filePath, boolean useFallback ) {
        String res = null;

        boolean exists = storage.exists(filePath, useFallback);

        if (useFallback) {
            // Fallback files are bundled; their version is the offline data timestamp:
            if (exists) {
                final String timeStamp = OfflineDataManager.getOfflineDataTimestamp();
                if (!TextUtils.isEmpty(timeStamp)) {
                    res = timeStamp;
                }
            }
        } else {
            // This is a cached file...
            if (exists) {
                res = storage.readVersion(filePath);
            }
        }

        return res;
    }

    /**
     * This method will execute any necessary IO and Parsing operations against the defined
     * Data in order to return a parsed instance of the requested view implementation
     *
     * @return Parsed instance of the implemented type
     */
    protected final T load() {
        final String location = getDataPath();

        setupDataSource( location );

        InputStream inputStream = null;

        if (useCachedData) {
            inputStream = storage.open(location, false);
            // Set to an empty string when the cache file cannot be opened.
            loadedVersion = (inputStream != null ? cachedVersion : "");
        } else if( useBundledData ) {
            inputStream = storage.open(location, true);
            if( inputStream != null ) {
                loadedVersion = bundledVersion;
                fromFallback = true;
            }
            else {
                loadedVersion = "";
                fromFallback = false;
            }
        } else {
            loadedVersion = "";
        }

        T retVal = null;
        parseFailed = false;
        if (inputStream != null) {
            try {
                retVal = parse(inputStream);
            } catch ( IOException | JsonIOException | JsonSyntaxException e) {
                parseFailed = true;
            }

            // The stream is closed even after a parse failure. Close errors are ignored.
            try {
                inputStream.close();
            } catch (IOException e) {
                // Nothing to do here
            }

            // If we get null object, then it's better we remove the file, because there's no point keeping it.
            if (retVal == null && !fromFallback) {
                storage.delete(location);
            }

            if (dbglog.isDeveloperMode()) {
                if (parseFailed) {
                    dbglog.Assert(false, "MPSyncDataLoader.load: ERROR WHILE PARSING \"" + location + "\"");
                }
            }
        }

        return retVal;
    }

    /**
     * Picks the source the same way as load() but does not parse. Returns true if either version
     * was found, even if opening the file failed.
     */
    public final boolean prepare() {
        final String location = getDataPath();

        setupDataSource( location );

        InputStream inputStream = null;

        if (useCachedData) {
            inputStream = storage.open(location, false);
            loadedVersion = (inputStream != null ? cachedVersion : "");
        } else if( useBundledData ) {
            inputStream = storage.open(location, true);
            if( inputStream != null ) {
                loadedVersion = bundledVersion;
                fromFallback = true;
            }
            else {
                loadedVersion = "";
                fromFallback = false;
            }
        } else {
            loadedVersion = "";
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Nothing to do here
            }
        }

        return (cachedVersion != null || bundledVersion != null );
    }

    protected final String getVersion() {
        SyncGuard.check();
        return loadedVersion;
    }

    protected final void saveToCache(String jsonString) {
        if( jsonString != null ) {
            // getBytes() uses the platform default charset. A null string writes nothing.
            storage.save(getDataPath(), jsonString.getBytes());
        }
    }

    /**
     * Callback for when a data loader has finished loading
     */
    interface MPDataLoaderAsyncResult<T> {
        void onDataLoaderFinished( T result );
    }
}
