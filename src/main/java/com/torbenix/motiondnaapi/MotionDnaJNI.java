/*
 * Connects Java code to a native motion library: it loads the library, declares the native entry
 * points, and supplies Java helpers that report device data such as battery, network type, memory,
 * CPU load, SSID, app name and local time. Result and network data arrive as JSON strings. They
 * are decoded into MotionDna objects or plain maps and then forwarded to the MotionDnaSDK given to
 * the constructor. The constructor registers that SDK as a battery receiver. On API 25 and above
 * it also resolves the process ID and builds the shell command that getCpuUsage later runs.
 */
package com.torbenix.motiondnaapi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The superclass constructor receives both arguments but does nothing with them, so all state
 * lives in the fields below.
 */
public class MotionDnaJNI extends MotionDnaJNI_ext{

    static{
        // Runs once at class initialization, before any native method can be called; if the
        // library cannot be found, loading this class throws UnsatisfiedLinkError.
        System.loadLibrary("motionDNAApi");
    }

    public MotionDnaSDK motionDnaApplication;
    public Context applicationContext;
    public String deviceID_;
    /**
     * Created once in the constructor; decodeMotionDnaJSON builds fresh MotionDna instances
     * instead of reusing this one.
     */
    MotionDna motionDna_;
    private BroadcastReceiver mReceiver;
    /**
     * Set only by configureCPUCommand, so it is null below API 25, where getCpuUsage never reads
     * it.
     */
    private String[] mCPUCommand;
    /**
     * Stays 0 if the pidof lookup fails, and the CPU command is then built with 0 as the PID.
     */
    int processID;
    /**
     * Snapshot of the sticky battery intent, replaced on every isPluggedIn call.
     */
    Intent batteryStatus;


    /**
     * The order matters: the fields must be assigned before configureCPUCommand runs, because it
     * reads applicationContext.
     */
    protected MotionDnaJNI(final MotionDnaSDK motionDnaApplication, Context applicationContext) {
        super(motionDnaApplication, applicationContext);
        this.motionDnaApplication = motionDnaApplication;
        this.applicationContext = applicationContext;

        motionDna_ = new MotionDna();

        // Set the default accuracy of global location services.
        motionDna_.location_.global.accuracy = MotionDna.GlobalLocationAccuracy.LOW;

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery intent without subscribing.
        // isPluggedIn refreshes it on each call.
        batteryStatus = applicationContext.registerReceiver(null, iFilter);
        // Register the broadcast receiver in order to get battery updates.
        applicationContext.registerReceiver(motionDnaApplication, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The same API 25 threshold selects the top-based branch in getCpuUsage; older versions
        // sample /proc/stat instead.
        if (Build.VERSION.SDK_INT >= 25) {
            configureCPUCommand();
        }
    }

    // Populates process command to run per API version
    private void configureCPUCommand() {
        String pid = "pidof " + applicationContext.getPackageName();
        // pid is a command to fetch the processId of application
        Process process;
        try {
            //Executing pid command to fetch processId
            process = Runtime.getRuntime().exec(pid);
            // Only the first output line is read, so only the first PID printed is used.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            //Read the value of processId from command
            processID = Integer.parseInt(reader.readLine());
            reader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(MotionDnaJNI.class.getSimpleName(), "Could not retrieve Process ID");
        }
        // Once we have the processId, use it to fetch the cpu Usage of specific application
        mCPUCommand = new String[]{"sh","-c", "top -o PID,ARGS,%CPU -n 1 -p "+ processID + " | grep '"+applicationContext.getPackageName()+"'"};
    }

    /**
     * Empty hook; any debug vector passed here is discarded.
     */
    protected void receiveDebugVector(double x, double y, double z, double magnitude, int type) {
    }

    // JNI native calls.
    protected static native String activeLogFilePath();
    protected static native String activeLogFilename();

    public native void start(String key,String deviceID);
    protected static native String SDKVersion();
    protected static native String SDKBuild();
    protected static native String checkSDKVersion();
    protected native String getCoreDeviceID();
    public native void startWithConfiguration(String key,String deviceID,HashMap<String,Object> configuration);
    public native void configure(HashMap<String,Object> configuration);
    public native void stop();
    public native void resume();
    public native void pause();
    public native String getDeviceModel();
    public native void reset();
    public native double getLastTimestamp();
    public native void setNetworkUpdateRateInMs(double rateInMs);
    public native void setUpdateRateInMs(double rateInMs);
    public native void setGroundTruthPointWithIdentifier(int identifier);
    public native void setGroundTruthPointWithIdentifierLabelAndCategory(int identifier,String label,String category);
    public native void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int identifier,String label,String category,double latitude,double longitude,double x,double y);
    public native boolean setGlobalPositionAndHeading(double latitude,double longitude,double heading,boolean isIndoor);
    public native void recordObservation(int observationType,double observationResult);
    public native void recordBluetoothInfo(long clock, String address, int rssi);
    public native void recordCellInfo(String cellInfo);
    public native void recordGpsStatus(ArrayList<GpsSatellite> satellites);
    public native void recordNMEAMessage(long clock, String message);
    public native void sendGnssResults(String message);
    public native void sendGnssChangedStatus(String status);
    public native void sendWifiScanResults(String message);
    public native void log(String msg);
    public native void inputMotion(double time, double accel_x, double accel_y, double accel_z, double gyro_x,
                              double gyro_y, double gyro_z, double mag_x, double mag_y, double mag_z);
    public native void inputGlobalCoordinates(double time, double latitude, double longitude, double horizontalAccuracy);

