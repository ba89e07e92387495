/*
 * Base class for MotionDnaJNI; its constructor ignores both arguments and holds no state.
 */
package com.torbenix.motiondnaapi;

import android.content.Context;

public abstract class MotionDnaJNI_ext {
  public MotionDnaJNI_ext(MotionDnaSDK motionDnaApplication, Context applicationContext){
  }
}
