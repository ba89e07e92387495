/*
 * Reads and writes SDK settings in one shared-preferences file: the SDK version, the API key
 * validity flag, the state value, the last sync result and time, and the previous gateway URLs.
 * Every write is handed to a single lazily created BackgroundExecutor and applied with apply().
 * loadPreviousGatewayData reads on the calling thread.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class SettingsStore {
	/**
	 * Created on first use by getExecutor and shared by all writes.
	 */
	static BackgroundExecutor executor;

	static void saveSdkVersion(Context context, String versionName, int versionCode) {
		getExecutor().execute(() -> {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0).edit();
			editor.putString("MISDKVersion", versionName);
			editor.putInt("MISDKVersionCode", versionCode);
			editor.apply();
		});
	}

	static void invalidateApiKey(Context context, String apiKey) {
		getExecutor().execute(() -> {
			SharedPreferences settings = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0);
			// String.valueOf gives "null" for a null key, so the preference name is still built.
			String validityKey = "APIKeyValidity_".concat(String.valueOf(apiKey));
			// A missing entry counts as valid, so the first call writes false. Later calls find
			// false and write nothing.
			if ( settings.getBoolean(validityKey, true) ) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(validityKey, false);
				editor.apply();
			}
		});
	}

	static void saveState(Context context, int state) {
		getExecutor().execute(() -> {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0).edit();
			editor.putInt("MIState", state);
			editor.apply();
		});
	}

	static void saveLastSyncUpdateOk(Context context, boolean ok) {
		getExecutor().execute(() -> {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0).edit();
			editor.putBoolean("MILastSyncUpdOK", ok);
			editor.apply();
		});
	}

	static void saveLastSyncUpdateTime(Context context, long time) {
		getExecutor().execute(() -> {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0).edit();
			editor.putLong("MILastSyncUpdTime", time);
			editor.apply();
		});
	}

	static void savePreviousGatewayData(Context context, String key, UrlSource gatewayData) {
		getExecutor().execute(() -> {
			SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences",
					0).edit();
			String dataKey = "MIPrevGatewayData_".concat(String.valueOf(key));
			// Removing first makes sure the old set is fully replaced by the new one.
			editor.remove(dataKey);
			// A string set drops duplicate URLs and does not keep their order.
			editor.putStringSet(dataKey, new HashSet<>(Arrays.asList(gatewayData.urls)));
			editor.apply();
		});
	}

	static UrlSource loadPreviousGatewayData(Context context, String key) {
		Set<String> entries = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", 0)
				.getStringSet("MIPrevGatewayData_".concat(String.valueOf(key)), null);
		if ( null != entries ) {
			return new UrlSource(entries);
		}
		// Returns null when nothing has been saved under this key.
		return null;
	}

	private static BackgroundExecutor getExecutor() {
		if ( null == executor ) {
			executor = new BackgroundExecutor();
		}
		return executor;
	}
}
