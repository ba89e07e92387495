/*
 * All state is static and guarded by the class lock. The first added listener brings up the
 * receiver, the Wi-Fi manager and a main-looper handler, and removing the last one tears them all
 * down. Scanning reschedules itself on that handler, and a broadcast receiver fans each batch of
 * results out to a snapshot of the listeners.
 */
package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide Wi-Fi scanning: scans run periodically while at least one listener is registered,
 * and every listener gets each batch of scan results. A listener added twice is held once.
 */
public final class WifiScanner {

  public interface Listener {
    void onScanResult(List<ScanResult> scanResults);
  }

  private static final Set<Listener> listeners = new LinkedHashSet<>();
  private static Context context;
  private static WifiManager wifiManager;
  private static Handler handler;
  /**
   * Long.MAX_VALUE means no interval has been asked for yet, so the first listener's interval
   * always wins.
   */
  private static long minScanIntervalMs = Long.MAX_VALUE;

  private static final Runnable scan = new Runnable() {
    @Override
    public void run() {
      synchronized (WifiScanner.class) {
        // Removal nulls the handler, so a run that was already queued stops here instead of
        // scanning again.
        if (handler == null) {
          return;
        }
        wifiManager.startScan();
        // Each run schedules the next one, which keeps the scans repeating until the callbacks are
        // removed.
        handler.postDelayed(this, minScanIntervalMs);
      }
    }
  };

  private static final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      List<Listener> targets;
      List<ScanResult> results;
      synchronized (WifiScanner.class) {
        if (wifiManager == null) {
          return;
        }
        // Listeners are copied under the lock but called outside it, so a listener can add or
        // remove listeners without deadlocking or changing the loop it is in.
        targets = new ArrayList<>(listeners);
        results = wifiManager.getScanResults();
      }
      for (Listener listener : targets) {
        listener.onScanResult(results);
      }
    }
  };

  private WifiScanner() {
  }

  /**
   * Registers a listener; scans run at the shortest interval asked for so far.
   */
  public static synchronized void addListener(Context context, Listener listener, long minScanIntervalMs) {
    // A duplicate returns before the interval check, so adding the same listener again cannot
    // lower the interval.
    if (!listeners.add(listener)) {
      return;
    }
    // Intervals only go down here. With requests of 5000 ms and then 2000 ms, scans run every 2000
    // ms, and a later 8000 ms changes nothing.
    if (minScanIntervalMs < WifiScanner.minScanIntervalMs) {
      WifiScanner.minScanIntervalMs = minScanIntervalMs;
    }
    // The setup runs only for the first listener, and it keeps the application context so that no
    // Activity is held.
    if (listeners.size() == 1) {
      WifiScanner.context = context.getApplicationContext();
      wifiManager = (WifiManager) WifiScanner.context.getSystemService(Context.WIFI_SERVICE);
      WifiScanner.context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      handler = new Handler(Looper.getMainLooper());
      handler.post(scan);
    }
  }

  public static synchronized void removeListener(Listener listener) {
    // Only removing the last listener tears anything down, and removing an unknown listener does
    // nothing.
    if (!listeners.remove(listener) || !listeners.isEmpty()) {
      return;
    }
    handler.removeCallbacks(scan);
    handler = null;
    context.unregisterReceiver(receiver);
    context = null;
    wifiManager = null;
    minScanIntervalMs = Long.MAX_VALUE;
  }

  /**
   * Sets the interval between scans.
   */
  public static synchronized void updateMinScanRate(long minScanIntervalMs) {
    // Unlike addListener, this can raise the interval. With no listener registered, the value is
    // only stored, and later additions can only lower it.
    WifiScanner.minScanIntervalMs = minScanIntervalMs;
    if (handler != null) {
      // The pending run is replaced, so the new interval takes effect from now instead of after
      // the old delay.
      handler.removeCallbacks(scan);
      handler.postDelayed(scan, minScanIntervalMs);
    }
  }

  public static synchronized boolean listenerIsRegistered(Listener listener) {
    return listeners.contains(listener);
  }
}
