package com.quadarix.mapssdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class MPConnectivityUtils {

    private MPConnectivityUtils() {
    }

    /** True when the device has a connected network and the SDK is allowed to download data. */
    public static boolean isOnline() {
        final Context context = QuadaRix.getAppContext();
        if (context == null || !OfflineDataManager.isSyncEnabled()) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
