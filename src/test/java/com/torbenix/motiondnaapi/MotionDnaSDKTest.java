/*
 * Tests MotionDnaSDK under Robolectric with a Listener that keeps every callback. Each test builds
 * a fresh SDK in setUp, and tearDown stops it and removes it from the static WifiScanner registry.
 * Engine output is simulated by calling the receive and report methods of sdk.jni directly. Data
 * the SDK sends to the engine is captured by putting a RecordingJni into sdk.jni after start.
 * Platform inputs come from Robolectric shadows: Wi-Fi scan results, location providers, telephony
 * cells and the Bluetooth LE scanner.
 */
package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaSDKTest {

  /** The listener an app hands to the SDK, keeping what it receives. */
  public static class Listener implements MotionDnaSDKListener {
    /**
     * Decoded samples in arrival order.
     */
    final List<MotionDna> motionDnas = new ArrayList<>();
    /**
     * Status name and message joined by a colon, so a refused start appears as
     * AuthenticationFailure: followed by the message.
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * One array per network callback: code and payload for opcode messages, or the MotionDna alone
     * for another device's sample, so element 0 tells the two kinds apart.
     */
    final List<Object[]> network = new ArrayList<>();

    @Override
    public void receiveMotionDna(MotionDna motionDna) {
      motionDnas.add(motionDna);
    }

    @Override
    public void reportStatus(MotionDnaSDK.Status status, String message) {
      statuses.add(status + ":" + message);
    }

    public void receiveNetworkData(MotionDna.NetworkCode code, Map<String, ? extends Object> payload) {
      network.add(new Object[] {code, payload});
    }

    /**
     * Stored alone, so element 0 of the entry is the MotionDna itself.
     */
    public void receiveNetworkData(MotionDna motionDna) {
      network.add(new Object[] {motionDna});
    }
  }

  /** The engine bridge with the feeds to the engine recorded instead of sent. */
  static class RecordingJni extends MotionDnaJNI {
    /**
     * Each feed as a tag (wifi, header or truth) followed by the text passed, in call order; tests
     * strip the tag before parsing.
     */
    final List<String> calls = new ArrayList<>();

    RecordingJni(MotionDnaSDK sdk, Context context) {
      super(sdk, context);
    }

    @Override
    public void sendWifiScanResults(String message) {
      calls.add("wifi " + message);
    }

    @Override
    protected void writeHeaderAttributes(String header) {
      calls.add("header " + header);
    }

    @Override
    public void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int id, String label, String category,
        double latitude, double longitude, double altitude, double heading) {
      // Records all four coordinates in parameter order, so tests see which slot each SDK argument
      // lands in.
      calls.add("truth " + latitude + "," + longitude + "," + altitude + "," + heading);
    }
  }

  private Application context;
  private Listener listener;
  private MotionDnaSDK sdk;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    listener = new Listener();
    // A new SDK per test, bound to the Robolectric application.
    sdk = new MotionDnaSDK(context, listener);
  }

  @After
  public void tearDown() {
    // Tests that already stopped are stopped again here, so a repeated stop must be harmless.
    sdk.stop();
    // WifiScanner's registry is static and outlives the test, so the SDK is removed from it
    // explicitly.
    WifiScanner.removeListener(sdk);
  }

  /**
   * Builds one engine result under value0 with x 1.5, y 2.5, z 3.0, latitude 52.1, longitude 4.3,
   * heading 90 and localHeading 45. The extra text goes right after id, so it must be empty or
   * begin with a comma.
   */
  private static String result(String id, String extra) {
    return "{\"value0\":{\"xyz\":{\"x\":1.5,\"y\":2.5,\"z\":3.0},\"location\":{\"latitude\":52.1,\"longitude\":4.3},"
        + "\"quaternion\":{\"w\":1,\"x\":0,\"y\":0,\"z\":0},\"heading\":90,\"localHeading\":45,\"id\":\"" + id + "\"" + extra + "}}";
  }

  @Test
  public void startIsRefusedByTheLicenceCheck() {
    sdk.start("any-key");
    assertEquals(1, listener.statuses.size());
    // A refused start reports exactly one AuthenticationFailure status and nothing else.
    assertTrue(listener.statuses.get(0).startsWith("AuthenticationFailure:"));

    sdk.stop();
    HashMap<String, Object> configuration = new HashMap<>();
    configuration.put("gps", false);
    // The overload taking a configuration map is refused the same way and adds one more status.
    sdk.start("any-key", configuration);
    assertEquals(2, listener.statuses.size());
    assertTrue(listener.statuses.get(1).startsWith("AuthenticationFailure:"));
  }

  @Test
  public void startRunsOncePerStopAndStopReleasesTheFeeds() {
    // Scanning is enabled before start, and after start the SDK is found registered with
    // WifiScanner.
    sdk.setWifiScanEnabled(true);
    sdk.start("key");
    // A second start without a stop is ignored, so the status count stays at 1.
    sdk.start("key");
    assertEquals(1, listener.statuses.size());
    assertTrue(WifiScanner.listenerIsRegistered(sdk));
    sdk.pause();
    sdk.resume();
    // pause, resume and reset add no statuses, as the count of 2 after the later restart shows.
    sdk.reset();

    sdk.stop();
    assertFalse(WifiScanner.listenerIsRegistered(sdk));
    // stop sets needsRunMotionDna back to true, which lets the next start run and report again.
    assertTrue(sdk.needsRunMotionDna);
    sdk.start("key");
    assertEquals(2, listener.statuses.size());
  }

  @Test
  public void wifiScansReachTheEngineAsJson() throws Exception {
    sdk.start("key");
    RecordingJni jni = new RecordingJni(sdk, context);
    // Swapped in after start, so only feeds sent from now on are captured.
    sdk.jni = jni;
    ScanResult scan = new ScanResult();
    scan.SSID = "office";
    scan.BSSID = "00:11:22:33:44:55";
    scan.level = -60;
    scan.frequency = 2412;
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setScanResults(Collections.singletonList(scan));
    sdk.setWifiScanEnabled(true);
    // Enabling scans registers with WifiScanner, whose first results are delivered on the main
    // looper. Idling it passes the single scan to the bridge as one JSON array.
    ShadowLooper.idleMainLooper();

    assertEquals(1, jni.calls.size());
    // Strips the wifi tag and parses the array; SSID, level and frequency keep the platform's
    // field names.
    JSONObject sent = new JSONArray(jni.calls.get(0).substring("wifi ".length())).getJSONObject(0);
    assertEquals("office", sent.getString("SSID"));
    assertEquals(-60, sent.getInt("level"));
    assertEquals(2412, sent.getInt("frequency"));
  }

  @Test
  public void groundTruthLocationIsSentLatitudeFirst() {
    sdk.start("key");
    RecordingJni jni = new RecordingJni(sdk, context);
    sdk.jni = jni;
    // The location form passes 52.1 and 4.3 as latitude and longitude with altitude and heading
    // 0.0, recorded as truth 52.1,4.3,0.0,0.0.
    sdk.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(7, "desk", "office", 52.1, 4.3);
    // The cartesian form leaves latitude and longitude at 0.0 and passes 3.0 and 4.0 in the third
    // and fourth slots.
    sdk.setGroundTruthPointWithIdentifierLabelCategoryAndCartesian(8, "desk", "office", 3.0, 4.0);
    assertEquals("truth 52.1,4.3,0.0,0.0", jni.calls.get(0));
    assertEquals("truth 0.0,0.0,3.0,4.0", jni.calls.get(1));
  }

  @Test
  public void engineResultsAreDecodedForTheListener() {
    sdk.start("key");
    // Adds absoluteAltitude, acquisitionTime, source 5 and an attitude block to the base result.
    sdk.jni.receiveResultData(result("me", ",\"absoluteAltitude\":12.5,\"acquisitionTime\":99.5,\"source\":5,"
        + "\"attitude\":{\"roll\":1,\"pitch\":2,\"heading\":3}"));
    MotionDna dna = listener.motionDnas.get(0);
    assertEquals("me", dna.getID());
    assertEquals(1.5, dna.getLocation().cartesian.x, 0);
    // The cartesian heading comes from localHeading 45, and the global heading from heading 90.
    assertEquals(45, dna.getLocation().cartesian.heading, 0);
    assertEquals(52.1, dna.getLocation().global.latitude, 0);
    assertEquals(4.3, dna.getLocation().global.longitude, 0);
    // absoluteAltitude 12.5 takes precedence over z 3.0 for the global altitude.
    assertEquals(12.5, dna.getLocation().global.altitude, 0);
    assertEquals(90, dna.getLocation().global.heading, 0);
    // Source 5 decodes as HIGH accuracy.
    assertEquals(MotionDna.GlobalLocationAccuracy.HIGH, dna.getLocation().global.accuracy);
    // The timestamp is taken from acquisitionTime.
    assertEquals(99.5, dna.getTimestamp(), 0);
    // Yaw is read from the attitude's heading field, 3.
    assertEquals(3, dna.getAttitude().euler.yaw, 0);
  }

  @Test
  public void resultDecodingRules() throws Exception {
    sdk.start("key");
    // A missing required key stops the decode; what came before is still delivered.
    sdk.jni.receiveResultData("{\"value0\":{\"xyz\":{\"x\":1,\"y\":2,\"z\":3}}}");
    assertEquals(1, listener.motionDnas.size());
    assertEquals(1, listener.motionDnas.get(0).getLocation().cartesian.x, 0);
    // Decoding stopped before location, so latitude keeps its default 0.
    assertEquals(0, listener.motionDnas.get(0).getLocation().global.latitude, 0);
    // Text that is no result is dropped.
    sdk.jni.receiveResultData("not json");
    assertEquals(1, listener.motionDnas.size());
    // Sources 3 and 4 are low accuracy; the altitude is z without absoluteAltitude.
    sdk.jni.receiveResultData(result("a", ",\"source\":3"));
    assertEquals(MotionDna.GlobalLocationAccuracy.LOW, listener.motionDnas.get(1).getLocation().global.accuracy);
    assertEquals(3.0, listener.motionDnas.get(1).getLocation().global.altitude, 0);
    // Classifier statistics.
    sdk.jni.receiveResultData(result("b", ",\"classifierStatsMap\":[{\"key\":\"motion\",\"value\":{\"lastPrediction_\":\"walking\","
        + "\"lastPredictionConfidence_\":0.8,\"predictionStatsMap\":[{\"key\":\"walking\",\"value\":["
        + "{\"key\":\"duration\",\"value\":10},{\"key\":\"distance\",\"value\":12},{\"key\":\"percentage\",\"value\":75}]}]}}]"));
    // Classifiers are keyed by their key field. The prediction comes from lastPrediction_ and
    // lastPredictionConfidence_, and each predictionStatsMap entry becomes a statistics record
    // with duration, distance and percentage.
    MotionDna.Classifier motion = listener.motionDnas.get(2).getClassifiers().get("motion");
    assertEquals("walking", motion.prediction.label);
    assertEquals(0.8, motion.prediction.confidence, 0);
    assertEquals(12, motion.statistics.get("walking").distance, 0);
    assertEquals(75, motion.statistics.get("walking").percentage, 0);
    // A sample with classifiers serializes whole.
    try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
      // writeObject throws NotSerializableException if any object reachable from the sample is not
      // Serializable, so the test passes only if none is.
      out.writeObject(listener.motionDnas.get(2));
    }
  }

  @Test
  public void stopRemovesLocationUpdatesStillWaitingOnTheHandlerThread() throws Exception {
    // Grants the SDK's required permissions and enables GPS so setGPS can register for location
    // updates.
    shadowOf(context).grantPermissions(MotionDnaSDK.getRequiredPermissions());
    LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    sdk.start("key");
    sdk.jni.setGPS(true);
    // The handler is private; reading it lets the test park a task on the handler's thread.
    Field field = MotionDnaSDK.class.getDeclaredField("motionDnaSDKGeneralHandler");
    field.setAccessible(true);
    Handler handler = (Handler) field.get(sdk);
    CountDownLatch release = new CountDownLatch(1);
    // Keeps the handler thread busy while stop runs, so location work still queued behind this
    // task runs only after stop.
    handler.post(() -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    sdk.stop();
    release.countDown();
    // Gives the handler thread up to five seconds to drain and end. join returns at the timeout
    // even if the thread is still alive.
    handler.getLooper().getThread().join(5000);
    // No location listener may remain registered once the queued work has run.
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void eachCellInfoPollSendsEveryCellOnce() throws Exception {
    shadowOf(context).grantPermissions(MotionDnaSDK.getRequiredPermissions());
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The telephony shadow offers three LTE cells.
    shadowOf(telephony).setAllCellInfo(Arrays.asList(
        CellInfoLteBuilder.newBuilder().build(), CellInfoLteBuilder.newBuilder().build(), CellInfoLteBuilder.newBuilder().build()));
    sdk.start("key");
    CountDownLatch polled = new CountDownLatch(1);
    List<String> sent = new ArrayList<>();
    // Records each cellInfo message and opens the latch on the first one.
    sdk.jni = new RecordingJni(sdk, context) {
      @Override
      public void recordCellInfo(String cellInfo) {
        sent.add(cellInfo);
        polled.countDown();
      }
    };
    sdk.setCellInfoEnabled(true);
    // Polling runs off the test thread, so the test waits up to five seconds for the first
    // message.
    assertTrue(polled.await(5, TimeUnit.SECONDS));
    sdk.setCellInfoEnabled(false);
    // Only the first message is checked, and it must hold all three cells in a single JSON array.
    assertEquals(3, new JSONArray(sent.get(0)).length());
  }

  @Test
  public void stopEndsTheBluetoothScanTimer() throws Exception {
    shadowOf(context).grantPermissions(android.Manifest.permission.BLUETOOTH);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    sdk.start("key");
    // A rate of 1 starts LE scanning, seen as one registered scan callback.
    sdk.setBluetoothInfoCheckRate(1);
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
    sdk.stop();
    // The scan is not stopped before stop returns, so the test sleeps 200 ms before checking.
    Thread.sleep(200);
    assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    // Scanning resumes with the next start.
    sdk.start("key");
    // The rate set earlier survives stop: start alone brings back exactly one callback.
    assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
  }

  @Test
  public void networkDataOpcodes() {
    sdk.start("key");
    // Opcode 1 is raw data. The payload map gets ID from id and payload from the base64 rawData,
    // checked below as hello.
    sdk.jni.receiveNetworkData("{\"value0\":{\"opcode\":1,\"id\":\"peer\",\"rawData\":\"aGVsbG8=\"}}", "");
    // Opcode 2 builds its room map from the second argument, one entry per key/value pair, so
    // lobby maps to 3.
    sdk.jni.receiveNetworkData("{\"value0\":{\"opcode\":2}}", "{\"value0\":[{\"key\":\"lobby\",\"value\":3}]}");
    sdk.jni.receiveNetworkData("{\"value0\":{\"opcode\":3}}", "");
    sdk.jni.receiveNetworkData("{\"value0\":{\"opcode\":4}}", "");
    // Opcode 0 is a full result from another device and goes to the MotionDna overload.
    sdk.jni.receiveNetworkData(result("peer", ",\"opcode\":0"), "");
    // Unknown opcode 9 is dropped, so six messages yield five callbacks.
    sdk.jni.receiveNetworkData("{\"value0\":{\"opcode\":9}}", "");

    assertEquals(5, listener.network.size());
    assertEquals(MotionDna.NetworkCode.RAW_NETWORK_DATA, listener.network.get(0)[0]);
    Map<?, ?> raw = (Map<?, ?>) listener.network.get(0)[1];
    assertEquals("peer", raw.get("ID"));
    assertEquals("hello", raw.get("payload"));
    assertEquals(MotionDna.NetworkCode.ROOM_CAPACITY_STATUS, listener.network.get(1)[0]);
    assertEquals(3, ((Map<?, ?>) listener.network.get(1)[1]).get("lobby"));
    assertEquals(MotionDna.NetworkCode.EXCEEDED_ROOM_CONNECTION_CAPACITY, listener.network.get(2)[0]);
    assertEquals(MotionDna.NetworkCode.EXCEEDED_SERVER_ROOM_CAPACITY, listener.network.get(3)[0]);
    assertEquals("peer", ((MotionDna) listener.network.get(4)[0]).getID());
  }

  @Test
  public void statusCodesMapToStatusByOrdinal() {
    sdk.start("key");
    // Engine codes are ordinals of MotionDnaSDK.Status: 4 gives ExpiredSDK and 6 gives
    // AuthenticationSuccess.
    sdk.jni.reportStatus(4, "expired");
    sdk.jni.reportStatus(6, "ok");
    // Index 0 holds the AuthenticationFailure from start, so these two land at 1 and 2.
    assertEquals("ExpiredSDK:expired", listener.statuses.get(1));
    assertEquals("AuthenticationSuccess:ok", listener.statuses.get(2));
  }

  @Test
  public void headerAttributesAreWrittenAsJson() throws Exception {
    sdk.start("key");
    RecordingJni jni = new RecordingJni(sdk, context);
    sdk.jni = jni;
    MotionDnaHeaderAttributes attributes = new MotionDnaHeaderAttributes();
    attributes.gender = MotionDnaHeaderAttributes.MotionDnaGenderAttribute.Female;
    attributes.age = 30;
    attributes.note = "hallway";
    sdk.configureHeaderAttributes(attributes);
    JSONObject header = new JSONObject(jni.calls.get(0).substring("header ".length()));
    // The Female gender is written as the number 1.
    assertEquals(1, header.getInt("gender"));
    assertEquals(30, header.getInt("age"));
    assertEquals("hallway", header.getString("note"));
  }

  @Test
  public void staticAndDeviceInfo() {
    assertNotNull(MotionDnaSDK.SDKVersion());
    assertNotNull(MotionDnaSDK.SDKBuild());
    assertNotNull(MotionDnaSDK.checkSDKVersion());
    assertEquals(4, MotionDnaSDK.getRequiredPermissions().length);
    // None of the four permissions is granted by default under Robolectric, so the check is false
    // until they are granted.
    assertFalse(MotionDnaSDK.checkMotionDnaPermissions(context));
    shadowOf(context).grantPermissions(MotionDnaSDK.getRequiredPermissions());
    assertTrue(MotionDnaSDK.checkMotionDnaPermissions(context));

    sdk.start("key");
    assertEquals(Utilities.getDeviceID(context), sdk.getDeviceID());
    // The model is the manufacturer run through Utilities.capitalize, a space, then Build.MODEL.
    assertEquals(Utilities.capitalize(Build.MANUFACTURER) + " " + Build.MODEL, sdk.getDeviceModel());
  }

  @Test
  public void foregroundServiceStartsWithItsNotificationAndStops() {
    // No icon is passed, so the intent carries android.R.drawable.ic_dialog_info as ICON.
    sdk.startForegroundService("Walking", "Tracking steps");
    Intent started = shadowOf(context).getNextStartedService();
    assertEquals(MotionDnaForegroundService.class.getName(), started.getComponent().getClassName());
    assertEquals("Walking", started.getStringExtra("TITLE"));
    assertEquals("Tracking steps", started.getStringExtra("SUBTITLE"));
    assertEquals(android.R.drawable.ic_dialog_info, started.getIntExtra("ICON", 0));

    sdk.setForegroundServiceEnabled(false);
    assertEquals(MotionDnaForegroundService.class.getName(),
        shadowOf(context).getNextStoppedService().getComponent().getClassName());
    // Disabling stops the same service and starts nothing new.
    assertNull(shadowOf(context).getNextStartedService());
  }
}
