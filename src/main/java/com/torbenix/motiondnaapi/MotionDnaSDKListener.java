package com.torbenix.motiondnaapi;

/**
 * Receives the SDK's results and status. A listener may also declare public
 * receiveNetworkData(MotionDna.NetworkCode, Map) and receiveNetworkData(MotionDna) methods; the SDK
 * finds those by reflection.
 */
public interface MotionDnaSDKListener {
  void receiveMotionDna(MotionDna motionDna);

  void reportStatus(MotionDnaSDK.Status status, String message);
}
