/*
 * Keeps a local copy of floor tiles in step with a server. checkForUpdates or updateTiles start a
 * worker thread that, unless given a url, first asks the server for the zip url through
 * checkOfflineTilesAvailability. That request sends the last stored Last-Modified value and keeps
 * the new one in memory and in shared preferences. downloadAndExtractTiles then fetches the zip
 * into a temp file on a separate named thread and writes each non-empty entry, with its time,
 * through OfflineDataCleaner. All state is static: the enabled flag gates new work, and
 * updateThread holds the latest download so that a newer one, or terminate, can interrupt it.
 * Results reach the caller through onPreTilesUpdate as a timestamp or an error.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FloorTileOfflineManager {
    static final String TAG = FloorTileOfflineManager.class.getSimpleName();

    /**
     * The download thread started most recently; downloadAndExtractTiles interrupts it before
     * replacing it, and terminate interrupts it.
     */
    private static Thread updateThread;

    private static OnCheckForUpdatesResult updateResult;

    /**
     * When false, updateTiles and checkOfflineTilesAvailability return without calling their
     * listeners, while checkForUpdates still answers with (null, null).
     */
    private static boolean enabled = true;
    private static boolean aborted;

    /**
     * Applied to each download thread just before it starts.
     */
    private static int threadPriority = Thread.NORM_PRIORITY;


    //The Last-Modified header value. Sent with the http request for new tiles
    static String lastModified;


    //Composed of the apiKey provided in QuadaRix and a '_tiles' string
    static String tilesKey;

    /**
     * The same listener can be called twice for one download: first with the timestamp once the
     * zip has arrived, then with an error if extraction fails or is interrupted. A null timestamp
     * with a null error means nothing was fetched.
     */
    interface OnCheckForUpdatesResult {
        void onPreTilesUpdate(String timestamp, MIError mpError);
    }
    /**
     * At most one argument is non-null; for 204 and 304 responses both are null.
     */
    interface OnCheckForOfflineTilesAvailabilityResult {
        void onOfflineTilesAvailable(String tilesUrl, MIError mpError);
    }



    static void setEnabled(boolean enabled) {
        FloorTileOfflineManager.enabled = enabled;
    }

    /**
     * Check for updates on the server and download them if necessary
     */
    static void checkForUpdates(OnCheckForUpdatesResult r) {
        // Rebuilt on every check so it follows the current key; in this class it only serves as a
        // log tag.
        tilesKey = QuadaRix.getAPIKey() + "_tiles";

        // Being offline and being disabled both end here with (null, null), the same answer as a
        // server reporting no new data.
        if (MPConnectivityUtils.isOnline() && enabled) {
            updateTiles(null, r);
        } else if (r != null) {
            r.onPreTilesUpdate(null, null);
        }
    }


    /**
     * Downloads the tiles from the given url, or looks up the download url first when none is given.
     */

    static void updateTiles(String downloadUrl, OnCheckForUpdatesResult onCheckForUpdatesResult) {
        if (!enabled) {
            return;
        }

        // This short-lived thread runs only the lookup and hands off; the zip download and
        // extraction run on the named thread created in downloadAndExtractTiles.
        new Thread(() -> {
            if (downloadUrl != null) {
                downloadAndExtractTiles(downloadUrl, onCheckForUpdatesResult);
            } else {
                // A null url with a null error (a 204 or 304 lookup) ends with
                // onPreTilesUpdate(null, null).
                checkOfflineTilesAvailability((tilesDownloadUrl, mpError) -> {
                    if (mpError == null && tilesDownloadUrl != null)
                        downloadAndExtractTiles(tilesDownloadUrl, onCheckForUpdatesResult);
                    else {
                        if (onCheckForUpdatesResult != null)
                            onCheckForUpdatesResult.onPreTilesUpdate(null, mpError);
                    }
                });
            }

        }).start();
    }


    /**
     * Fetches a url of generated offline data that is then used to download the actual data
     */
    static void checkOfflineTilesAvailability(OnCheckForOfflineTilesAvailabilityResult listener) {
        if (!enabled) {
            return;
        }

        URITemplate uriTemplate = new URITemplate("https://api.quadarix.com/sync/tiles?solutionId={solutionId}&v=5");
        HashMap<String, String> vars = new HashMap<>(1);
        // The solution id comes from getApiKeyInternal, not from getAPIKey, which feeds tilesKey.
        vars.put("solutionId", QuadaRix.getApiKeyInternal());

        String query = uriTemplate.generate(vars);

        UrlLoader urlLoader = new UrlLoader() {
            @Override
            public final void onResult(String content, int statusCode) {
                // On 200 the body must parse to a TileConfig with a non-empty tileUrl; a parse
                // failure and an empty url both give error 2010.
                if (statusCode == 200){
                    TileConfig config = parseTilesInfo(content);
                    if (config != null) {
                        String tileUrl = config.tileUrl;
                        if (!TextUtils.isEmpty(tileUrl)) {
                            if (listener != null) {
                                listener.onOfflineTilesAvailable(tileUrl, null);

                                // Logged only when a listener exists, and only after it has been
                                // called.
                                dbglog.LogW(tilesKey, "offline tiles are available on the link " + tileUrl);
                            }
                        } else if (listener != null) {
                                listener.onOfflineTilesAvailable(null, new MIError(2010));
                            }

                    } else {
                            if (listener != null) {
                                listener.onOfflineTilesAvailable(null, new MIError(2010));
                            }
                        }
                    return;
                }
                if (listener != null) {
                    MIError error = null;
                    // A 403 also tells the SDK the key was refused and becomes error 100; any
                    // other status becomes 2009, carrying the status code.
                    switch (statusCode) {
                        case 204:
                        case 304:
                            // No new data.
                            break;
                        case 403:
                            QuadaRix.notifyApiKeyError();
                            error = new MIError(100, statusCode);
                            break;
                        default:
                            error = new MIError(2009, statusCode);
                    }

                    listener.onOfflineTilesAvailable(null, error);
                }
            }
        };


        // Prefers the in-memory value, then the persisted one, and ends at "" when there is no
        // context or nothing was saved.
        String storedTimestamp = lastModified;
        if (storedTimestamp == null) {
            Context c = QuadaRix.getAppContext();
            storedTimestamp = c == null ? "" : c.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE).getString("MIOfflineDTilesTimestamp", "");
        }

        // Registered before the request so the response timestamp is captured; it is kept in
        // memory even when empty, but persisted only when non-empty.
        urlLoader.setLastModifiedListener(timestamp -> {
            lastModified = timestamp;

            // Persist the timestamp.
            Context c = QuadaRix.getAppContext();

            if (c != null && !TextUtils.isEmpty(timestamp)) {
                SharedPreferences.Editor edit = c.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE).edit();
                edit.putString("MIOfflineDTilesTimestamp", timestamp);
                edit.apply();
            }
        });
        // Only a non-empty stored timestamp is passed to readUrl; otherwise the plain request is
        // sent.
        if (!storedTimestamp.equals("")) {
                    urlLoader.readUrl(query, storedTimestamp);
                } else {
                    urlLoader.readUrl(query);
                }

    }

    /**

     * Downloads the zipped tiles from the server and stores each entry through OfflineDataCleaner

     */
    private static void downloadAndExtractTiles(String tilesDownloadUrl, OnCheckForUpdatesResult onCheckForUpdatesResult) {

        aborted = false;

        Context context = QuadaRix.getAppContext();
        // With no context there is nowhere to store tiles, so this fails with 2007 before any
        // thread starts.
        if (context == null) {
            if (onCheckForUpdatesResult != null)
                onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2007));
            return;
        }

        final OfflineDataCleaner offlineDataCleaner = new OfflineDataCleaner(context);

        // An earlier download still running is interrupted; its extraction loop sees the flag
        // between entries and reports 2006.
        if (updateThread != null && updateThread.isAlive() && !updateThread.isInterrupted()) {
            updateThread.interrupt();
        }

        updateThread = new NamedThread(() -> {
            UrlLoader urlLoader = new UrlLoader();

            try {
                // The suffix has no dot. The file is deleted in the finally block after extraction
                // on the 200 path, and after the request on any other.
                File newTilesZip = File.createTempFile("newtiles", "zip");

                // Read the data to a temporary location.
                urlLoader.readUrl(tilesDownloadUrl, null, newTilesZip, (url1, statusCode) -> {
                    // The timestamp is reported before extraction, so the listener hears of
                    // success even if extraction later fails.
                    if (statusCode == 200) {
                        long startTime = System.currentTimeMillis();

                        if (onCheckForUpdatesResult != null) {
                            // Milliseconds become whole seconds before formatting, e.g. 12,345 ms
                            // becomes 12.
                            String timeStamp = DateUtils.formatDate(startTime / 1000);
                            dbglog.LogW(TAG, "offline tiles have been downloaded");
                            onCheckForUpdatesResult.onPreTilesUpdate(timeStamp, null);
                        }

                        if (dbglog.isDeveloperMode()) {
                            dbglog.Log(TAG, "downloadAndExtractTiles - Downloaded new tile data: " + newTilesZip.length() + " bytes");
                        }


                        //Uncompressing the zip file that contains tiles

                        // Set once an error has been passed on to the listener
                        boolean errorReported = false;

                        try (FileInputStream fileInputStream = new FileInputStream(newTilesZip);
                             ZipInputStream bufZin = new ZipInputStream(fileInputStream)) {
                            // Set before the loop because short-circuiting skips the reassignment
                            // once getNextEntry returns null. The extraction runs on this update
                            // thread, which a later download interrupts.
                            boolean interrupted = Thread.currentThread().isInterrupted();

                            ZipEntry entry;

                            // getNextEntry runs first in the condition, so an interrupt is noticed
                            // only after the next entry header has been read.
                            while ((entry = bufZin.getNextEntry()) != null && !(interrupted = Thread.currentThread().isInterrupted())) {
                                // getSize is -1 when the header gives no size, so such entries are
                                // skipped along with empty ones.
                                if (entry.getSize() > 0) {
                                    // Reads only up to the end of the current entry, leaving the
                                    // stream at the next header.
                                    final byte[] data = readEntry(bufZin);

                                    final String name = entry.getName();
                                    offlineDataCleaner.storeTile(name, data);
                                    // Synchronize timestamp with server.
                                    long time = entry.getTime();
                                    // The zip entry's modification time, in milliseconds, is
                                    // stored against the tile name.
                                    offlineDataCleaner.setTileTime(name, time);
                                }
                            }

                            // Setting errorReported keeps a later delete failure from sending a
                            // second error.
                            if (interrupted && onCheckForUpdatesResult != null) {
                                errorReported = true;
                                onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2006));
                            }
                        } catch (IOException ioe) {
                            if (dbglog.isDeveloperMode()) {
                                dbglog.LogI(TAG, "downloadAndExtractTiles - Offline data extraction IOException: " + ioe + "ms");
                            }
                            if (onCheckForUpdatesResult != null) {
                                errorReported = true;
                                // Any read or parse failure of the zip ends extraction with 2001;
                                // tiles already stored stay stored.
                                onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2001));
                            }
                        } finally {
                            try {
                                // File.delete signals ordinary failure by returning false; only a
                                // SecurityException reaches the catch.
                                newTilesZip.delete();
                            } catch (SecurityException se) {
                                if (dbglog.isDeveloperMode()) {
                                    dbglog.LogI(TAG, "downloadAndExtractTiles - Offline data extraction SecurityException: " + se + "ms");
                                }
                                if (!errorReported && onCheckForUpdatesResult != null) {
                                    onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2002));
                                }
                            }
                        }

                        if (dbglog.isDeveloperMode()) {
                            dbglog.LogI(TAG, "downloadAndExtractTiles - Offline data extraction done. Took: " + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    } else if (onCheckForUpdatesResult != null) {
                        // A 304 counts as no change and answers (null, null); any other status
                        // becomes 2004.
                        if (statusCode == 304) {
                            // Unmodified
                            onCheckForUpdatesResult.onPreTilesUpdate(null,null);
                        } else {
                            onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2004));
                        }
                    }

                });
                newTilesZip.delete();
            } catch (IOException e) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogE(TAG, "downloadAndExtractTiles: " + e.getMessage());
                }
                if (onCheckForUpdatesResult != null) {
                    // Covers failures of createTempFile and of readUrl itself, reported as 2005.
                    onCheckForUpdatesResult.onPreTilesUpdate(null, new MIError(2005));
                }
            }
        });


        updateThread.setPriority(threadPriority);
        updateThread.start();
    }



    /**
     * ZipInputStream.read returns -1 at the end of the current entry, not of the archive, so this
     * yields one entry's bytes; the buffer is 8 KiB but the whole entry is held in memory.
     */
    private static byte[] readEntry(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Empty or malformed input gives null, which the caller reports as 2010.
     */
    static TileConfig parseTilesInfo(String jsonString) {
        if (JSONUtil.isEmpty(jsonString)) {
            return null;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        try {
            // Fields absent from the JSON stay null, so a body without tileUrl parses but the
            // caller still reports 2010.
            return gson.fromJson(jsonString, new TypeToken<TileConfig>() {}.getType());
        } catch (JsonSyntaxException e) {
            return null;
        }

    }





    static void reset() {
    }

    /** Stops a tile update that is running. */
    static void terminate() {
        // Copying the field first makes the check and the interrupt act on the same thread even if
        // a new download replaces it meanwhile.
        final Thread thread = updateThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    static void clearTimestamp() {
        // With the memory value gone, the next lookup falls back to preferences, which are emptied
        // next, so it sends no timestamp.
        lastModified = null;
        Context ctx = QuadaRix.getAppContext();

        if (ctx == null) {
            return;
        }

        SharedPreferences settings = ctx.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE);
        // clear removes every key in this preferences file, not only the tiles timestamp.
        settings.edit().clear().apply();
    }

}
