/*
 * Stand-in for the native motion engine libmotionDNAApi (not the engine itself).
 *
 * It binds every native method of com.torbenix.motiondnaapi.MotionDnaJNI so the SDK can load and
 * run. start and startWithConfiguration are the engine's licence check: this stand-in always
 * refuses, answering through MotionDnaJNI.reportStatus with AuthenticationFailure (ordinal 2).
 * Every other native does nothing or returns a plain value; device id and model are asked of the
 * Java side, as the engine does.
 */
#include <jni.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_torbenix_motiondnaapi_MotionDnaJNI_##name
#define AUTHENTICATION_FAILURE 2

static void refuse(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID report = (*env)->GetMethodID(env, cls, "reportStatus", "(ILjava/lang/String;)V");
    if (report == NULL) return;
    jstring message = (*env)->NewStringUTF(env, "Authentication failed: this engine stand-in grants no licence");
    (*env)->CallVoidMethod(env, self, report, AUTHENTICATION_FAILURE, message);
}

static jstring ask_java(JNIEnv *env, jobject self, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    if (id == NULL) return NULL;
    return (jstring) (*env)->CallObjectMethod(env, self, id);
}

FN(void, start)(JNIEnv *env, jobject self, jstring key, jstring secret) { refuse(env, self); }
FN(void, startWithConfiguration)(JNIEnv *env, jobject self, jstring key, jstring secret, jobject configuration) { refuse(env, self); }

FN(jstring, activeLogFilePath)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
FN(jstring, activeLogFilename)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
FN(jstring, SDKVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "0.0.0"); }
FN(jstring, SDKBuild)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in"); }
FN(jstring, checkSDKVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "0.0.0"); }
FN(jstring, getCoreDeviceID)(JNIEnv *env, jobject self) { return ask_java(env, self, "getDeviceID"); }
FN(jstring, getDeviceModel)(JNIEnv *env, jobject self) { return ask_java(env, self, "nativeGetDeviceModel"); }

FN(void, configure)(JNIEnv *env, jobject self, jobject configuration) {}
FN(void, stop)(JNIEnv *env, jobject self) {}
FN(void, resume)(JNIEnv *env, jobject self) {}
FN(void, pause)(JNIEnv *env, jobject self) {}
FN(void, reset)(JNIEnv *env, jobject self) {}
FN(jdouble, getLastTimestamp)(JNIEnv *env, jobject self) { return 0; }
FN(void, setNetworkUpdateRateInMs)(JNIEnv *env, jobject self, jdouble rate) {}
FN(void, setUpdateRateInMs)(JNIEnv *env, jobject self, jdouble rate) {}
FN(void, setGroundTruthPointWithIdentifier)(JNIEnv *env, jobject self, jint id) {}
FN(void, setGroundTruthPointWithIdentifierLabelAndCategory)(JNIEnv *env, jobject self, jint id, jstring label, jstring category) {}
FN(void, setGroundTruthPointWithIdentifierLabelCategoryAndLocation)(JNIEnv *env, jobject self, jint id, jstring label, jstring category,
        jdouble latitude, jdouble longitude, jdouble altitude, jdouble heading) {}
FN(jboolean, setGlobalPositionAndHeading)(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble heading, jboolean indoor) { return JNI_FALSE; }
FN(void, recordObservation)(JNIEnv *env, jobject self, jint tag, jdouble magnitude) {}
FN(void, recordBluetoothInfo)(JNIEnv *env, jobject self, jlong clock, jstring address, jint rssi) {}
FN(void, recordCellInfo)(JNIEnv *env, jobject self, jstring cellInfo) {}
FN(void, recordGpsStatus)(JNIEnv *env, jobject self, jobject satellites) {}
FN(void, recordNMEAMessage)(JNIEnv *env, jobject self, jlong clock, jstring message) {}
FN(void, sendGnssResults)(JNIEnv *env, jobject self, jstring message) {}
FN(void, sendGnssChangedStatus)(JNIEnv *env, jobject self, jstring status) {}
FN(void, sendWifiScanResults)(JNIEnv *env, jobject self, jstring message) {}
FN(void, log)(JNIEnv *env, jobject self, jstring message) {}
FN(void, inputMotion)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e,
        jdouble f, jdouble g, jdouble h, jdouble i, jdouble j) {}
FN(void, inputGlobalCoordinates)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d) {}
FN(void, updateMag)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) {}
FN(void, setGlobalHeading)(JNIEnv *env, jobject self, jdouble heading) {}
FN(void, setCartesianHeading)(JNIEnv *env, jobject self, jdouble heading) {}
FN(void, setCartesianPosition)(JNIEnv *env, jobject self, jdouble x, jdouble y) {}
FN(void, setLocationInitializationType)(JNIEnv *env, jobject self, jint type) {}
FN(jint, getVerticalMotion)(JNIEnv *env, jobject self) { return 0; }
FN(jboolean, isMapAvailable)(JNIEnv *env, jobject self) { return JNI_FALSE; }
FN(void, setMotionOverrideString)(JNIEnv *env, jobject self, jstring data) {}
FN(void, startUDPHostAndPort)(JNIEnv *env, jobject self, jstring host, jstring port) {}
FN(void, startUDP)(JNIEnv *env, jobject self) {}
FN(void, stopUDP)(JNIEnv *env, jobject self) {}
FN(void, startUDPRoomAtHostAndPort)(JNIEnv *env, jobject self, jstring room, jstring host, jstring port) {}
FN(void, startUDPRoom)(JNIEnv *env, jobject self, jstring room) {}
FN(void, setUDPRoom)(JNIEnv *env, jobject self, jstring room) {}
FN(void, sendUDPPacket)(JNIEnv *env, jobject self, jstring packet) {}
FN(void, sendUDPQueryRooms)(JNIEnv *env, jobject self, jobjectArray rooms) {}
FN(void, setCorrectionBackpropagationEnabled)(JNIEnv *env, jobject self, jboolean enabled) {}
FN(void, setBackpropagationEnabled)(JNIEnv *env, jobject self, jboolean enabled) {}
FN(void, setBackpropagationBufferSize)(JNIEnv *env, jobject self, jint size) {}
FN(void, logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity)(JNIEnv *env, jobject self,
        jdouble a, jdouble b, jdouble c, jdouble d, jdouble e, jdouble f, jdouble g, jdouble h, jdouble i, jdouble j,
        jboolean magnetometerHeading, jchar mode) {}
FN(void, setBinaryFileLoggingEnabled)(JNIEnv *env, jobject self, jboolean enabled) {}
FN(void, writeHeaderAttributes)(JNIEnv *env, jobject self, jstring header) {}
