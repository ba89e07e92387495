/*
 * Tests the static WifiScanner registry with two recording listeners, each added with a context
 * and an interval in milliseconds. Adding the same listener twice keeps one entry. The first
 * results reach every listener once the main looper is idled, and later
 * SCAN_RESULTS_AVAILABLE_ACTION broadcasts reach only listeners still registered. Repeat scans
 * follow the shortest interval among the current listeners, or the one set by updateMinScanRate,
 * and they stop when the last listener leaves. tearDown removes both listeners so the shared
 * registry is empty for the next test.
 */
package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {

  static class Counting implements WifiScanner.Listener {
    /**
     * One list per delivery, so the size counts deliveries.
     */
    final List<List<ScanResult>> batches = new ArrayList<>();

    @Override
    public void onScanResult(List<ScanResult> scanResults) {
      batches.add(scanResults);
    }
  }

  private final Application context = RuntimeEnvironment.getApplication();
  private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

  /**
   * Announces new results as the platform would; the receiver runs once the main looper is idled.
   */
  private void deliverScan() {
    context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    ShadowLooper.idleMainLooper();
  }

  private final Counting first = new Counting();
  private final Counting second = new Counting();

  @After
  public void tearDown() {
    WifiScanner.removeListener(first);
    WifiScanner.removeListener(second);
  }

  @Test
  public void registryHoldsEachListenerOnceAndStopsWithTheLast() {
    ScanResult scan = new ScanResult();
    scan.SSID = "office";
    shadowOf(wifi).setScanResults(Collections.singletonList(scan));
    WifiScanner.addListener(context, first, 1000);
    // Duplicate add; the single delivery counted below shows the listener is held once.
    WifiScanner.addListener(context, first, 1000);
    WifiScanner.addListener(context, second, 1000);
    assertTrue(WifiScanner.listenerIsRegistered(first));

    ShadowLooper.idleMainLooper();
    assertEquals(1, first.batches.size());
    assertEquals("office", first.batches.get(0).get(0).SSID);
    assertEquals(1, second.batches.size());

    WifiScanner.removeListener(first);
    assertFalse(WifiScanner.listenerIsRegistered(first));
    deliverScan();
    assertEquals(1, first.batches.size());
    assertEquals(2, second.batches.size());

    WifiScanner.removeListener(second);
    deliverScan();
    // With no listener left the broadcast reaches nobody, and the count stays at 2.
    assertEquals(2, second.batches.size());
  }

  @Test
  public void scansRepeatAtTheShortestIntervalAskedFor() {
    shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
    WifiScanner.addListener(context, first, 10_000);
    WifiScanner.addListener(context, second, 2_000);
    ShadowLooper.idleMainLooper();
    assertEquals(1, first.batches.size());
    // The 2,000 ms interval, the shorter of the two, brings the second scan.
    ShadowLooper.idleMainLooper(2_000);
    assertEquals(2, first.batches.size());

    // Replaces the 2,000 ms rate with 5,000 ms: nothing new after 4,000 ms, and one more second
    // brings the third batch.
    WifiScanner.updateMinScanRate(5_000);
    ShadowLooper.idleMainLooper(4_000);
    assertEquals(2, first.batches.size());
    ShadowLooper.idleMainLooper(1_000);
    assertEquals(3, first.batches.size());

    WifiScanner.removeListener(first);
    WifiScanner.removeListener(second);
    ShadowLooper.idleMainLooper(10_000);
    // With both listeners gone, 10,000 ms of idle time produce no further scan.
    assertEquals(3, first.batches.size());
  }
}
