/*
 * Plays the host engine's side of the plug-in. It installs a Robolectric-built activity as
 * UnityPlayer.currentActivity and calls MotionDnaPlugin.start. It then prints each queued entry of
 * UnityPlayer.messages as object.method("argument") before stopping.
 */
package examples;

import android.app.Activity;

import com.torbenix.motiondnaapi.MotionDnaPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Does Unity's part for the plug-in and prints the messages sent back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

  @Test
  public void run() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    System.out.println("Unity calls MotionDnaPlugin.start(\"unity-key\")");
    MotionDnaPlugin.start("unity-key");
    for (String[] message : UnityPlayer.messages) {
      System.out.println("to Unity: " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
    }
    MotionDnaPlugin.stopMotionDna();
  }
}