    protected native void updateMag(double heading, double accuracy, double x, double y, double z);

    /**
     * status is an ordinal into MotionDnaSDK.Status, so native codes and the enum order must stay
     * aligned. A value outside the enum range throws ArrayIndexOutOfBoundsException.
     */
    protected void reportStatus(int status, String message) {
        // For example, status 0 maps to the first constant declared in MotionDnaSDK.Status.
        motionDnaApplication.reportStatus(MotionDnaSDK.Status.values()[status], message);
    }

    protected native void setGlobalHeading(double heading);
    protected native void setCartesianHeading(double heading);
    protected native void setCartesianPosition(double x, double y);
    protected native void setLocationInitializationType(int locationType);
    public native int getVerticalMotion();
    public native boolean isMapAvailable();
    protected native void setMotionOverrideString(String data);
    protected native void startUDPHostAndPort(String host, String port);
    protected native void startUDP();
    protected native void stopUDP();
    protected native void startUDPRoomAtHostAndPort(String room, String host, String port);
    protected native void startUDPRoom(String room);
    protected native void setUDPRoom(String room);
    protected native void sendUDPPacket(String packet);
    protected native void sendUDPQueryRooms(final String[] rooms);
    protected native void setCorrectionBackpropagationEnabled(boolean enabled);
    protected native void setBackpropagationEnabled(boolean enabled);
    protected native void setBackpropagationBufferSize(int bufferSize);
    public native void logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(
            double latitude, double longitude, double magnetometerHeading, double headingAccuracy,
            double horizontalAccuracyInMeters, double verticalAccuracyInMeters, double altitude,
            double speed, double bearing, double unixTimeStampInMillis,
            boolean isNetworkProvider, final char modeIndicator);
    protected native void setBinaryFileLoggingEnabled(boolean enabled);

