package examples;

import com.quadarix.mapssdk.QuadaRix;

import mapsbackend.MapsBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the replacement maps backend, initialises the maps SDK with the sample key "demo" and
 * prints what it resolved; then does the same with a key the backend refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsExample {

    static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static void initialize(String key) throws Exception {
        System.out.println("backend: " + MapsBackend.shared().baseUrl());
        QuadaRix.initialize(RuntimeEnvironment.getApplication(), key);
        await(() -> QuadaRix.getLanguage() != null);
    }

    @Test
    public void run() throws Exception {
        initialize("demo");
        System.out.println("initialized: " + QuadaRix.isInitialized() + ", API key valid: " + QuadaRix.isAPIKeyValid());
        System.out.println("solution: " + QuadaRix.getSolutionInfo().getName());
        System.out.println("language: " + QuadaRix.getLanguage() + " (default " + QuadaRix.getDefaultLanguage()
                + ", available " + QuadaRix.getAvailableLanguages() + ")");
        QuadaRix.setLanguage("da");
        System.out.println("language set to: " + QuadaRix.getLanguage());
        QuadaRix.onApplicationTerminate();
        System.out.println("after terminate, initialized: " + QuadaRix.isInitialized());

        initialize("not-a-customer");
        await(() -> !QuadaRix.isAPIKeyValid());
        System.out.println("refused key 'not-a-customer', API key valid: " + QuadaRix.isAPIKeyValid());
        QuadaRix.onApplicationTerminate();
    }
}
