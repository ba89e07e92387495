/*
 * Exercises the static MotionDnaPlugin against a UnityPlayer that keeps each sent message as a
 * three-string array: receiver, method and payload. A refused start arrives as a
 * FailedToAuthenticate message. Results injected through the plugin's SDK bridge become
 * ReceivedMotionDna messages carrying the device id, and getDeviceJson returns that device's data,
 * or {} for an unknown id. A stop followed by another start is refused again.
 */
package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaPluginTest {

  @Test
  public void unityStartGetsTheRefusalAndResultsAsMessages() throws Exception {
    // Gives the plugin a live activity. The message list is static, so it is cleared first to make
    // the indices below count from this test.
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.messages.clear();
    MotionDnaPlugin.start("unity-key");
    String[] refused = UnityPlayer.messages.get(0);
    assertEquals("MotionDna", refused[0]);
    assertEquals("FailedToAuthenticate", refused[1]);
    assertTrue(refused[2].startsWith("Authentication failed"));

    MotionDnaPlugin.setGlobalPosition(52.1, 4.3);
    MotionDnaPlugin.setCallbackUpdateRateInMs(100);
    // The plugin keeps its SDK in a private static field, read by reflection with a null target so
    // engine results can be fed through its jni bridge.
    Field field = MotionDnaPlugin.class.getDeclaredField("unityMotionDna");
    field.setAccessible(true);
    MotionDnaSDK sdk = (MotionDnaSDK) field.get(null);
    sdk.jni.receiveResultData("{\"value0\":{\"xyz\":{\"x\":1,\"y\":2,\"z\":0},\"location\":{\"latitude\":52.1,"
        + "\"longitude\":4.3},\"quaternion\":{\"w\":1,\"x\":0,\"y\":0,\"z\":0},\"heading\":90,\"localHeading\":45,"
        + "\"id\":\"peer\",\"source\":5}}");
    assertEquals("ReceivedMotionDna", UnityPlayer.messages.get(1)[1]);
    assertEquals("peer", UnityPlayer.messages.get(1)[2]);
    JSONObject device = new JSONObject(MotionDnaPlugin.getDeviceJson("peer"));
    // Source 5, which the SDK decodes as high accuracy, appears in nativeDevice as the number 1.
    assertEquals(1, device.getJSONObject("nativeDevice").getInt("globalLocationAccuracy"));
    assertEquals(90, device.getJSONObject("global").getDouble("heading"), 0);
    assertEquals("{}", MotionDnaPlugin.getDeviceJson("nobody"));

    MotionDnaPlugin.stopMotionDna();
    MotionDnaPlugin.start("unity-key");
    // Index 2 shows the restart after stop is refused again with a new message, rather than being
    // ignored.
    assertEquals("FailedToAuthenticate", UnityPlayer.messages.get(2)[1]);
    MotionDnaPlugin.stopMotionDna();
  }
}
