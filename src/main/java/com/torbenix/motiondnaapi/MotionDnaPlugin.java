/*
 * Bridges a Unity game to the MotionDna SDK. Unity calls the static methods, and the listener
 * callbacks answer back through UnitySendMessage to a "MotionDna" object. A single shared SDK
 * instance is created at class load with the singleton as its listener, and every start, pause,
 * rate, position and UDP command goes to it. Each command does nothing while that instance is
 * null. Each incoming update is stored per device ID in a concurrent map and Unity is told the ID,
 * so getDeviceJson can later serialize that snapshot with Gson.
 */
package com.torbenix.motiondnaapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class MotionDnaPlugin implements MotionDnaSDKListener {

  /**
   * Flattened view of one update: accuracy is the enum ordinal (-1 when absent), heading is the
   * global heading and localHeading is the cartesian heading.
   */
  public class NativeDevice {
    public NativeDevice(int globalLocationAccuracy, double heading, double localHeading, String deviceName) {
      this.globalLocationAccuracy = globalLocationAccuracy;
      this.heading = heading;
      this.localHeading = localHeading;
      this.deviceName = deviceName;
    }

    public final int globalLocationAccuracy;
    public final double heading;
    public final double localHeading;
    public final String deviceName;
  }

  private static final GsonBuilder builder = new GsonBuilder();
  private static final Gson gson = builder.create();
  /**
   * Must stay above unityMotionDna, because static fields initialize in textual order and the SDK
   * constructor receives this listener; UnityPlayer.currentActivity must already be set when the
   * class loads.
   */
  private static final MotionDnaPlugin _singleton = new MotionDnaPlugin();
  private static MotionDnaSDK unityMotionDna = new MotionDnaSDK(UnityPlayer.currentActivity.getApplicationContext(), _singleton);
  /**
   * Holds the latest snapshot per device ID; each update replaces the entry, which also drops that
   * entry's cached JSON.
   */
  private final ConcurrentHashMap<String, Device> devices = new ConcurrentHashMap<>();


  public static String getDeviceID() {
    if (unityMotionDna == null)
      return "";
    return unityMotionDna.getDeviceID();
  }

  public static String getDeviceJson(String id) {
    if (unityMotionDna == null)
      return "{}";
    // Returns "{}" both when the SDK is stopped and when no update has arrived for this ID.
    if (_singleton.devices.containsKey(id)) {
      Device holder = _singleton.devices.get(id);
      // Serialized at most once per snapshot and then reused; Gson leaves out the transient json
      // field, so the cache does not end up inside its own output.
      if (holder.json == null)
        holder.json = gson.toJson(holder);
      return holder.json;
    }
    return "{}";
  }

  private static int ordinal(Enum e) {
    // A null enum maps to -1 so a missing value still yields an int; otherwise the declaration
    // index is used, e.g. the third constant gives 2.
    return (e == null) ? -1 : e.ordinal();
  }

  public static void pause () {
    if (unityMotionDna != null)
      unityMotionDna.pause();
  }

  public static void resume () {
    if (unityMotionDna != null)
      unityMotionDna.resume();
  }

  public static void sendUDPPacket(String packet) {
    if (unityMotionDna != null)
      unityMotionDna._sendUDPPacket(packet);
  }

  public static void setBinaryFileLoggingEnabled(boolean enabled) {
    if (unityMotionDna != null) {
      unityMotionDna.setBinaryFileLoggingEnabled(enabled);
    }
  }

  public static void setCallbackUpdateRateInMs(double intervalInMs) {
    if (unityMotionDna != null)
      unityMotionDna.setCallbackUpdateRateInMs(intervalInMs);
  }

  public static void setGlobalHeading(double heading) {
    if (unityMotionDna != null)
      unityMotionDna.setGlobalHeading(heading);
  }

  public static void setGlobalPosition(double latitude, double longitude) {
    if (unityMotionDna != null)
      unityMotionDna.setGlobalPosition(latitude, longitude);
  }

  public static void setGlobalPositionAndHeading(double latitude, double longitude, double heading) {
    if (unityMotionDna != null)
      unityMotionDna.setGlobalPositionAndHeading(latitude, longitude, heading);
  }

  public static void setLocationTorbenix() {
    if (unityMotionDna != null)
      unityMotionDna.setLocationTorbenix();
  }

  public static void setNetworkUpdateRateInMs(double intervalInMs) {
    if (unityMotionDna != null)
      unityMotionDna.setNetworkUpdateRateInMs(intervalInMs);
  }

  public static void setPowerMode(int mode) {
    if (unityMotionDna != null)
      unityMotionDna.setPowerMode(MotionDna.PowerConsumptionMode.values()[mode]);
  }

  public static void setUDPRoom(String room) {
    if (unityMotionDna != null)
      unityMotionDna._setUDPRoom(room);
  }

  public static void start(final String key) {
    if (unityMotionDna == null) {
      // Recreates the SDK after stopMotionDna has cleared it; otherwise the instance built at
      // class load is reused.
      unityMotionDna = new MotionDnaSDK(UnityPlayer.currentActivity.getApplicationContext(), _singleton);
    }
    unityMotionDna.start(key);
  }

  public static void startUDPRoom(String room) {
    if (unityMotionDna != null)
      unityMotionDna._startUDP(room);
  }

  public static void startUDPRoomAtHostAndPort(String room, String host, String port) {
    if (unityMotionDna != null)
      unityMotionDna._startUDP(room, host, port);
  }

  public static void stopMotionDna () {
    if (unityMotionDna != null) {
      unityMotionDna.stop();
    }
    // Cleared even if already null, which turns every other static call into a no-op until start
    // runs again.
    unityMotionDna = null;
  }

  public static void stopUDP() {
    if (unityMotionDna != null)
      unityMotionDna._stopUDP();
  }

  @Override
  public void receiveMotionDna(MotionDna motionDna) {
    // Stores the snapshot before notifying, so the ID sent to Unity can already be looked up with
    // getDeviceJson.
    devices.put(motionDna.getID(), new Device(motionDna));
    UnityPlayer.UnitySendMessage("MotionDna", "ReceivedMotionDna", motionDna.getID());
  }

  public void receiveNetworkData(MotionDna.NetworkCode opcode, Map<String, ? extends Object> data) {
    if (opcode == MotionDna.NetworkCode.RAW_NETWORK_DATA) {
      // Sends "ID:payload", e.g. ID "a1" with payload "hi" becomes "a1:hi"; a missing key is
      // printed as "null".
      UnityPlayer.UnitySendMessage("MotionDna", "ReceivedNetworkData", data.get("ID") + ":" + data.get("payload"));
    }
    else {
      // Capacity messages carry no text, so Unity receives an empty string; opcodes not listed
      // here are dropped.
      String message = "";
      if (opcode == MotionDna.NetworkCode.ROOM_CAPACITY_STATUS) {
        // capacity status is not forwarded
      }
      else if (opcode == MotionDna.NetworkCode.EXCEEDED_ROOM_CONNECTION_CAPACITY) {
        UnityPlayer.UnitySendMessage("MotionDna", "ReceivedNetworkDeviceLimit", message);
      }
      else if (opcode == MotionDna.NetworkCode.EXCEEDED_SERVER_ROOM_CAPACITY) {
        UnityPlayer.UnitySendMessage("MotionDna", "ReceivedNetworkServerLimit", message);
      }
    }
  }

  public void receiveNetworkData(MotionDna motionDna) {
    // Devices reported over the network go into the same map and raise the same Unity message as
    // local updates.
    receiveMotionDna(motionDna);
  }

  @Override
  public void reportStatus(MotionDnaSDK.Status status, String error) {
    // Only authentication failures reach Unity, along with the SDK's error text; other statuses
    // are ignored.
    if (status == MotionDnaSDK.Status.AuthenticationFailure)
      UnityPlayer.UnitySendMessage("MotionDna", "FailedToAuthenticate", error);
  }

  private class Device {
    /**
     * Takes location and attitude from a single update; these public fields are what Gson writes
     * out in getDeviceJson.
     */
    public Device(MotionDna motionDna) {
      MotionDna.Location l = motionDna.getLocation();
      nativeDevice = new NativeDevice(ordinal(l.global.accuracy), l.global.heading, l.cartesian.heading, "DEVICE NAME DEPRECATED");
      cartesian = l.cartesian;
      global = l.global;
      attitude = motionDna.getAttitude();
      quaternion = motionDna.getAttitude().quaternion;

    }

    public transient String json;

    public final NativeDevice nativeDevice;
    public final MotionDna.CartesianLocation cartesian;
    public final MotionDna.GlobalLocation global;
    public final MotionDna.Attitude attitude;
    public final MotionDna.Quaternion quaternion;
  }
}
