/*
 * Runs the motion SDK once under Robolectric. It builds the SDK with an anonymous listener that
 * prints each motion update (its id and its global latitude and longitude) and each status report
 * with its message. It then prints the SDK version and build, calls start with a sample key and
 * calls stop straight after.
 */
package examples;

import com.torbenix.motiondnaapi.MotionDna;
import com.torbenix.motiondnaapi.MotionDnaSDK;
import com.torbenix.motiondnaapi.MotionDnaSDKListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Creates the motion SDK with a listener, starts it with a key and prints what the listener gets. */
@RunWith(RobolectricTestRunner.class)
public class MotionDnaExample {

  @Test
  public void run() {
    MotionDnaSDK sdk = new MotionDnaSDK(RuntimeEnvironment.getApplication(), new MotionDnaSDKListener() {
      @Override
      public void receiveMotionDna(MotionDna motionDna) {
        System.out.println("motion: " + motionDna.getID() + " at " + motionDna.getLocation().global.latitude
            + "," + motionDna.getLocation().global.longitude);
      }

      @Override
      public void reportStatus(MotionDnaSDK.Status status, String message) {
        System.out.println("status: " + status + " - " + message);
      }
    });
    // Version and build are static calls made before start, so they print whatever start later
    // reports.
    System.out.println("SDK " + MotionDnaSDK.SDKVersion() + " (" + MotionDnaSDK.SDKBuild() + ")");
    System.out.println("starting with key 'example-key'");
    sdk.start("example-key");
    sdk.stop();
  }
}