    /**
     * Reads the current sticky battery intent. Both CHARGING and FULL count as plugged in, and a
     * missing extra (-1) counts as not plugged in.
     */
    protected boolean isPluggedIn() {
        // Passing a null receiver fetches the latest sticky intent without registering anything,
        // so each call sees the current battery status.
        batteryStatus = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Serializes the attributes into one JSON object and hands the string to the native writer.
     * gender and quality are stored as enum ordinals, so reordering those enums changes the
     * written numbers. Any exception, including a null attributes argument, is printed, and
     * writeHeaderAttributes is then never called.
     */
    public void configureHeaderAttributes(MotionDnaHeaderAttributes attributes) {
        try {
            JSONObject header = new JSONObject();
            header.put("gender", attributes.gender.ordinal());
            header.put("age", attributes.age);
            header.put("quality", attributes.quality.ordinal());
            header.put("distance", attributes.distance);
            header.put("height", attributes.height);
            header.put("weight", attributes.weight);
            header.put("note", attributes.note);
            String headerString = header.toString();
            // The full header, including the free-text note, is logged at verbose level before it
            // is written.
            Log.v("JNI", "JSON: "+headerString);
            writeHeaderAttributes(headerString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    protected native void writeHeaderAttributes(String headerAttributes);
    /**
     * Delegates to the SDK; the verbose log line fires on every call.
     */
    protected String getFilesDir() {
        Log.v(MotionDnaJNI.class.getSimpleName(), "getting Directory");
        return motionDnaApplication.getFilesDir();
    }
    /**
     * Empty hooks: alerts and the ready notification are accepted here but produce no visible
     * effect.
     */
    protected void nativeDisplayAlert(final String title) {
    }
    protected void nativeDisplayAlertToEnd(final String title) {
    }
    protected void applicationIsReady() {
    }
    /**
     * The null check only prints a message; the result comes from Build alone, as the capitalized
     * manufacturer, a space, then the model.
     */
    protected String nativeGetDeviceModel() {
        if (motionDnaApplication == null) {
            System.out.println("Motiondna is null");
        }
        return Utilities.capitalize(Build.MANUFACTURER) + " " +   Build.MODEL;
    }
    /**
     * Any connected network that is neither WIFI nor MOBILE returns 0, the same value as having no
     * connection.
     */
    protected int getConnectivityType() {
        int networkType = 0;
        //0 = None
        //1 = WIFI
        //2 = Mobile - data
        final ConnectivityManager conMgr = (ConnectivityManager)
                (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            }
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = 2;
            }
            else{
                networkType = 0;
            }
        }
        return networkType;
    }
    /**
     * Despite the name, this returns the system-wide available memory from MemoryInfo, not the
     * memory used by this process.
     */
    protected long getRamUsage() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is measured in bytes.
        return mi.availMem;
    }
    /**
     * Returns a whole-number percentage. On API 25 and above it parses one line of top output for
     * this process; below that it computes total CPU load from two /proc/stat samples. Every
     * failure path returns 0.
     */
    protected int getCpuUsage() {
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                Process process = Runtime.getRuntime().exec(mCPUCommand);
                //Executing cpu command to fetch cpu usage data
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Only the first matching line is read; if grep matched nothing, readLine returns
                // null and the trim call throws, which the catch turns into 0.
                String line = reader.readLine();
                reader.close();
                process.destroy();
                String r = line.trim();
                //Parsing the cpu data
                String[] data = r.split("\\s+");
                if (data != null) {
                    if (data.length > 2) {
                        return (int) Double.parseDouble(data[2]);
                    } else {
                        // With fewer than three fields the code logs this line and falls through
                        // to the final return 0.
                        Log.e(getClass().getSimpleName(), "InputStream Error for CPU usage metric. Output invalid for processing: " + r);
                    }
                }
            } catch (Exception e) {
                return 0;
            }
        } else {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                // The first line of /proc/stat is "cpu" followed by counters. Splitting on " +"
                // puts the label at index 0. Index 4 is kept apart, and indices 1 to 3 and 5 to 8
                // are summed.
                String[] initial_values = reader.readLine().split(" +");
                long initial_idle_time = Long.parseLong(initial_values[4]);
                long initial_busy_time = Long.parseLong(initial_values[1]) +
                        Long.parseLong(initial_values[2]) +
                        Long.parseLong(initial_values[3]) +
                        Long.parseLong(initial_values[5]) +
                        Long.parseLong(initial_values[6]) +
                        Long.parseLong(initial_values[7]) +
                        Long.parseLong(initial_values[8]);

                try {
                    // The delta between the two samples covers roughly this 360 ms window; an
                    // interrupted sleep just shortens it.
                    Thread.sleep(360);
                } catch (Exception e) {
                }

                // Rewinding and reading again makes the kernel regenerate the file, so the second
                // line holds fresh counters.
                reader.seek(0);

                String current_string = reader.readLine();
                reader.close();

                String[] current_values = current_string.split(" +");
                long current_idle_time = Long.parseLong(current_values[4]);
                long current_busy_time = Long.parseLong(current_values[1]) +
                        Long.parseLong(current_values[2]) +
                        Long.parseLong(current_values[3]) +
                        Long.parseLong(current_values[5]) +
                        Long.parseLong(current_values[6]) +
                        Long.parseLong(current_values[7]) +
                        Long.parseLong(current_values[8]);
                // Busy delta divided by total delta. For example, busy growing by 90 and idle by
                // 270 gives 90 / 360 * 100 = 25.
                return (int) ((float) (current_busy_time - initial_busy_time) /
                        (current_busy_time + current_idle_time - (initial_busy_time + initial_idle_time)) * 100.0f);
            } catch (IOException ex) {
                // Only IOException becomes 0 here; a NumberFormatException or an index error from
                // parsing propagates to the caller.
                return 0;
            }
        }
        return 0;
    }
    /**
     * true maps to HIGH_ACCURACY and false to OFF; no intermediate state can be chosen from here.
     */
    protected void setGPS(boolean enabled) {
        if (enabled)
            motionDnaApplication.setExternalPositioningStateInternal(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        else
            motionDnaApplication.setExternalPositioningStateInternal(MotionDna.ExternalPositioningState.OFF);
    }
    protected String getDeviceID() {
        return Utilities.getDeviceID(applicationContext);
    }
    protected double getLocalTimeInSeconds() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Adding the zone and DST offsets to UTC millis gives local wall-clock time, not Unix
        // time; at UTC+1 without DST the result is 3600 s ahead of the epoch value.
        double time = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return time/1000.0;
    }
    protected String getNetworkSSID() {
        try {
            final ConnectivityManager conMgr = (ConnectivityManager)
                    (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // With no active network, activeNetwork is null, the call throws, and the empty catch
            // leads to the "" return below.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                return wifiManager.getConnectionInfo().getSSID();
            }
        }catch(Exception e ) {

        }

        return"";
    }
    protected String getAppName() {
        // The app label is URL-encoded, so "My App" becomes "My+App".
        String appName = motionDnaApplication.getApplicationContext().getPackageManager().getApplicationLabel(motionDnaApplication.getApplicationContext().getApplicationInfo()).toString();
        String encodedAppName="";

        try {
            encodedAppName = URLEncoder.encode(appName, "utf-8");
        } catch (Exception e) {
            // The literal "Exception" is returned in place of the name if encoding fails.
            encodedAppName = "Exception";
        }
        return encodedAppName;
    }
    protected String getPackageName() {
        String appName = motionDnaApplication.getApplicationContext().getPackageName();
        String encodedAppName="";
        try {
            // Package names made of letters, digits, dots and underscores pass through URLEncoder
            // unchanged.
            encodedAppName = URLEncoder.encode(appName, "utf-8");
        } catch (Exception e) {
            encodedAppName = "Exception";
        }
        return encodedAppName;
    }
    protected int getBatteryUsage(){
        // Returns the value cached on the SDK, as updated by its battery broadcasts, rather than
        // querying the system again.
        return motionDnaApplication.currentBatteryState_;
    }

    /**
     * value is a JSON object whose "value0" holds an opcode. Opcodes 4 and 3 report capacity
     * errors with no payload. Opcode 2 turns payload into a room-to-count map, 1 forwards an ID
     * and a decoded raw payload, and 0 forwards a full MotionDna. Any other opcode is ignored
     * without a callback.
     */
    protected void receiveNetworkData(String value, String payload) {
        //value is lowerlevel.value0
        try {
            JSONObject jsonNetworkCode = new JSONObject(value);
            JSONObject jsonValue = jsonNetworkCode.getJSONObject("value0");

            switch(jsonValue.getInt("opcode")) {
                case 4:
                    motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.EXCEEDED_SERVER_ROOM_CAPACITY, null);
                    break;
                case 3:
                    motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.EXCEEDED_ROOM_CONNECTION_CAPACITY, null);
                    break;
                case 2:
                    Map<String, Integer> roomCapacityStatus = new HashMap<>();
                    JSONObject payload_json = new JSONObject(payload);
                    // payload must look like {"value0":[{"key":"lobby","value":3}]}, which yields
                    // {lobby=3}; a repeated room name keeps the last count.
                    JSONArray roomCapacityStatusData = payload_json.getJSONArray("value0");
                    int numRooms = roomCapacityStatusData.length();
                    for (int i = 0; i < numRooms; i++) {
                        JSONObject room = roomCapacityStatusData.getJSONObject(i);
                        String name = room.getString("key");
                        int count = room.getInt("value");
                        roomCapacityStatus.put(name, count);
                    }
                    motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.ROOM_CAPACITY_STATUS, roomCapacityStatus);
                    break;
                case 1:
                    Map<String, String> payloadMap = new HashMap<>();
                    payloadMap.put("ID", jsonValue.getString("id"));
                    // Both the getBytes call and the String constructor use the platform default
                    // charset.
                    payloadMap.put("payload", new String(Base64.decodeBase64(jsonValue.getString("rawData").getBytes())));
                    motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.RAW_NETWORK_DATA, payloadMap);
                    break;
                case 0:
                    // Unlike the other opcodes, this calls the single-argument receiveNetworkData
                    // overload with the decoded MotionDna.
                    motionDnaApplication.receiveNetworkData(decodeMotionDnaJSON(jsonValue));
                    break;
            }
        }
        catch (Exception e) {
            // Any parse failure, such as a missing key or bad JSON, ends here, and the SDK
            // receives nothing for this message.
            System.out.println("ERROR DECODING NETWORK DATA JSON:");
            e.printStackTrace();
        }
    }

    /**
     * On success the decoded MotionDna is always forwarded. If value or its "value0" cannot be
     * parsed, the raw text is logged line by line and nothing is forwarded.
     */
    protected void receiveResultData(String value) {
        //value is lowerlevel.value0
        MotionDna motionDna = null;
        try {
            JSONObject jsonResultCode = new JSONObject(value);
            JSONObject jsonValue = jsonResultCode.getJSONObject("value0");
            // decodeMotionDnaJSON catches its own errors, so this catch mainly covers parsing
            // value and reaching "value0".
            motionDna = decodeMotionDnaJSON(jsonValue);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(MotionDnaJNI.class.getSimpleName(), "ERROR DECODING RESULT DATA JSON: ");
            String[] lines = value.split("\\r?\\n");
            for(String curr : lines) {
                Log.v(MotionDnaJNI.class.getSimpleName(), curr);
            }
            return;
        }
        motionDnaApplication.receiveMotionDna(motionDna);
    }
    /**
     * The keys xyz, location, quaternion, heading, localHeading and id are required;
     * absoluteAltitude, acquisitionTime, source, attitude and classifierStatsMap are optional. One
     * outer try wraps the whole body, so a missing required key stops decoding there and returns a
     * partly filled MotionDna with classifiers_ left unset.
     */
    protected final MotionDna decodeMotionDnaJSON(JSONObject jsonValue) {
        MotionDna motionDna = new MotionDna();
        try {
            JSONObject jsonXyz = jsonValue.getJSONObject("xyz");
            // Sets the Motiondna structure with the x,y,z coordinates and latitude,
            // longitude and altitude values.
            motionDna.location_.cartesian.x = jsonXyz.getDouble("x");
            motionDna.location_.cartesian.y = jsonXyz.getDouble("y");
            motionDna.location_.cartesian.z = jsonXyz.getDouble("z");
            // Holds the final altitude reported by the estimation engine.
            motionDna.location_.global.altitude = jsonXyz.getDouble("z");

            JSONObject jsonLocation = jsonValue.getJSONObject("location");
            motionDna.location_.global.latitude = jsonLocation.getDouble("latitude");
            motionDna.location_.global.longitude = jsonLocation.getDouble("longitude");

            if (jsonValue.has("absoluteAltitude")) {
                motionDna.location_.global.altitude = jsonValue.getDouble("absoluteAltitude");
            }

            if (jsonValue.has("acquisitionTime")) {
                motionDna.timestamp_ = jsonValue.getDouble("acquisitionTime");
            }

            JSONObject jsonQuaternion = jsonValue.getJSONObject("quaternion");
            motionDna.attitude_.quaternion.w = jsonQuaternion.getDouble("w");
            motionDna.attitude_.quaternion.x = jsonQuaternion.getDouble("x");
            motionDna.attitude_.quaternion.y = jsonQuaternion.getDouble("y");
            motionDna.attitude_.quaternion.z = jsonQuaternion.getDouble("z");
            motionDna.location_.global.heading = jsonValue.getDouble("heading");
            motionDna.location_.cartesian.heading = jsonValue.getDouble("localHeading");
            motionDna.ID_ = jsonValue.getString("id");

            if (jsonValue.has("acquisitionTime")) {
                motionDna.timestamp_ = jsonValue.getDouble("acquisitionTime");
            }

            // Source 5 maps to HIGH and sources 3 and 4 map to LOW; any other value keeps
            // MotionDna's default accuracy.
            if (jsonValue.has("source")) {
                int source = jsonValue.getInt("source");
                switch (source) {
                    case 5:
                        motionDna.location_.global.accuracy = MotionDna.GlobalLocationAccuracy.HIGH;
                        break;
                    case 4:
                        motionDna.location_.global.accuracy = MotionDna.GlobalLocationAccuracy.LOW;
                        break;
                    case 3:
                        motionDna.location_.global.accuracy = MotionDna.GlobalLocationAccuracy.LOW;
                        break;
                }
            }

            if (jsonValue.has("attitude")) {
                JSONObject attitude = jsonValue.getJSONObject("attitude");
                motionDna.attitude_.euler.roll = attitude.getDouble("roll");
                motionDna.attitude_.euler.pitch = attitude.getDouble("pitch");
                // yaw is taken from the "heading" key inside the attitude object, not from the
                // top-level heading.
                motionDna.attitude_.euler.yaw = attitude.getDouble("heading");
            }

            // Stays empty when classifierStatsMap is absent, so classifiers_ is then set to an
            // empty map.
            Map<String, MotionDna.Classifier> classifierMap = new HashMap<>();

            if (jsonValue.has("classifierStatsMap")) {
                JSONArray classifierStatsArray = jsonValue.getJSONArray("classifierStatsMap");
                for (int i = 0; i < classifierStatsArray.length(); i++) {
                    JSONObject classifierStatsObject = classifierStatsArray.getJSONObject(i);
                    String classifierKey = classifierStatsObject.getString("key");
                    JSONObject classifierStatsObjectValue = classifierStatsObject.getJSONObject("value");

                    // Each classifier value holds a predictionStatsMap array of {key, value:[{key,
                    // value}]} entries. Inner keys other than duration, distance and percentage
                    // are ignored.
                    JSONArray predictionStatsArray = classifierStatsObjectValue.getJSONArray("predictionStatsMap");
                    HashMap<String, MotionDna.PredictionStats> predictionStatsArrayMap = new HashMap<>();
                    for (int j = 0; j < predictionStatsArray.length(); j++) {
                        JSONObject predictionObject = predictionStatsArray.getJSONObject(j);
                        String key = predictionObject.getString("key");
                        MotionDna.PredictionStats value = new MotionDna.PredictionStats();
                        JSONArray predictionObjectArray = predictionObject.getJSONArray("value");
                        for (int k = 0; k < predictionObjectArray.length(); k++) {
                            JSONObject predictionValue = predictionObjectArray.getJSONObject(k);
                            String innerkey = predictionValue.getString("key");
                            double innervalue = predictionValue.getDouble("value");
                            if (innerkey.equals("duration")) {
                                value.duration = innervalue;
                            } else if (innerkey.equals("distance")) {
                                value.distance = innervalue;
                            } else if (innerkey.equals("percentage")) {
                                value.percentage = innervalue;
                            }
                        }
                        // The classifier entry is rebuilt after each prediction and replaces the
                        // previous one. The final entry shares the complete
                        // predictionStatsArrayMap. A classifier with an empty predictionStatsMap
                        // is never added.
                        predictionStatsArrayMap.put(key, value);
                        String lastPrediction = classifierStatsObjectValue.getString("lastPrediction_");
                        Double lastPredictionConfidence = classifierStatsObjectValue.getDouble("lastPredictionConfidence_");
                        MotionDna.Classifier classifierValue = new MotionDna.Classifier(lastPrediction, lastPredictionConfidence);
                        classifierValue.statistics = predictionStatsArrayMap;
                        classifierMap.put(classifierKey, classifierValue);
                    }
                }
            }
            // Sets the classifier map through reflection.
            try {
                // If the field is missing or cannot be set from here, the exception is printed and
                // classifiers_ keeps whatever value MotionDna gave it.
                Field field = MotionDna.class.getDeclaredField("classifiers_");
                field.set(motionDna, classifierMap);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return motionDna;
    }
}
