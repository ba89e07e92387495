/*
 * Loads each named native library through System.loadLibrary at most once per process. Load errors
 * are swallowed, so callers are never told about a failure.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;

final class NativeLibraryLoader {
	private static HashMap<String, Boolean> loadedLibraries;

	static void loadLibrary(String libraryName) {
		if ( null == loadedLibraries ) {
			loadedLibraries = new HashMap<>(1);
		}
		try {
			if ( !loadedLibraries.containsKey(libraryName) ) {
				System.loadLibrary(libraryName);
				// Only successful loads are recorded, so a library that failed to load is tried
				// again on the next call.
				loadedLibraries.put(libraryName, Boolean.TRUE);
			}
		} catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
			// Loading failures are ignored
		}
	}
}
