/*
 * Tracks which offline data is present: a routing graph, map tiles and offline locations. It also
 * manages the stored offline data timestamp. initOfflineData resets the stored timestamps and
 * reads the API key and the offline-locations flag from the "solution" file. It then probes the
 * bundled assets named after that key. If tiles are not bundled, it falls back to an asynchronous
 * check, so tilesAvailable can change after it returns. The timestamp is cached in cachedTimestamp
 * and lives in shared preferences. When missing, it is rebuilt from a sync-timestamp file.
 * terminate clears the cache and the listener list.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * QuadaRix offline data functions
 *
 */

final class OfflineDataManager {

	static {
		// The static block assigns the final fields before they appear in the source, which Java
		// allows.
		LOG_TAG = "OfflineDataManager";
		OFFLINE_DIR = "mpofflinedata" + File.separator;
		graphAvailable = false;
		tilesAvailable = false;
		offlineLocationsEnabled = false;
		syncEnabled = true;
		initialized = false;
		cachedTimestamp = "";
		apiKey = "";
		pendingListeners = new ArrayList<ReadyListener>();
	};

	static final String LOG_TAG;

	static final String OFFLINE_DIR;
	static boolean graphAvailable;
	static boolean tilesAvailable;

	static boolean offlineLocationsEnabled;
	static boolean syncEnabled;

	static boolean initialized;
	static String cachedTimestamp;
	static String apiKey;
	static List<ReadyListener> pendingListeners;

	/**
	 * Resets both the current and the previous stored timestamps. The next getOfflineDataTimestamp
	 * call then reads them again from the sync-timestamp file.
	 */
	static void initOfflineData(){
		dbglog.LogW(LOG_TAG, "offline helper init(tiles)" );

		// Reset the stored offline data timestamps
		Context context = QuadaRix.getAppContext();
		if ( null != context ) {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", 0).edit();
			editor.putString("MIOfflineDataTimestamp", "");
			editor.apply();
		}

		Context prevContext = QuadaRix.getAppContext();
		if ( null != prevContext ) {
			SharedPreferences.Editor editor = prevContext.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", 0).edit();
			editor.putString("MIOfflineDataTimestampPrev", "");
			editor.apply();
		}

		Context offlineContext = QuadaRix.getAppContext();
		if ( null != offlineContext ) {
			OfflineSolutionInfo solutionInfo = null;
			OfflineDataCleaner storage = new OfflineDataCleaner(offlineContext, "");
			if ( storage.exists("solution", true) ) {
				byte[] solutionData = storage.readFile("solution", true);
				if ( !JSONUtil.isEmpty(solutionData) ) {
					solutionInfo = (OfflineSolutionInfo) new GsonBuilder().create().fromJson(new String(solutionData), new TypeToken<OfflineSolutionInfo>() {}.getType());
					if ( null != solutionInfo ) {
						// If the solution file is absent or empty, apiKey keeps its earlier value,
						// which starts as an empty string.
						apiKey = solutionInfo.apiKey;
					}
				}
			}

			// Bundled offline data assets are named after the API key
			String assetBasePath = OFFLINE_DIR + apiKey;
			AssetManager assetManager = offlineContext.getAssets();

			try {
				// Opening the asset only tests that it exists. The stream is closed at once and
				// nothing is read.
				InputStream instream = assetManager.open(assetBasePath + "_graph");
				graphAvailable = true;
				instream.close();
			} catch (IOException e) {
				graphAvailable = false;
			}

			try {
				InputStream instream = assetManager.open(assetBasePath + "_tiles");
				tilesAvailable = true;
				instream.close();
			} catch (IOException e) {
				// No bundled tiles, check whether offline tiles are available elsewhere
				// A url means tiles; no url and no error (204, 304) means none.
				FloorTileOfflineManager.checkOfflineTilesAvailability((FloorTileOfflineManager.OnCheckForOfflineTilesAvailabilityResult) (result, error) -> {
					if ( null == error && null != result ) {
						tilesAvailable = true;
						// Once the remote tiles are loaded, listeners are notified through
						// StateNotifier. This happens whatever the load result or error.
						FloorTileOfflineManager.updateTiles(result, (loadResult, loadError) -> StateNotifier.notifyState(3));
						return;
					}
					// Also reached when the check gives neither a result nor an error.
					tilesAvailable = false;
				});
			}

			if ( null != solutionInfo ) {
				// Left unchanged when no solution file could be parsed.
				offlineLocationsEnabled = solutionInfo.offlineLocationsEnabled;
			}
		}
	}

