package com.quadarix.mapssdk;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * An implementation of {@link ComponentCallbacks2} that forwards configuration changes
 * to {@link QuadaRix}.
 *
 */
class ConfigurationListener implements ComponentCallbacks2 {

    final static String TAG = "ConfigurationListener";

    public ConfigurationListener() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every configuration change is forwarded; the QuadaRix instance must exist by then.
        QuadaRix.getInstance().onConfigurationChanged( newConfig );
    }

    /**
     * Memory callbacks do nothing; no SDK caches are trimmed here.
     */
    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }
}
