/*
 * Wraps a native positioning core in a public Android API. The jni field receives motion, heading,
 * location fixes, GNSS measurements and satellite status, NMEA sentences, Wi-Fi scans, cell info
 * and BLE scan results. The core's output comes back through receiveMotionDna, receiveNetworkData
 * and reportStatus, which forward it to the registered MotionDnaSDKListener. start runs once per
 * start/stop cycle: it builds the core object and registers sensors, starts a "General"
 * HandlerThread, starts the core with the key, and applies the Bluetooth setting. Flags such as
 * cellInfoEnabled, bluetoothInfoEnabled, nmeaEnabled and gnssOrGpsStatusEnabled record the wanted
 * state, and each configure method matches the registered listeners to that flag. NMEA, GNSS and
 * location-provider work is posted to the handler thread, while cell and BLE polling run on their
 * own Timer threads.
 */
package com.torbenix.motiondnaapi;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * See {@link #start(String)} to set up a MotionDna instance
 */

public class MotionDnaSDK extends MotionDnaSDK_ext implements LocationListener, SensorEventListener, WifiScanner.Listener
{

    /**
     * Message passed to reportStatus with Status.PermissionsFailure when enabling location updates
     * throws and fine location has not been granted; if the permission is present, the message is
     * null instead.
     */
    public static final String ERROR_DESCRIPTION_GPS_PERMISSION = "ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission not granted";

    private static float LOW_ACCURACY_MIN_DISTANCE_IN_METERS = 20.0f;
    private static long LOW_ACCURACY_MIN_TIME_IN_MILLISECONDS = 10000L;

    public static final String TAG = "MotionDnaSDK";

    /**
     * Context from the constructor, used for system services, permission checks, starting and
     * stopping the foreground service, and unregistering this object as a receiver in stop.
     */
    Context applicationContext_;
    /**
     * Assigned in configureSensors during start; the NMEA, GNSS and provider runnables use it
     * without a null check, so they rely on start having run.
     */
    LocationManager locationManager;
    /**
     * Latest accepted fix from onLocationChanged; gpsLocationToJni reads it when its message is
     * handled, not when the fix arrived.
     */
    Location lastGpsLocation;
    String mID;
    /**
     * Static pass-through to MotionDnaJNI, usable without an instance or a prior start.
     */
    public static String SDKVersion(){
        return MotionDnaJNI.SDKVersion();
    }

    public static String SDKBuild(){
        return MotionDnaJNI.SDKBuild();
    }

    public static String checkSDKVersion(){
        return MotionDnaJNI.checkSDKVersion();
    }

    /**
     * Static pass-throughs that return the name and path of the log file the native side is
     * currently writing.
     */
    public static String activeLogFilename(){
        return MotionDnaJNI.activeLogFilename();
    }

    public static String activeLogFilePath(){
        return MotionDnaJNI.activeLogFilePath();
    }

    Intent mServiceIntent;
    /**
     * Kept so that configureForegroundService can stop the same service it started; it stays null
     * until the service has been enabled once.
     */
    Intent motionDnaServiceIntent;

    /**
     * Last state applied by the runnable in setExternalPositioningStateInternal; it starts as
     * EXTERNAL_UNDEFINED, and setGnssOrGpsStatusEnabled only records its flag while this is OFF.
     */
    public MotionDna.ExternalPositioningState lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
    boolean foregroundServiceEnabled = false;
    boolean wifiScanEnabled = false;
    boolean gnssOrGpsStatusEnabled = false;
    /**
     * Wanted cell-info state; configureCellInfo compares it with cellInfoListener to decide
     * whether to register or tear down.
     */
    boolean cellInfoEnabled = false;
    TelephonyManager telephonyManager;
    /**
     * Non-null exactly while cell-info listening is set up by configureCellInfo, which uses it as
     * the guard against registering twice.
     */
    PhoneStateListener cellInfoListener;
    /**
     * Period in milliseconds of the cell-info poll; it is only read when the timer is created, so
     * setCellInfoCheckRate rebuilds the timer.
     */
    long cellInfoCheckRate = 1000;
    boolean bluetoothInfoEnabled;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner mBluetoothScanner;
    /**
     * Non-null once configureBluetoothInfo has created a callback; it serves as the guard that
     * separates the enable path from the disable path.
     */
    ScanCallback scanCallback;
    /**
     * Period in milliseconds of the BLE timer that flushes batched scan results; the scan itself
     * is restarted on every tenth tick.
     */
    long bluetoothInfoCheckRate = 1000;
    /**
     * Minimum Wi-Fi scan interval in milliseconds, passed to WifiScanner by configureSensors and
     * by the provider runnable when they register this listener.
     */
    long wifiScanRate = 10000;

    /**
     * Cell-info poll timer; it is cancelled on disable and in unregisterCell.
     */
    Timer telephonyTimer;
    /**
     * BLE flush timer; it is cancelled and cleared on Bluetooth disable and in
     * unregisterBluetooth.
     */
    Timer bleTimer;

    /**
     * True before the first start and again after stop; both start overloads run only while it is
     * true, and stop returns at once while it is true, so repeated calls do nothing.
     */
    boolean needsRunMotionDna = true;

    /**
     * Get the device of the core
     * @return DeviceID from the memory
     */
    public String getDeviceID(){
        // Reads the device ID held by the native core; this needs jni to be set, which start does
        // through configureSensors.
        return jni.getCoreDeviceID();
    }

    /**
     * Get the device using by the core
     * @return Device using by Torbenix Core
     */
    public String getDeviceModel(){
        return jni.getDeviceModel();
    }

    /**
     * Created by start and quit by stop; its looper backs motionDnaSDKGeneralHandler.
     */
    private HandlerThread motionDnaSDKHandlerThread = null;
    /**
     * Null before start and after stop; configureNmea, configureGnssOrGpsStatus,
     * setExternalPositioningStateInternal and the GPS status listener return without effect while
     * it is null.
     */
    private Handler motionDnaSDKGeneralHandler = null;
    public MotionDnaSDKListener motionDnaSDKListener;
    /**
     * Battery level from the last broadcast handled by onReceive; it holds 100 until the first one
     * arrives.
     */
    protected int currentBatteryState_ = 100;

    /**
     * Only stores the context and listener; no sensors, threads or native state exist until start.
     */
    public MotionDnaSDK(Context applicationContext, MotionDnaSDKListener motionDnaSDKListener) {
        super(motionDnaSDKListener);
        applicationContext_ = applicationContext;
        this.motionDnaSDKListener = motionDnaSDKListener;
    }

    /**
     * Get the cached Context Application
     * @return Application Context
     */
    public Context getApplicationContext() {
        return applicationContext_;
    }

    /**
     * Does nothing.
     */
    public void setLocationTorbenix() {

    }

    /**
     * Pause the Torbenix Core
     */
    public void pause() {
        // Like the other thin delegates below, this expects jni to be set, which happens in
        // configureSensors during start.
        jni.pause();
    }

    /**
     * Resume the Torbenix Core
     */
    public void resume() {
        jni.resume();
    }

    /**
     * Reset the Torbenix Core states
     */
    public void reset() {
        jni.reset();
    }

    /**
     * Set a Global Starting Latitude and Longitude for the Torbenix Core, without a heading
     * @param latitude Latitude
     * @param longitude Longitude
     */
    public void setGlobalPosition(double latitude, double longitude){
        // Passes a heading of 0 with the final flag false to the same native call that
        // setGlobalPositionAndHeading uses with true.
        jni.setGlobalPositionAndHeading(latitude, longitude, 0, false);
    }

    /**
     * Set a Global Starting Latitude and Longitude for the Torbenix Core
     * @param latitude Latitude
     * @param longitude Longitude
     * @param heading Heading angle
     */
    public void setGlobalPositionAndHeading(double latitude, double longitude, double heading) {
        // Same native call as setGlobalPosition, but with the caller's heading and the flag true.
        jni.setGlobalPositionAndHeading(latitude, longitude, heading, true);
    }

    /**
     * Update heading for the Torbenix Core
     * @param heading the heading
     */
    public void setGlobalHeading(double heading){
        jni.setGlobalHeading(heading);
    }

    /**
     * Set a cartesian position for the Torbenix Core
     * @param x x position
     * @param y y position
     */
    public void setCartesianPosition(double x, double y){
        jni.setCartesianPosition(x, y);
    }

    /**
     * Set a cartesian heading for the Torbenix Core
     * @param heading - the heading
     */
    public void setCartesianHeading(double heading) {
        jni.setCartesianHeading(heading);
    }

    /**
     * Set a external coordinate and horizontal accuracy
     * @param t time coming from the external positioning system
     * @param latitude Latitude
     * @param longitude Longitude
     * @param h_accuracy Horizontal accuracy
     */
    public void inputGlobalCoordinates(double t, double latitude, double longitude, double h_accuracy) {
        jni.inputGlobalCoordinates(t, latitude, longitude, h_accuracy);
    }

    /**
     * Set a external coordinate
     * The Horizontal accuracy will be default to be 7.5
     * @param t time coming from the external positioning system
     * @param latitude Latitude
     * @param longitude Longitude
     */
    public void inputGlobalCoordinates(double t, double latitude, double longitude) {
        // Delegates to the same native call as the four-argument overload, passing 7.5 as the
        // accuracy.
        jni.inputGlobalCoordinates(t, latitude, longitude, 7.5);
    }

    /**
     * Provides the Torbenix Core with sensor data from the device input, without magnetometer values.
     * @param t time
     * @param x Accelerator X
     * @param y Accelerator Y
     * @param z Accelerator Z
     * @param gx Gyroscope X
     * @param gy Gyroscope Y
     * @param gz Gyroscope Z
     */
    public void inputMotion(double t, double x, double y, double z, double gx, double gy, double gz) {
        // jni may still be null before start has run configureSensors; the check silently drops
        // such samples instead of throwing. Zeros stand in the magnetometer slots.
        if(jni!=null)jni.inputMotion(t, x, y, z, gx, gy, gz, 0, 0, 0);
    }

    /**
     * Provides the Torbenix Core with sensor data from the device input.
     * @param t time
     * @param x Accelerator X
     * @param y Accelerator Y
     * @param z Accelerator Z
     * @param gx Gyroscope X
     * @param gy Gyroscope Y
     * @param gz Gyroscope Z
     * @param hx Magnetometer X
     * @param hy Magnetometer Y
     * @param hz Magnetometer Z
     */
    public void inputMotion(double t, double x, double y, double z, double gx, double gy, double gz, double hx, double hy, double hz) {
        // Same null guard as the seven-argument overload; all ten values go to the core unchanged.
        if(jni!=null)jni.inputMotion(t, x, y, z, gx, gy, gz, hx, hy, hz);
    }

    /**
     * Writes a message to the Torbenix Core log
     * @param message the message to log
     */
    public void log(String message) {
        // Messages logged before the core object exists are dropped by the null check.
        if(jni!=null)jni.log(message);
    }

    /**
     * Deprecated; only reports a configuration status.
     * @param state ignored
     */
    public void setExternalPositioningState(MotionDna.ExternalPositioningState state) {
        // The state argument is not applied; only a Configuration status with this message reaches
        // the listener through reportStatus.
        String msg = "setExternalPositioningState is now deprecated, please switch to using the configuration API and \"gps\" config option";
        reportStatus(Status.Configuration, msg);
    }

    /**
     * Wanted NMEA state, read by the runnable that configureNmea posts to the handler thread.
     */
    boolean nmeaEnabled = false;

    /**
     * Set the state of NMEA Messages listening
     * @param state the state of the NMEA Messages
     */
    public void setNmeaEnabled(boolean state) {
        // The flag is set first, so the posted runnable sees the new value when it runs on the
        // handler thread.
        nmeaEnabled = state;
        configureNmea();
    }


    /**
     * Registration and removal run on the handler thread; before start or after stop the handler
     * is null and only the flag changes here.
     */
    public void configureNmea() {
        if (motionDnaSDKGeneralHandler == null)
            return;
        // register or unregister nmea listener
        motionDnaSDKGeneralHandler.post(new Runnable() {
            @Override
            public void run() {
                // Registers only when no listener exists yet, so repeated enables do not add a
                // second listener; any other case, including a repeated enable, falls through to
                // removal.
                if(nmeaEnabled && nmeaListener == null && onNmeaMessageListener == null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // OnNmeaMessageListener exists only from API N; each sentence goes to the
                        // core with its timestamp and is dropped while jni is null.
                        onNmeaMessageListener = new OnNmeaMessageListener() {
                            @Override
                            public void onNmeaMessage(String message, long timestamp) {
                                if (jni != null)
                                    jni.recordNMEAMessage(timestamp, message);
                            }
                        };
                    }
                    locationManager.addNmeaListener(onNmeaMessageListener);
                }
                else {
                    // Removal clears the field so that a later enable passes the null check and
                    // registers a fresh listener.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locationManager.removeNmeaListener(onNmeaMessageListener);
                        onNmeaMessageListener = null;
                    }
                }
            }
        });
    }



    /**
     * Set the state of Bluetooth to Listen for BLE info and send to Torbenix
     * @param state the state of the Bluetooth Scan
     */
    public void setBluetoothInfoEnabled(boolean state){
        // The flag is stored before configureBluetoothInfo reads it to choose between starting and
        // stopping the scan.
        this.bluetoothInfoEnabled = state;
        configureBluetoothInfo();
    }



    /**
     * Set the state of WifiScan
     * @param state the state of the WifiScan
     */
    public void setWifiScanEnabled(boolean state){
        // Enabling here registers with a fixed 5000 ms rate, while configureSensors and the
        // provider runnable use wifiScanRate.
        this.wifiScanEnabled = state;
        if(wifiScanEnabled) {
            WifiScanner.addListener(getApplicationContext(), this, 5000);
        }
        else{
            WifiScanner.removeListener(this);
        }
    }

    /**
     * Pass in a custom wifi scan rate
     * @param rate Wifi scan rate in milliseconds
     */
    public void setWifiScanRate(long rate){
        // Stores the rate for later registrations and also updates WifiScanner's minimum scan rate
        // at once.
        this.wifiScanRate = rate;
        WifiScanner.updateMinScanRate(wifiScanRate);
    }

    /**
     * Pass in a custom cell info check rate
     * @param rate Cell info check rate in milliseconds
     */
    public void setCellInfoCheckRate(int rate){
        // The timer period is fixed when scheduleAtFixedRate runs, so disabling then enabling
        // rebuilds the timer with the new rate; as a result this also turns cell info on even if
        // it was off. Example: a rate of 5000 cancels the 1000 ms timer and starts one that polls
        // every 5 s.
        cellInfoCheckRate = rate;
        setCellInfoEnabled(false);
        setCellInfoEnabled(true);
    }

    /**
     * Pass in a custom bluetooth info check rate
     * @param rate Bluetooth info check rate in milliseconds
     */
    public void setBluetoothInfoCheckRate(int rate){
        // Rebuilds the scan and the flush timer with the new period, in the same way as
        // setCellInfoCheckRate; this leaves Bluetooth info enabled afterwards.
        bluetoothInfoCheckRate = rate;
        setBluetoothInfoEnabled(false);
        setBluetoothInfoEnabled(true);
    }

    /**
     * Set the state of listening for Cell Info and forward it to Torbenix
     * @param state the state of the Cell Info Listening
     */
    public void setCellInfoEnabled(boolean state){
        // The flag is set before configureCellInfo reads it to decide between setup and teardown.
        this.cellInfoEnabled = state;
        configureCellInfo();
    }

    /**
     * Runs on the caller's thread rather than the handler thread; data reaches the core only
     * through the timer task, which polls getAllCellInfo, builds a JSON array and passes it to
     * jni.recordCellInfo.
     */
    public void configureCellInfo(){
        if(cellInfoEnabled) {
            if (cellInfoListener == null){
                // getAllCellInfo and onCellInfoChanged belong to API 17, so on older releases
                // enabling does nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Log.v(TAG, "ENABLING CELL INFO CALLBACK");
                    telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.getAllCellInfo();
                    telephonyManager.getCellLocation();
                    // A failure from requestLocationUpdate is printed and does not stop the rest
                    // of the setup.
                    try {
                        CellLocation.requestLocationUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The listener only writes a verbose log line; the data the core records comes
                    // from the timer poll below.
                    cellInfoListener = new PhoneStateListener() {
                        @Override
                        public void onCellInfoChanged(List<CellInfo> cellInfos) {
                            super.onCellInfoChanged(cellInfos);
                            if(cellInfos != null) {
                                Log.v(TAG, "CELL_INFO_STRING: " + cellInfos.toString());
                            }
                        }
                    };
                    // Subscribes to signal strength, cell location and cell info changes with one
                    // mask; teardown uses LISTEN_NONE on the same listener.
                    telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
                    telephonyTimer = new Timer();
                    // Starts with a delay of 0, so the first poll runs at once and then every
                    // cellInfoCheckRate ms.
                    telephonyTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            List<CellInfo> infos = null;
                            // Without coarse location, infos stays null and the tick does nothing
                            // at all, not even sending an empty array.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                infos = telephonyManager.getAllCellInfo();
                            }
                            if (infos != null) {
                                try {
                                    // Each cell becomes an object with timestamp, isRegistered,
                                    // and on API 28+ cellConnectionStatus, plus nested
                                    // cellIdentity and cellSignalStrength objects; a cell type not
                                    // matched below keeps both nested objects empty.
                                    JSONArray cellInfoStringArray = new JSONArray();

                                    for (CellInfo info : infos) {
                                        JSONObject cellInfoString = new JSONObject();
                                        JSONObject identityInfo = new JSONObject();
                                        JSONObject strengthInfo = new JSONObject();

                                        cellInfoString.put("timestamp", info.getTimeStamp());
                                        // getCellConnectionStatus exists only from API 28, so
                                        // older devices omit that key.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            cellInfoString.put("cellConnectionStatus", info.getCellConnectionStatus());
                                        }
                                        cellInfoString.put("isRegistered", info.isRegistered());

                                        // CDMA identity carries base station, network and system
                                        // IDs plus latitude and longitude, and its strength block
                                        // holds both CDMA and EVDO readings.
                                        if(info instanceof CellInfoCdma) {
                                            CellInfoCdma c_info = (CellInfoCdma) info;
                                            CellIdentityCdma c_info_id = c_info.getCellIdentity();

                                            identityInfo.put("baseStationId", c_info_id.getBasestationId());
                                            identityInfo.put("latitude", c_info_id.getLatitude());
                                            identityInfo.put("longitude", c_info_id.getLongitude());
                                            identityInfo.put("networkId", c_info_id.getNetworkId());
                                            identityInfo.put("systemId", c_info_id.getSystemId());

                                            CellSignalStrengthCdma c_info_signal = c_info.getCellSignalStrength();
                                            strengthInfo.put("asuLevel", c_info_signal.getAsuLevel());
                                            strengthInfo.put("cdmaDbm", c_info_signal.getCdmaDbm());
                                            strengthInfo.put("cdmaEcio", c_info_signal.getCdmaEcio());
                                            strengthInfo.put("cdmaLevel", c_info_signal.getCdmaLevel());
                                            strengthInfo.put("dbm", c_info_signal.getDbm());
                                            strengthInfo.put("evdoDbm", c_info_signal.getEvdoDbm());
                                            strengthInfo.put("evdoEcio", c_info_signal.getEvdoEcio());
                                            strengthInfo.put("evdoLevel", c_info_signal.getEvdoLevel());
                                            strengthInfo.put("evdoSnr", c_info_signal.getEvdoSnr());
                                            strengthInfo.put("level", c_info_signal.getLevel());
                                        }
                                        else if(info instanceof CellInfoGsm) {
                                            CellInfoGsm c_info = (CellInfoGsm) info;
                                            CellIdentityGsm c_info_id = c_info.getCellIdentity();

                                            // ARFCN, BSIC and timing advance need API 24, so the
                                            // GSM object holds fewer keys on older releases.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                identityInfo.put("arfCn", c_info_id.getArfcn());
                                                identityInfo.put("bsic", c_info_id.getBsic());
                                            }
                                            identityInfo.put("cid", c_info_id.getCid());
                                            identityInfo.put("lac", c_info_id.getLac());
                                            // mcc and mnc are always stored as strings: on API 28+
                                            // from the string getters, and below that from the int
                                            // getters through String.valueOf, so the key type
                                            // stays the same across releases.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                identityInfo.put("mcc", c_info_id.getMccString());
                                                identityInfo.put("mnc", c_info_id.getMncString());
                                            }
                                            else {
                                                identityInfo.put("mcc", String.valueOf(c_info_id.getMcc()));
                                                identityInfo.put("mnc", String.valueOf(c_info_id.getMnc()));
                                            }
                                            identityInfo.put("mobileNetworkOperator", c_info_id.getMobileNetworkOperator());
                                            identityInfo.put("psc", c_info_id.getPsc());

                                            CellSignalStrengthGsm c_info_signal = c_info.getCellSignalStrength();
                                            strengthInfo.put("asuLevel", c_info_signal.getAsuLevel());
                                            strengthInfo.put("dbm", c_info_signal.getDbm());
                                            strengthInfo.put("level", c_info_signal.getLevel());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                strengthInfo.put("timingAdvance", c_info_signal.getTimingAdvance());
                                            }
                                        }
                                        else if(info instanceof CellInfoLte) {
                                            CellInfoLte c_info = (CellInfoLte) info;
                                            CellIdentityLte c_info_id = c_info.getCellIdentity();

                                            identityInfo.put("bandwidth", c_info_id.getBandwidth());
                                            identityInfo.put("ci", c_info_id.getCi());
                                            // EARFCN needs API 24, and CQI, RSRP, RSRQ and RSSNR
                                            // need API 26; other LTE keys are always present.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                identityInfo.put("earfcn", c_info_id.getEarfcn());
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                identityInfo.put("mcc", c_info_id.getMccString());
                                                identityInfo.put("mnc", c_info_id.getMncString());
                                            }
                                            else {
                                                identityInfo.put("mcc", String.valueOf(c_info_id.getMcc()));
                                                identityInfo.put("mnc", String.valueOf(c_info_id.getMnc()));
                                            }
                                            identityInfo.put("mobileNetworkOperator", c_info_id.getMobileNetworkOperator());
                                            identityInfo.put("pci", c_info_id.getPci());
                                            identityInfo.put("tac", c_info_id.getTac());

                                            CellSignalStrengthLte c_info_signal = c_info.getCellSignalStrength();
                                            strengthInfo.put("asuLevel", c_info_signal.getAsuLevel());
                                            strengthInfo.put("dbm", c_info_signal.getDbm());
                                            strengthInfo.put("level", c_info_signal.getLevel());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                strengthInfo.put("cqi", c_info_signal.getCqi());
                                                strengthInfo.put("rsrp", c_info_signal.getRsrp());
                                                strengthInfo.put("rsrq", c_info_signal.getRsrq());
                                                strengthInfo.put("rssnr", c_info_signal.getRssnr());
                                            }
                                            strengthInfo.put("timingAdvance", c_info_signal.getTimingAdvance());
                                        }
                                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                                            info instanceof CellInfoWcdma) {
                                            // CellInfoWcdma exists from API 18, hence the version
                                            // check in the condition; UARFCN additionally needs
                                            // API 24.
                                            CellInfoWcdma c_info = (CellInfoWcdma) info;
                                            CellIdentityWcdma c_info_id = c_info.getCellIdentity();

                                            identityInfo.put("cid", c_info_id.getCid());
                                            identityInfo.put("lac", c_info_id.getLac());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                identityInfo.put("mcc", c_info_id.getMccString());
                                                identityInfo.put("mnc", c_info_id.getMncString());
                                            }
                                            else {
                                                identityInfo.put("mcc", String.valueOf(c_info_id.getMcc()));
                                                identityInfo.put("mnc", String.valueOf(c_info_id.getMnc()));
                                            }
                                            identityInfo.put("mobileNetworkOperator", c_info_id.getMobileNetworkOperator());
                                            identityInfo.put("psc", c_info_id.getPsc());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                identityInfo.put("uarfcn", c_info_id.getUarfcn());
                                            }

                                            CellSignalStrengthWcdma c_info_signal = c_info.getCellSignalStrength();
                                            strengthInfo.put("asuLevel", c_info_signal.getAsuLevel());
                                            strengthInfo.put("dbm", c_info_signal.getDbm());
                                            strengthInfo.put("level", c_info_signal.getLevel());
                                        }
                                        cellInfoString.put("cellIdentity", identityInfo);
                                        cellInfoString.put("cellSignalStrength", strengthInfo);
                                        cellInfoStringArray.put(cellInfoString);
                                    }

                                    // Any exception while building the JSON is printed and only
                                    // that tick is lost; because it is caught here, it does not
                                    // reach the Timer and the polling continues.
                                    if (jni != null) {
                                        jni.recordCellInfo(cellInfoStringArray.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 0, cellInfoCheckRate);
                }
            }
        }
        else if(!cellInfoEnabled && cellInfoListener != null) {
            Binder.clearCallingIdentity();
            // Stops all three subscriptions, cancels the poll and clears both references, so a
            // later enable passes the null check and sets up afresh.
            telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_NONE);
            if (telephonyTimer != null) {
                telephonyTimer.cancel();
            }
            telephonyTimer = null;
            cellInfoListener = null;
        }

    }

    /**
     * Takes effect only on API 21+ and with the BLUETOOTH permission; otherwise the flag changes
     * but no scan starts or stops. Results reach the core in batches, and a timer restarts the
     * scan periodically and flushes pending results.
     */
    public void configureBluetoothInfo(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED) {
                // The enable path runs only when no callback exists yet, so repeated enables do
                // not start a second scan.
                if (bluetoothInfoEnabled == true && scanCallback == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter == null) {
                        Log.v(TAG, "BLUETOOTH IS NOT SUPPORTED ON THIS DEVICE");
                    }
                    else {
                        Log.v(TAG, "BLUETOOTH IS AVAILABLE");

                        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        // Only onBatchScanResults is overridden because the scan settings use a
                        // report delay, which makes the scanner deliver results in batches.
                        scanCallback = new ScanCallback() {
                            @Override
                            public void onBatchScanResults(List<ScanResult> results) {
                                super.onBatchScanResults(results);
                                for (ScanResult res : results) {
                                    // Each result passes its timestamp in nanoseconds, the device
                                    // address and the RSSI to the core.
                                    jni.recordBluetoothInfo(res.getTimestampNanos(), res.getDevice().getAddress(), res.getRssi());
                                }
                            }
                        };

                        if (mBluetoothAdapter.isEnabled()) {
                            Log.v(TAG, "BLUETOOTH IS ENABLED");
                            if (mBluetoothScanner != null) {
                                // Low-latency mode with a 1000 ms report delay; a null filter list
                                // means every advertising device is reported.
                                ScanSettings mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
                                mBluetoothScanner.startScan(null, mSettings, scanCallback);
                                    bleTimer = new Timer();
                                    // schedule(task, 0, period) is fixed-delay scheduling starting
                                    // at once; bleScanCount lives in the task, so it resets
                                    // whenever a new timer is built.
                                    bleTimer.schedule(new TimerTask() {
                                    int bleScanCount = 0;
                                    @Override
                                    public void run() {
                                        if (mBluetoothAdapter.isEnabled()){
                                            bleScanCount++;
                                            // Every tenth tick the scan is stopped and started
                                            // again; at the default 1000 ms period this happens
                                            // roughly every 10 s.
                                            if(bleScanCount % 10 == 0){
                                                mBluetoothScanner.stopScan(scanCallback);
                                                ScanSettings mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
                                                mBluetoothScanner.startScan(null, mSettings, scanCallback);
                                            }
                                            if(scanCallback != null && mBluetoothScanner != null){
                                                // Flushing hands any buffered results to
                                                // onBatchScanResults now, so each tick delivers
                                                // results rather than waiting for the report delay.
                                                mBluetoothScanner.flushPendingScanResults(scanCallback);
                                            }
                                        }
                                    }
                                }, 0, bluetoothInfoCheckRate);
                            }
                        } else {
                            Log.v(TAG, "BLUETOOTH IS TURNED OFF");
                        }
                    }
                }
                else if (bluetoothInfoEnabled == false && scanCallback != null) {
                    if (bleTimer != null) {
                        bleTimer.cancel();
                        bleTimer = null;
                    }
                    mBluetoothScanner.stopScan(scanCallback);
                    scanCallback = null;
                }
            }
            else {
                Log.v(TAG, "YOU DO NOT HAVE BLUETOOTH PERMISSIONS ENABLED");
            }
        }
    }

    /**
     * Returns the same four permissions that checkMotionDnaPermissions tests, so requesting these
     * lets that check pass.
     */
    public static String[] getRequiredPermissions() {
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    }

    /**
     * Set the global/relative state of listening to gps or gnss updates
     * @param state the state of the gps
     */
    public void setGnssOrGpsStatusEnabled(boolean state) {
        // Only the flag is recorded when the state is unchanged or external positioning is OFF.
        // Example: with the state OFF, calling this with true stores true without registering
        // anything, and a later call with true returns early as unchanged.
        if (gnssOrGpsStatusEnabled == state || lastKnownExternalPositioningState == MotionDna.ExternalPositioningState.OFF) {
            gnssOrGpsStatusEnabled = state;
            return;
        }

        gnssOrGpsStatusEnabled = state;
        configureGnssOrGpsStatus();
    }

    /**
     * The setter already posts a configure when the flag actually changes; the second call posts
     * another run, which finds nothing left to remove.
     */
    void unregisterGnssOrGpsStatus() {
        setGnssOrGpsStatusEnabled(false);
        configureGnssOrGpsStatus();
    }

    /**
     * Routes through setNmeaEnabled, so removal is posted to the handler thread like any other
     * NMEA change.
     */
    void unregisterNmea() {
        setNmeaEnabled(false);
    }

    /**
     * On API 24+ this manages a GNSS measurement callback and a GNSS status callback together; on
     * older releases it manages a single GpsStatus listener. All registration work runs on the
     * handler thread.
     */
    void configureGnssOrGpsStatus() {
        if (motionDnaSDKGeneralHandler == null)
            return;
        // register or unregister gnssOrGpsStatus callback
        motionDnaSDKGeneralHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (gnssOrGpsStatusEnabled) {
                        // Both callbacks are created together, so checking both for null keeps a
                        // repeated enable from registering twice.
                        if (mGnssStatusCallback == null && mGnssMeasurementEventCallback == null) {
                            mGnssMeasurementEventCallback = new GnssMeasurementsEvent.Callback() {
                                @Override
                                public void onGnssMeasurementsReceived(final GnssMeasurementsEvent eventArgs) {
                                    if(eventArgs != null) {
                                        try {
                                            final GnssClock gnssClock = eventArgs.getClock();

                                            final Collection<GnssMeasurement> gnssMeasurements = eventArgs.getMeasurements();
                                            JSONObject gnssStatus = new JSONObject();
                                            JSONObject clockJson = new JSONObject();
                                            JSONArray gnssMeasurementArray = new JSONArray();

                                            // Values the platform reports as NaN are written as 0,
                                            // because org.json rejects NaN numbers and one NaN
                                            // would otherwise abort the whole event.
                                            clockJson.put("leapSecond", gnssClock.getLeapSecond());
                                            clockJson.put("timeNanos", gnssClock.getTimeNanos());
                                            clockJson.put("timeUncertaintyNanos", Double.isNaN(gnssClock.getTimeUncertaintyNanos()) ? 0 : gnssClock.getTimeUncertaintyNanos());
                                            clockJson.put("fullBiasNanos", gnssClock.getFullBiasNanos());
                                            clockJson.put("biasNanos", Double.isNaN(gnssClock.getBiasNanos()) ? 0 : gnssClock.getBiasNanos());
                                            clockJson.put("biasUncertaintyNanos", Double.isNaN(gnssClock.getBiasUncertaintyNanos()) ? 0 : gnssClock.getBiasUncertaintyNanos());
                                            clockJson.put("driftNanosPerSecond", Double.isNaN(gnssClock.getDriftNanosPerSecond()) ? 0 : gnssClock.getDriftNanosPerSecond());
                                            clockJson.put("driftUncertaintyNanosPerSecond", Double.isNaN(gnssClock.getDriftUncertaintyNanosPerSecond()) ? 0 : gnssClock.getDriftUncertaintyNanosPerSecond());
                                            clockJson.put("hardwareClockDiscontinuityCount", gnssClock.getHardwareClockDiscontinuityCount());

                                            for (GnssMeasurement gnssMeasurement : gnssMeasurements) {
                                                JSONObject gnssMeasurementJSON = new JSONObject();
                                                gnssMeasurementJSON.put("svid", gnssMeasurement.getSvid());
                                                gnssMeasurementJSON.put("constellationType", gnssMeasurement.getConstellationType());
                                                gnssMeasurementJSON.put("timeOffsetNanos", Double.isNaN(gnssMeasurement.getTimeOffsetNanos()) ? 0 : gnssMeasurement.getTimeOffsetNanos());
                                                gnssMeasurementJSON.put("state", gnssMeasurement.getState());
                                                gnssMeasurementJSON.put("receivedSvTimeNanos", gnssMeasurement.getReceivedSvTimeNanos());
                                                gnssMeasurementJSON.put("receivedSvTimeUncertaintyNanos", gnssMeasurement.getReceivedSvTimeUncertaintyNanos());
                                                gnssMeasurementJSON.put("cn0DbHz", Double.isNaN(gnssMeasurement.getCn0DbHz()) ? 0 : gnssMeasurement.getCn0DbHz());
                                                gnssMeasurementJSON.put("pseudorangeRateMetersPerSecond", Double.isNaN(gnssMeasurement.getPseudorangeRateMetersPerSecond()) ? 0 : gnssMeasurement.getPseudorangeRateMetersPerSecond());
                                                gnssMeasurementJSON.put("pseudorangeRateUncertaintyMetersPerSecond", Double.isNaN(gnssMeasurement.getPseudorangeRateUncertaintyMetersPerSecond()) ? 0 : gnssMeasurement.getPseudorangeRateUncertaintyMetersPerSecond());
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeState", gnssMeasurement.getAccumulatedDeltaRangeState());
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeMeters", Double.isNaN(gnssMeasurement.getAccumulatedDeltaRangeMeters()) ? 0 : gnssMeasurement.getAccumulatedDeltaRangeMeters());
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeUncertaintyMeters", Double.isNaN(gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters()) ? 0 : gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters());
                                                // The AGC level exists only from API 26, so the key
                                                // is absent on older devices.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    gnssMeasurementJSON.put("automaticGainControlLevelInDb", Double.isNaN(gnssMeasurement.getAutomaticGainControlLevelDb()) ? 0 : gnssMeasurement.getAutomaticGainControlLevelDb());
                                                }
                                                gnssMeasurementJSON.put("carrierFrequencyHz", Float.isNaN(gnssMeasurement.getCarrierFrequencyHz()) ? 0 : gnssMeasurement.getCarrierFrequencyHz());
                                                // Carrier cycles and phase are written only below
                                                // API 28; on newer releases these keys are absent.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                    gnssMeasurementJSON.put("carrierCycles", gnssMeasurement.getCarrierCycles());
                                                    gnssMeasurementJSON.put("carrierPhase", Double.isNaN(gnssMeasurement.getCarrierPhase()) ? 0 : gnssMeasurement.getCarrierPhase());
                                                    gnssMeasurementJSON.put("carrierPhaseUncertainty", Double.isNaN(gnssMeasurement.getCarrierPhaseUncertainty()) ? 0 : gnssMeasurement.getCarrierPhaseUncertainty());
                                                }
                                                gnssMeasurementJSON.put("multipathIndicator", gnssMeasurement.getMultipathIndicator());
                                                gnssMeasurementJSON.put("snrInDb", Double.isNaN(gnssMeasurement.getSnrInDb()) ? 0 : gnssMeasurement.getSnrInDb());

                                                gnssMeasurementArray.put(gnssMeasurementJSON);
                                            }
                                            gnssStatus.put("gnssClock", clockJson);
                                            gnssStatus.put("gnssMeasurements", gnssMeasurementArray);
                                            // The string is built on the callback's thread, and
                                            // only the native call is posted to the main looper;
                                            // the final local lets the Runnable capture it.
                                            final String gnssMeasurementEventJSONCleanedString = gnssStatus.toString();
                                            if (jni != null) {
                                                Handler nHandler = new Handler(Looper.getMainLooper());
                                                nHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssResults(gnssMeasurementEventJSONCleanedString);
                                                    }
                                                });
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onStatusChanged(int status) {
                                    // Uses the name of the method enclosing this anonymous class
                                    // as the log tag.
                                    String currentMethodName = getClass()
                                            .getEnclosingMethod()
                                            .getName();
                                    Log.v(currentMethodName, "status " + status);
                                }
                            };
                            // Registration happens only with fine location; without it the
                            // callback object still exists but receives no events.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                String currentMethodName = getClass().getEnclosingMethod().getName();
                                Log.v(currentMethodName,"registeringGnssMeasurements");
                                locationManager.registerGnssMeasurementsCallback(mGnssMeasurementEventCallback);
                            }

                            mGnssStatusCallback = new GnssStatus.Callback() {
                                @TargetApi(Build.VERSION_CODES.N)
                                public void onSatelliteStatusChanged(GnssStatus status) {
                                    if (status != null) {
                                        try {
                                            JSONObject gnssChangedStatus = new JSONObject();
                                            gnssChangedStatus.put("svCount", status.getSatelliteCount());
                                            //Loop through Satellites
                                            JSONArray cn0DbHz = new JSONArray();
                                            JSONArray elevations = new JSONArray();
                                            JSONArray azimuths = new JSONArray();
                                            JSONArray constellationTypes = new JSONArray();
                                            JSONArray svids = new JSONArray();
                                            JSONArray hasAlmanacData = new JSONArray();
                                            JSONArray hasCarrierFrequencyHz = new JSONArray();
                                            JSONArray carrierFrequencyHz = new JSONArray();
                                            JSONArray hasEphemerisData = new JSONArray();
                                            JSONArray usedInFix = new JSONArray();

                                            // Each JSON array holds one entry per satellite at the
                                            // same index. Example: with two satellites, cn0DbHz,
                                            // svids, usedInFix and the others each get two
                                            // entries, while hasCarrierFrequency and
                                            // carrierFrequencyHz stay empty below API 26.
                                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                                cn0DbHz.put(Float.isNaN(status.getCn0DbHz(i)) ? 0 : status.getCn0DbHz(i));
                                                elevations.put(Float.isNaN(status.getElevationDegrees(i)) ? 0 : status.getElevationDegrees(i));
                                                azimuths.put(Float.isNaN(status.getAzimuthDegrees(i)) ? 0 : status.getAzimuthDegrees(i));
                                                constellationTypes.put(status.getConstellationType(i));
                                                svids.put(status.getSvid(i));
                                                hasAlmanacData.put(status.hasAlmanacData(i));
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    hasCarrierFrequencyHz.put(status.hasCarrierFrequencyHz(i));
                                                    carrierFrequencyHz.put(Float.isNaN(status.getCarrierFrequencyHz(i)) ? 0 : status.getCarrierFrequencyHz(i));
                                                }
                                                hasEphemerisData.put(status.hasEphemerisData(i));
                                                usedInFix.put(status.usedInFix(i));
                                            }
                                            gnssChangedStatus.put("cn0DbHz", cn0DbHz);
                                            gnssChangedStatus.put("elevations", elevations);
                                            gnssChangedStatus.put("azimuths", azimuths);
                                            gnssChangedStatus.put("constellationTypes", constellationTypes);
                                            gnssChangedStatus.put("svids", svids);
                                            gnssChangedStatus.put("hasAlmanacData", hasAlmanacData);
                                            gnssChangedStatus.put("hasCarrierFrequency", hasCarrierFrequencyHz);
                                            gnssChangedStatus.put("carrierFrequencyHz", carrierFrequencyHz);
                                            gnssChangedStatus.put("hasEphemerisData", hasEphemerisData);
                                            gnssChangedStatus.put("usedInFix", usedInFix);
                                            final String gnssStatusJSONString = gnssChangedStatus.toString();
                                            // As with measurements, the JSON is built here and
                                            // only the native call is handed to the main thread.
                                            if (jni != null) {
                                                Handler nHandler = new Handler(Looper.getMainLooper());
                                                nHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssChangedStatus(gnssStatusJSONString);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            };
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                String currentMethodName = getClass().getEnclosingMethod().getName();
                                Log.v(currentMethodName,"registeringGnssStatus");
                                locationManager.registerGnssStatusCallback(mGnssStatusCallback);
                            }
                        }
                    } else if (mGnssStatusCallback != null || mGnssMeasurementEventCallback != null) {
                        locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                        locationManager.unregisterGnssMeasurementsCallback(mGnssMeasurementEventCallback);
                        mGnssStatusCallback = null;
                        mGnssMeasurementEventCallback = null;

                    }
                } else {
                    // Pre-N path: the older GpsStatus listener is added only with fine location
                    // and removed when the flag turns off.
                    if (gnssOrGpsStatusEnabled) {
                        if (navGpsStatusListener == null) {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                navGpsStatusListener = new NavGpsStatusListener();
                                locationManager.addGpsStatusListener(navGpsStatusListener);
                            }
                        }
                    } else if (navGpsStatusListener != null) {
                        locationManager.removeGpsStatusListener(navGpsStatusListener);
                        navGpsStatusListener = null;
                    }
                }
            }
        });
    }

    /**
     * Set the state of the foreground service
     * @param isOn the state of the foreground
     */
    public void setForegroundServiceEnabled(boolean isOn){
        // Acts only on a real change, so enabling twice does not start the service again and
        // disabling an idle SDK does nothing.
        if(foregroundServiceEnabled != isOn) {
            foregroundServiceEnabled = isOn;
            configureForegroundService();
        }
    }

    /**
     * Put into the service intent only when the service is started, so changing them while it runs
     * does not alter the running intent.
     */
    String foregroundServiceTitle = null;
    String foregroundServiceSubtitle = null;
    int foregroundServiceIcon = 0;

    /**
     * Set the notification of the foreground service
     * @param title Title of the foreground service action
     * @param subtitle Subtitle of the foreground service action
     */
    public void setForegroundServiceNotification(String title, String subtitle){
        // Uses the platform's info dialog icon.
        setForegroundServiceNotification(title,  subtitle, android.R.drawable.ic_dialog_info);
    }

    /**
     * Set the notification of the foreground service
     * @param title Title of the foreground service action
     * @param subtitle Subtitle of the foreground service action
     * @param icon Icon of the foreground service action
     */
    public void setForegroundServiceNotification(String title, String subtitle, int icon){
        foregroundServiceTitle = title;
        foregroundServiceSubtitle = subtitle;
        foregroundServiceIcon = icon;
    }

    /**
     * Sets the motion override string
     * @param args the json string containing the key value pair
     */
    public void setMotionOverrideString(String args)
    {
        // Hands the JSON text to the core unchanged, with no parsing on this side.
        jni.setMotionOverrideString(args);
    }

    /**
     * Deprecated; power levels are managed automatically.
     */
    public void setPowerMode(MotionDna.PowerConsumptionMode mode)
    {
        // Only writes a log line; the mode argument is ignored.
        Log.v(TAG, "setPowerMode() has been deprecated. Power levels are now managed automatically");
    }

    /**
     * Stores the notification text and then enables; if the service is already enabled, the new
     * text is only saved, because setForegroundServiceEnabled ignores a call that does not change
     * state.
     */
    public void startForegroundService(String title, String subtitle){
        setForegroundServiceNotification(title, subtitle, android.R.drawable.ic_dialog_info);
        setForegroundServiceEnabled(true);
    }

    public void startForegroundService(String title, String subtitle, int icon){
        setForegroundServiceNotification(title, subtitle, icon);
        setForegroundServiceEnabled(true);
    }

    /**
     * Same as the two-argument variant but with built-in title and subtitle strings.
     */
    public void startForegroundService(){
        setForegroundServiceNotification("Torbenix", "MotionDnaSDK is Running");
        setForegroundServiceEnabled(true);
    }

    /**
     * Starting passes title, subtitle and icon as TITLE, SUBTITLE and ICON extras; stopping reuses
     * the stored intent and does nothing if none was ever built.
     */
    void configureForegroundService(){
        if(foregroundServiceEnabled){
            motionDnaServiceIntent  = new Intent(getApplicationContext(), MotionDnaForegroundService.class);
            motionDnaServiceIntent.putExtra("TITLE", foregroundServiceTitle);
            motionDnaServiceIntent.putExtra("SUBTITLE", foregroundServiceSubtitle);
            motionDnaServiceIntent.putExtra("ICON", foregroundServiceIcon);
            getApplicationContext().startService(motionDnaServiceIntent);
        }
        else{
            if(motionDnaServiceIntent != null) {
                getApplicationContext().stopService(motionDnaServiceIntent);
            }
        }
    }

    /**
     * Plain public holder for a named, numbered coordinate with a threshold; this class does no
     * validation or processing on it.
     */
    public static class MotionDnaWaypoint {
        public double latitude;
        public double longitude;
        public double thresh;
        public String name;
        public int number;
    }

    /**
     * Pre-N satellite status listener; for each satellite status event it posts a task that copies
     * the current satellite list and passes it to jni.recordGpsStatus.
     */
    public class NavGpsStatusListener implements GpsStatus.Listener
    {
        private final String TAG = NavGpsStatusListener.class.getSimpleName();

        @Override
        public void onGpsStatusChanged(int event) {
            // Events other than satellite status are ignored, and nothing is posted while the
            // handler thread is absent.
            if(event != GpsStatus.GPS_EVENT_SATELLITE_STATUS){
                return;
            }
            if (motionDnaSDKGeneralHandler == null)
                return;
            motionDnaSDKGeneralHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getGpsStatus(null) makes the platform create a fresh GpsStatus; its
                        // satellites are copied into an ArrayList before being passed to the core.
                        Iterable<GpsSatellite> satellites = locationManager.getGpsStatus(null).getSatellites();
                        ArrayList<GpsSatellite> gpsStatus = new ArrayList<>();
                        for (GpsSatellite s:
                                satellites) {
                            gpsStatus.add(s);
                        }
                        jni.recordGpsStatus(gpsStatus);
                    } catch (Exception e) {
                        // Errors, including a missing jni, are logged with this nested class's
                        // tag, so the handler thread keeps running.
                        Log.e(TAG, "===error:" + "===" + "onGpsStatusChanged:" +e.getLocalizedMessage() );
                    }
                }
            });
        }
    }

    /**
     * Serializable codes passed to the listener through reportStatus; this class itself sends
     * Configuration and PermissionsFailure.
     */
    public enum Status implements Serializable {
        None,
        SensorTimingIssue,
        AuthenticationFailure,
        MissingSensor,
        ExpiredSDK,
        PermissionsFailure,
        AuthenticationSuccess,
        Configuration
    }

    /**
     * Stores the latest MotionDna object and forwards it to the listener
     * @param motionDna MotionDna Object
     */
    public void receiveMotionDna(MotionDna motionDna) {
        // The reference is stored before the listener runs, so lastMotionDnaReference is already
        // current inside the callback.
        this.lastMotionDnaReference = motionDna;
        motionDnaSDKListener.receiveMotionDna(motionDna);
    }

    /**
     * Forwards network data to the listener's receiveNetworkData method, if it has one
     * @param opcode the network code
     * @param payload the network payload
     */
    public void receiveNetworkData(MotionDna.NetworkCode opcode, Map<String, ? extends Object> payload) {
        // Looked up by reflection, so listeners without a public receiveNetworkData(NetworkCode,
        // Map) simply get nothing; getMethod then throws NoSuchMethodException, which is caught
        // and printed. The declared parameter types must match exactly.
        Class[] parameterTypes = {MotionDna.NetworkCode.class, Map.class};
        Object[] arguments = {opcode, payload};
        try {
            motionDnaSDKListener.getClass().getMethod("receiveNetworkData", parameterTypes).invoke(motionDnaSDKListener, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a network MotionDna to the listener's receiveNetworkData method, if it has one
     * @param motionDna the network MotionDna
     */
    public void receiveNetworkData(MotionDna motionDna) {
        // Same reflective lookup as the other overload, but for a single MotionDna parameter; a
        // missing method is caught and printed.
        Class[] parameterTypes = {MotionDna.class};
        Object[] arguments = {motionDna};
        try {
            motionDnaSDKListener.getClass().getMethod("receiveNetworkData", parameterTypes).invoke(motionDnaSDKListener, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards directly with no null check; a null listener set through setMotionDnaSDKListener
     * would throw here.
     */
    public void reportStatus(Status status, String message) {
        motionDnaSDKListener.reportStatus(status, message);
    }

    /**
     * Accepts null and logs which listener class, if any, will now receive callbacks.
     */
    public void setMotionDnaSDKListener(MotionDnaSDKListener listener) {
        Log.v(MotionDnaSDK.class.getSimpleName(),
                listener != null ? "Callback class: " + listener.getClass().getSimpleName() : "Callback is null");
        this.motionDnaSDKListener = listener;
    }

    /**
     * Latest object seen by receiveMotionDna; null until the first one arrives.
     */
    MotionDna lastMotionDnaReference = null;

    /**
     * Starts MotionDna, see {@link #start(String, HashMap)}
     * @param key your api key
     * @param args a HashMap<String, Object> containing optional parameters
     */
    public void run(String key, HashMap<String, Object> args) {
        // Alias for start(key, args), sharing its single-run guard.
        start(key, args);
    }

    /**
     * Absolute path of the app's private files directory, returned as a String.
     */
    public String getFilesDir() {
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Enables or disables binary file logging
     * @param logFlags true to enable binary file logging
     */
    public void setBinaryFileLoggingEnabled(boolean logFlags){
        jni.setBinaryFileLoggingEnabled(logFlags);
    }

    /**
     * Function to set the routine rate for the user passed callback in milliseconds.
     * @param updateRate The rate the user callback function will be called in milliseconds
     */
    public void setCallbackUpdateRateInMs(double updateRate){
        // Controls how often the core calls back into the listener, in milliseconds.
        jni.setUpdateRateInMs(updateRate);
    }

    /**
     * Sets the rate of network updates in milliseconds.
     * @param rate network update rate in milliseconds
     */
    public void setNetworkUpdateRateInMs(double rate){
        jni.setNetworkUpdateRateInMs(rate);
    }

    /**
     * Sets a ground truth point.
     * @param groundTruthIdentifier value of the ground truth identifier.
     */
    public void setGroundTruthPointWithIdentifier(int groundTruthIdentifier){
        jni.setGroundTruthPointWithIdentifier(groundTruthIdentifier);
    }

    /**
     * Sets a ground truth point with a label and a category.
     * @param groundTruthIdentifier value of the ground truth identifier.
     * @param groundTruthLabel label of the ground truth for easy identification later.
     * @param category the category to classify the ground truth (e.g. library, office, etc).
     */
    public void setGroundTruthPointWithIdentifierLabelAndCategory(int groundTruthIdentifier, String groundTruthLabel, String category){
        // The category and label are passed to the core unchanged, alongside the identifier.
        jni.setGroundTruthPointWithIdentifierLabelAndCategory(groundTruthIdentifier, groundTruthLabel, category);
    }

    /**
     * Sets a ground truth point with a label, a category and a global location.
     * @param groundTruthIdentifier value of the ground truth identifier.
     * @param groundTruthLabel label of the ground truth for easy identification later
     * @param category the category to classify the ground truth (e.g. library, office, etc).
     * @param latitude latitude of the ground truth, should be used in conjunction with longitude
     * @param longitude longitude of the ground truth, should be used in conjunction with latitude
     */
    public void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int groundTruthIdentifier, String groundTruthLabel, String category, double latitude, double longitude){
        // Shares one native call with the Cartesian variant; here x and y are passed as 0.
        jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(groundTruthIdentifier, groundTruthLabel, category, latitude, longitude, 0, 0);
    }

    /**
     * Sets a ground truth point with a label, a category and a cartesian position.
     * @param groundTruthIdentifier value of the ground truth identifier.
     * @param groundTruthLabel label of the ground truth for easy identification later.
     * @param category the category to classify the ground truth (e.g. library, office, etc).
     * @param x x position of the ground truth, should be used in conjunction with y
     * @param y y position of the ground truth, should be used in conjunction with x
     */
    public void setGroundTruthPointWithIdentifierLabelCategoryAndCartesian(int groundTruthIdentifier, String groundTruthLabel, String category, double x, double y){
        // Same native call with latitude and longitude passed as 0 and the Cartesian position in
        // the last two slots.
        jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(groundTruthIdentifier, groundTruthLabel, category, 0, 0, x, y);
    }

    /**
     * Reconfigure Torbenix, assumes that run has already been called
     * @param configuration HashMap <String, Object> with the key and object pair
     */
    public void configure(HashMap<String, Object> configuration){
        // Passes the map straight to the core; it expects start to have created jni.
        jni.configure(configuration);
    }

    /**
     * Function to set the header attributes of the data file being recorded
     * @param attributes the header attributes
     */
    public void configureHeaderAttributes(MotionDnaHeaderAttributes attributes) {
        jni.configureHeaderAttributes(attributes);
    }

    /**
     * Enabled Torbenix Core to use backpropagation
     */
    public void setBackpropagationEnabled(boolean setBackpropagation){
        // Both backpropagation switches and the buffer size are delegated to the core without
        // local state.
        jni.setBackpropagationEnabled(setBackpropagation);
    }

    /**
     * Enabled Torbenix Correction Backpropagation
     */
    public void setCorrectionBackpropagationEnabled(boolean setCorrectionBackpropagation){
        jni.setCorrectionBackpropagationEnabled(setCorrectionBackpropagation);
    }

    /**
     * Set the number of objects to store in the backpropagation buffer.
     * @param size number of object
     */
    public void setBackpropagationBufferSize(int size){
        jni.setBackpropagationBufferSize(size);
    }

    /**
     * Records an observation
     * @param observationType the observation type
     * @param observationResult the results of the observation
     */
    public void recordObservation(int observationType, double observationResult){
        jni.recordObservation(observationType, observationResult);
    }

    /**
     * These underscore methods are direct delegates to the core's UDP functions and keep no state
     * on this side.
     */
    public void _sendUDPPacket(String packet) {
        jni.sendUDPPacket(packet);
    }

    public void _sendUDPQueryRooms(String[] rooms) {
        jni.sendUDPQueryRooms(rooms);
    }

    public void _setUDPRoom(String room) {
        jni.setUDPRoom(room);
    }

    public void _startUDP() {
        jni.startUDP();
    }

    public void _startUDP(String room) {
        jni.startUDPRoom(room);
    }

    public void _startUDP(String room, String host, String port) {
        jni.startUDPRoomAtHostAndPort(room, host, port);
    }

    public void _startUDPHostAndPort(String host, String port) {
        jni.startUDPHostAndPort(host, port);
    }

    public void _stopUDP() {
        jni.stopUDP();
    }

    /**
     * Returns true only if all four permissions are granted; the variable named internet actually
     * checks ACCESS_NETWORK_STATE.
     */
    public static boolean checkMotionDnaPermissions(Context context) {
        boolean internet = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean wifi = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

        return (fine&&coarse&&internet&&wifi);
    }
    /////////////////////////
    /// SENSORS
    /////////////////////////

    /**
     * Configurations to start internal sensors
     */
    void configureSensors() {
        // With no listener, the method returns before creating jni or registering any sensor.
        if (motionDnaSDKListener == null) {
            return; // technically an error state somehow
        }

        // A new core object is created on every start, tied to this instance and the app context.
        jni = new MotionDnaJNI(this, getApplicationContext());

        // Runtime permissions apply from API 23; missing ones only cause a warning, and setup
        // continues with reduced features.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!checkMotionDnaPermissions(getApplicationContext())){
                Log.w(MotionDnaSDK.class.getSimpleName(), "MotionDna: Warning -- Not all permissions have not been granted, therefore not all MotionDna features are available.");
            }
        }

        locationManager = (LocationManager) applicationContext_.getSystemService(Context.LOCATION_SERVICE);

        mSensorManager = (SensorManager) applicationContext_.getSystemService(Context.SENSOR_SERVICE);
        // enable rotation vector or enable others

        if(mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!=null && mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!=null) {
            // With both sensors present, rotation vector events produce the heading and magnetic
            // field events supply the raw vector sent along with it, both at game rate.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        }
        else {
            // Fallback when either sensor is missing: the legacy orientation sensor's first value
            // is used directly as the heading.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }

        // Re-registers the Wi-Fi listener on each start if scanning was enabled earlier, using the
        // stored wifiScanRate.
        if(wifiScanEnabled)
            WifiScanner.addListener(getApplicationContext(), this, wifiScanRate);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the standard "level" extra of the intent; a missing extra yields 0.
        currentBatteryState_ = intent.getIntExtra("level", 0);
    }

    @Override
    public void onScanResult(List<android.net.wifi.ScanResult> results) {
        // Each access point becomes a JSON object; channel width and centre frequencies need API
        // 23 and the timestamp API 17. Any failure is printed and that batch is dropped.
        try {
            JSONArray scanResultArray = new JSONArray();
            for (android.net.wifi.ScanResult result : results) {
                JSONObject scanResultJSON = new JSONObject();
                scanResultJSON.put("SSID", result.SSID);
                scanResultJSON.put("BSSID", result.BSSID);
                scanResultJSON.put("capabilities", result.capabilities);
                scanResultJSON.put("level", result.level);
                scanResultJSON.put("frequency", result.frequency);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResultJSON.put("channelWidth", result.channelWidth);
                    scanResultJSON.put("centerFreq0", result.centerFreq0);
                    scanResultJSON.put("centerFreq1", result.centerFreq1);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    scanResultJSON.put("timestamp", result.timestamp);
                }
                scanResultArray.put(scanResultJSON);
            }
            jni.sendWifiScanResults(scanResultArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops null fixes and any fix whose latitude or longitude is exactly 0, so a fix lying on
        // the equator or the prime meridian is also ignored.
        if(location == null || location.getLatitude() == 0 || location.getLongitude() == 0){
            return;
        }
        lastGpsLocation = location;
        // Only a signal is sent; the handler reads lastGpsLocation when it runs, so two fixes
        // arriving before it runs both log the newer one.
        gpsLocationToJni.sendEmptyMessage(0);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so fixes
     * are logged on that thread.
     */
    Handler gpsLocationToJni = new Handler(){
        public void handleMessage(Message msg){
            int provider = 0;
            // Provider codes passed as a char: network 1, gps 2, passive 3, anything else 0.
            // Example: a GPS fix with 5 m accuracy and no bearing sends provider 2, accuracy 5 and
            // bearing -1.
            if(lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) provider = 1;
            else if(lastGpsLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) provider = 2;
            else if(lastGpsLocation.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) provider = 3;

            // Missing fields are sent as -1; vertical accuracy is available only from API 26, so
            // below that it is always -1. The heading and its accuracy come from the latest sensor
            // callbacks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(
                    lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(),
                    mMagneticHeading, mHeadingAccuracy,
                    lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() : -1.0d,
                    lastGpsLocation.hasVerticalAccuracy() ? lastGpsLocation.getVerticalAccuracyMeters() : -1.0d,
                    lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() : -1.0d,
                    lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0d,
                    lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0d, lastGpsLocation.getTime(),
                    lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER),
                    (char) provider);
            }
            else {
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(
                    lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(),
                    mMagneticHeading, mHeadingAccuracy,
                    lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() : -1.0f,
                    -1,
                    lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() : -1.0f,
                    lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0f,
                    lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0f, lastGpsLocation.getTime(),
                    lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER),
                    (char) provider);
            }
        }
    };

    /**
     * Checks the required permissions on Android M and above.
     * @return true if all required permissions are granted or the version does not need them
     */
    private boolean checkPermissionsAndVersion() {
        // Below API 23 permissions are granted at install time, so the check reports true there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkMotionDnaPermissions(getApplicationContext());
        }
        return true;
    }

    /**
     * Required by LocationListener; provider status and enable/disable events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    private SensorManager mSensorManager = null;
    /**
     * Sized 16 so the rotation matrix is kept in 4x4 form, which getRotationMatrixFromVector,
     * remapCoordinateSystem and getOrientation all accept; input and output of the remap must be
     * the same size.
     */
    private final float[] mRotationMatrix = new float[16];
    private float[] mRemappedMatrix = new float[16];
    /**
     * Azimuth, pitch and roll in radians; only the azimuth at index 0 becomes the heading.
     */
    private float[] mOrientation = new float[3];

    private float[] mTruncatedRotationVector = new float[4];
    /**
     * Copies the first four rotation vector components into a reused buffer before building the
     * rotation matrix.
     */
    private void getRotationMatrixFromTruncatedVector(float[] vectors) {
        System.arraycopy(vectors, 0, mTruncatedRotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mTruncatedRotationVector);
    }

    /**
     * Sensor accuracy for the magnetic field or orientation sensor, -1 until one is reported;
     * volatile because sensor callbacks and the GPS logging handler both read it.
     */
    private volatile int mHeadingAccuracy = -1;
    /**
     * Latest heading in degrees from the rotation vector path, -1 until the first event; it is
     * sent with every GPS fix.
     */
    private volatile float mMagneticHeading = -1f;
    /**
     * Raw magnetic field vector from the latest TYPE_MAGNETIC_FIELD event, sent with each heading
     * update; it stays zero when only the orientation sensor is used.
     */
    private float[] mHeadingMagneticField = new float[3];

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Heading is built from the rotation vector after correcting for the current screen
        // rotation, then sent to the core with the latest accuracy and magnetic field vector.
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // calculate the rotation matrix
            if (event.values.length > 4) {
                // only the first 4 values of the rotation vector are used
                getRotationMatrixFromTruncatedVector(event.values);
            } else {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            }

            // remap the coordinate system to match the screen rotation
            WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenRotation = display.getRotation();

            switch (screenRotation) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
                case Surface.ROTATION_0:
                default:
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
            }
            // Normalises the azimuth to 0 up to but not including 360. Example: an azimuth of -π/2
            // gives -90, -90 % 360 = -90, +360 = 270, and 270 % 360 = 270.
            double heading = (Math.toDegrees(mOrientation[0]) % 360 + 360) % 360;
            mMagneticHeading = (float) heading;

            if(jni != null)
                jni.updateMag(heading, mHeadingAccuracy,
                    mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
        }

        // The orientation sensor already reports an azimuth in degrees, so its first value is sent
        // unchanged and mMagneticHeading is not updated on this path.
        if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            double heading = event.values[0];
            if(jni != null)
                jni.updateMag(heading, mHeadingAccuracy,
                        mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
        }

        if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)
        {
            // Only stored here; the vector goes to the core with the next heading update.
            mHeadingMagneticField = event.values;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetic field and orientation sensor accuracy is kept, since those are the sensors
        // that give the heading.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensor.getType() == Sensor.TYPE_ORIENTATION) {
            mHeadingAccuracy = accuracy;
        }
    }


    /**
     * Binds and unbinds through the application context so the binding is not tied to an activity.
     */
    public boolean bindService(Intent service, ServiceConnection conn,
                               int flags) {
        return getApplicationContext().bindService(service, conn, flags);
    }

    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }

    /**
     * Alias for start(key), sharing its guard and lock.
     */
    public synchronized void runMotionDna(final String key) {
       start(key);
    }

    /**
     * Start the MotionDna Instance
     * @param key your api key
     */
    public synchronized void start(final String key) {
        // Order matters: configureSensors creates jni, which the next lines use, and the handler
        // must exist before NMEA, GNSS or provider changes can be posted. The flag is cleared only
        // after all steps, so repeated calls do nothing until stop.
        if (needsRunMotionDna) {
            configureSensors();
            motionDnaSDKHandlerThread = new HandlerThread("General");
            motionDnaSDKHandlerThread.start();
            motionDnaSDKGeneralHandler = new Handler(motionDnaSDKHandlerThread.getLooper());
            jni.start(key, jni.getDeviceID());
            configureBluetoothInfo();
            needsRunMotionDna = false;
        }
    }

    /**
     * Start the MotionDna Instance with a configuration
     * @param key your api key
     * @param args the HashMap containing the optional parameters
     */
    public void start(String key, HashMap<String, Object> args) {
        // Same sequence as start(key) but calls startWithConfiguration with the args map; this
        // overload is not synchronized.
        if (needsRunMotionDna) {
            configureSensors();
            motionDnaSDKHandlerThread = new HandlerThread("General");
            motionDnaSDKHandlerThread.start();
            motionDnaSDKGeneralHandler = new Handler(motionDnaSDKHandlerThread.getLooper());
            jni.startWithConfiguration(key, jni.getDeviceID(), args);
            configureBluetoothInfo();
            needsRunMotionDna = false;
        }
    }

    /**
     * Stop the MotionDna Instance and release its listeners
     */
    public synchronized void stop() {
        // stop before any start, or a second stop, returns at once.
        if (needsRunMotionDna) {
            return;
        }
        // Each unregister step runs before the handler thread is quit below. The GNSS and NMEA
        // changes are posted to that thread, and quitSafely runs them before the thread ends.
        unregisterGnssOrGpsStatus();
        unregisterNmea();
        unregisterCell();
        unregisterBluetooth();
        // Posts the OFF transition to the handler thread, which removes location updates and turns
        // Wi-Fi scanning off before quitSafely lets that thread finish.
        setExternalPositioningStateInternal(MotionDna.ExternalPositioningState.OFF);
        lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
        // Removes the sensor listeners and Wi-Fi listener, turns the foreground service off, and
        // then stops the core.
        mSensorManager.unregisterListener(this);
        WifiScanner.removeListener(this);
        setForegroundServiceEnabled(false);
        jni.stop();
        // Unregistering a receiver that was never registered throws; the exception is swallowed so
        // stop still completes.
        try {
            applicationContext_.unregisterReceiver(this);
        } catch (Exception e) {
        }
        // Clearing the handler makes the later configure and provider calls return early until the
        // next start creates a new thread.
        if (motionDnaSDKHandlerThread != null) {
            motionDnaSDKHandlerThread.quitSafely();
            motionDnaSDKGeneralHandler = null;
            motionDnaSDKHandlerThread = null;
        }
        // Re-arms start so a later call performs the full setup again.
        needsRunMotionDna = true;
    }

    /**
     * Cancels the poll and stops telephony callbacks but leaves cellInfoEnabled and the stored
     * references as they are.
     */
    public void unregisterCell() {
        if (telephonyTimer != null) {
            telephonyTimer.cancel();
        }
        // unregister from cell info
        if (telephonyManager != null) {
            telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Timer first, then the scan, so no flush tick runs against a stopped scan; clearing
     * scanCallback lets configureBluetoothInfo take its enable path again.
     */
    public void unregisterBluetooth(){
        if (bleTimer != null) {
            bleTimer.cancel();
            bleTimer = null;
        }
        // The scan is set up again by the next start while bluetooth info stays enabled.
        if(mBluetoothScanner != null && scanCallback != null){
            mBluetoothScanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    /**
     * Switches location providers and Wi-Fi scanning on the handler thread; once the state is set
     * to anything other than OFF, it also turns on GNSS or GPS status updates.
     */
    public void setExternalPositioningStateInternal(MotionDna.ExternalPositioningState state) {
        if (motionDnaSDKGeneralHandler == null)
            return;

            motionDnaSDKGeneralHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Applying the same state twice does nothing, comparing against the state
                    // recorded by the last successful run.
                    if (lastKnownExternalPositioningState == state) {
                        return; // nothing to do here
                    }
                    try {
                        // OFF removes all location updates from this listener and turns Wi-Fi
                        // scanning off, then returns before the GNSS step below, so status updates
                        // are not enabled in this case.
                        if (state == MotionDna.ExternalPositioningState.OFF) {
                            locationManager.removeUpdates(MotionDnaSDK.this);
                            setWifiScanEnabled(false);
                            lastKnownExternalPositioningState = state;
                            return;
                        } else {

                            // Only HIGH_ACCURACY asks for provider updates, with 0 ms and 0 m
                            // minimums so every fix is delivered; a disabled provider is skipped.
                            if (state == MotionDna.ExternalPositioningState.HIGH_ACCURACY) {
                                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MotionDnaSDK.this);
                                }

                                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, MotionDnaSDK.this);
                                }
                            }

                            // Re-registers the Wi-Fi listener for any state other than OFF if
                            // scanning is wanted and not already active.
                            if (wifiScanEnabled && !WifiScanner.listenerIsRegistered(MotionDnaSDK.this)) {
                                WifiScanner.addListener(getApplicationContext(), MotionDnaSDK.this, wifiScanRate);
                            }
                        }

                        lastKnownExternalPositioningState = state;
                    } catch (Exception e) {
                        // The recorded state is not updated on failure; the listener gets
                        // PermissionsFailure with the permission message only when fine location
                        // is missing, and with null otherwise.
                        e.printStackTrace();
                        String msg = null;
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            msg = ERROR_DESCRIPTION_GPS_PERMISSION;
                        }
                        motionDnaSDKListener.reportStatus(Status.PermissionsFailure, msg);
                    }
                    // turn on gnss or gps status updates
                    setGnssOrGpsStatusEnabled(true);
                }
            });
    }

    /**
     * Pre-N satellite listener; non-null while registered.
     */
    NavGpsStatusListener navGpsStatusListener = null;
    /**
     * API 24+ GNSS callbacks; both are set and cleared together by configureGnssOrGpsStatus.
     */
    GnssStatus.Callback mGnssStatusCallback = null;
    GnssMeasurementsEvent.Callback mGnssMeasurementEventCallback = null;
    GpsStatus.NmeaListener nmeaListener = null;
    /**
     * NMEA listener for API 24+; non-null while registered by configureNmea.
     */
    OnNmeaMessageListener onNmeaMessageListener = null;
}
