package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;

/**
 * Base of MotionDnaSDK: a BroadcastReceiver (battery updates are registered on it) that holds the
 * bridge to the native core, created when the SDK starts.
 */
public abstract class MotionDnaSDK_ext extends BroadcastReceiver {
  protected MotionDnaJNI jni;

  public MotionDnaSDK_ext(MotionDnaSDKListener motionDnaSDKListener) {
  }
}
