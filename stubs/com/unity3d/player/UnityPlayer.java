package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (not the Unity engine): the host sets currentActivity, and each
 * message sent to a game object is kept, in order, and logged.
 */
public class UnityPlayer {
  public static Activity currentActivity;

  /** The messages sent so far, each as {gameObject, method, message}. */
  public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

  public static void UnitySendMessage(String gameObject, String method, String message) {
    messages.add(new String[] {gameObject, method, message});
    Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
  }
}