	static void terminate() {
		FloorTileOfflineManager.terminate();
		cachedTimestamp = "";
		if ( null != pendingListeners ) {
			pendingListeners.clear();
			// The list is set to null, not emptied, so any later use must check for null.
			pendingListeners = null;
		}
	}

	static boolean isOfflineDataAvailable() {
		// True if any one of the three kinds of offline data is present.
		return graphAvailable || tilesAvailable || offlineLocationsEnabled;
	}

	static boolean isGraphAvailable() {
		return graphAvailable;
	}

	static boolean isTilesAvailable() {
		return tilesAvailable;
	}

	static void setTilesAvailable(boolean available) {
		tilesAvailable = available;
	}

	static boolean isOfflineLocationsEnabled() {
		return offlineLocationsEnabled;
	}

	static void setSyncEnabled(boolean enabled) {
		syncEnabled = enabled;
	}

	static boolean isSyncEnabled() {
		return syncEnabled;
	}

	static String getOfflineDataTimestamp() {
		// An empty cache triggers a new read on every call until a non-empty value is found.
		if ( TextUtils.isEmpty(cachedTimestamp) ) {
			cachedTimestamp = readOfflineDataTimestamp();
		}
		return cachedTimestamp;
	}

	private static void storeOfflineDataTimestamp(String timestamp) {
		Context context = QuadaRix.getAppContext();
		// Null or empty timestamps are ignored, so a stored value is never cleared here.
		if ( null != context && !TextUtils.isEmpty(timestamp) ) {
			SharedPreferences settings = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			String currentTimestamp = settings.getString("MIOfflineDataTimestamp", "");
			// Keep the current timestamp as the previous one
			if ( !TextUtils.isEmpty(currentTimestamp) ) {
				// Each new value pushes the current one into the "Prev" key. Only one earlier
				// value is kept.
				editor.putString("MIOfflineDataTimestampPrev", currentTimestamp);
			}
			editor.putString("MIOfflineDataTimestamp", timestamp);
			editor.apply();
		}
	}

	private static String readOfflineDataTimestamp() {
		Context context = QuadaRix.getAppContext();
		if ( null == context ) {
			return "";
		}
		String timestamp = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", 0)
				.getString("MIOfflineDataTimestamp", "");
		if ( TextUtils.isEmpty(timestamp) ) {
			// Fallback when preferences hold nothing: parse the sync file and persist the result
			// so later reads find it there.
			byte[] syncData = readSyncTimestampData();
			if ( null != syncData ) {
				timestamp = parseSyncTimestamp(new String(syncData));
				// parseSyncTimestamp may return null here; storeOfflineDataTimestamp then writes
				// nothing, and the method returns null.
				storeOfflineDataTimestamp(timestamp);
			}
		}
		return timestamp;
	}

	private static byte[] readSyncTimestampData() {
		Context context = QuadaRix.getAppContext();
		if ( null == context ) {
			return null;
		}
		// This file name uses QuadaRix.getAPIKey(), not the apiKey field read from the solution
		// file.
		String fileName = QuadaRix.getAPIKey() + "_sync_timestamp";
		OfflineDataCleaner storage = new OfflineDataCleaner(context);
		if ( storage.exists(fileName, true) ) {
			return storage.readFile(fileName, true);
		}
		return null;
	}

	private static String parseSyncTimestamp(String json) {
		if ( JSONUtil.isEmpty(json) ) {
			return null;
		}
		// Parses a JSON object with a timestamp field and formats that value with
		// DateUtils.formatDate.
		return DateUtils.formatDate(((SyncTimestamp) new GsonBuilder().create().fromJson(json, new TypeToken<SyncTimestamp>() {}.getType())).timestamp);
	}

	/**
	 * The listener is called once on either path. When tiles are present, the call comes only
	 * after the update check finishes, and its result and error are ignored. A null listener is
	 * allowed.
	 */
	static void checkForUpdates(ReadyListener listener) {
		if ( tilesAvailable ) {
			// Refreshes the cached value from storage before the update check starts.
			cachedTimestamp = readOfflineDataTimestamp();
			FloorTileOfflineManager.checkForUpdates((FloorTileOfflineManager.OnCheckForUpdatesResult) (result, error) -> {
				if ( null != listener ) {
					listener.onResult();
				}
			});
			return;
		}
		if ( null != listener ) {
			listener.onResult();
		}
	}

	static String getApiKey() {
		return apiKey;
	}

	/**
	 * Gson maps the JSON keys "api_key" and "offlineLocationsEnabled" onto these fields.
	 */
	final class OfflineSolutionInfo {
		@SerializedName("api_key")
		String apiKey;
		@SerializedName("offlineLocationsEnabled")
		boolean offlineLocationsEnabled;
	}

}
