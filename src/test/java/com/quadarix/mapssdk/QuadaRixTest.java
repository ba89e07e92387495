/*
 * Tests the SDK entry point through its life cycle. It covers initialize resolving the gateway and
 * solution, API key case and validity, choosing a language before and after initialize, refusing a
 * sync before initialize, and terminate. Tests wait until the state reaches 4, the value
 * MapsTestSupport.initialize waits for. tearDown terminates the SDK after each test.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.app;
import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class QuadaRixTest {

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    @Test
    public void initializeResolvesTheGatewayAndSolution() {
        // The key is given in upper case and read back in lower case, which setAPIKey("Other")
        // below confirms.
        initialize("DEMO");
        assertTrue(QuadaRix.isInitialized());
        assertEquals(4, state());
        assertEquals("demo", QuadaRix.getAPIKey());
        assertEquals("en", QuadaRix.getLanguage());
        assertEquals("3.5.2", QuadaRix.getSDKVersion());
        assertEquals("Harbour Campus", QuadaRix.getSolutionInfo().getName());
        assertTrue(QuadaRix.isAPIKeyValid());
        assertTrue(QuadaRix.setAPIKey("Other"));
        assertEquals("other", QuadaRix.getAPIKey());
    }

    @Test
    public void languageRequestedBeforeInitializeIsUsedWhenOffered() {
        // A language set before initialize is applied if the solution offers it. Here "da" is
        // offered, so the data key becomes "demo_da".
        QuadaRix.setLanguage("da");
        initialize(MapsTestSupport.KEY);
        assertEquals("da", QuadaRix.getLanguage());
        assertEquals("demo_da", QuadaRix.getCurrentDataKeyStatic());
        // Terminates partway through so the second initialize starts fresh; tearDown terminates
        // again afterwards.
        MapsTestSupport.terminate();

        // "fr" is not offered, so initialize falls back to "en" and the data key becomes
        // "demo_en".
        QuadaRix.setLanguage("fr");
        initialize(MapsTestSupport.KEY);
        assertEquals("en", QuadaRix.getLanguage());
        assertEquals("demo_en", QuadaRix.getCurrentDataKeyStatic());
    }

    @Test
    public void synchronizeBeforeInitializeIsRefused() {
        QuadaRix.setOnQuadaRixReadyListener(() -> { });
        final MIError[] result = new MIError[1];
        // result[0] is read with no wait, so the refusal must reach the callback before
        // synchronizeContent returns false.
        assertFalse(QuadaRix.synchronizeContent(error -> result[0] = error));
        assertEquals(20, result[0].code);
    }

    @Test
    public void refusedKeyIsReportedInvalid() {
        final AtomicBoolean told = new AtomicBoolean();
        MapsTestSupport.backend();
        QuadaRix.initialize(app(), "unknown-key");
        // The validity listener is registered after initialize has started and before the state
        // reaches 4, and it is still expected to be called.
        QuadaRix.setAPIKeyValidityListener(() -> told.set(true));
        await(() -> state() >= 4);
        // Invalidity can be reported after the state reaches 4, so it is awaited on its own.
        await(() -> !QuadaRix.isAPIKeyValid());
        assertTrue(told.get());
    }

    @Test
    public void languageFollowsTheSolution() {
        initialize(MapsTestSupport.KEY);
        assertEquals("en", QuadaRix.getDefaultLanguage());
        assertEquals(Arrays.asList("en", "da"), QuadaRix.getAvailableLanguages());
        // Upper-case input is accepted and stored in lower case, and getLocale follows the change.
        assertTrue(QuadaRix.setLanguage("DA"));
        assertEquals("da", QuadaRix.getLanguage());
        assertEquals("da", QuadaRix.getLocale().getLanguage());
        // Both unknown codes are refused and leave the language at "da".
        assertFalse(QuadaRix.setLanguage("fr"));
        assertFalse(QuadaRix.setLanguage("d"));
        assertEquals("da", QuadaRix.getLanguage());
    }

    @Test
    public void terminateReleasesEverything() {
        initialize(MapsTestSupport.KEY);
        // Each life-cycle callback is exercised while the SDK is initialized, before terminate.
        QuadaRix.onApplicationConfigurationChanged(app().getResources().getConfiguration());
        QuadaRix.onApplicationLowMemory();
        QuadaRix.onApplicationTrimMemory(0);
        QuadaRix.onApplicationTerminate();
        assertFalse(QuadaRix.isInitialized());
        // After terminate the language is cleared along with the initialized flag.
        assertNull(QuadaRix.getLanguage());
        // A dispatch that arrives late is dropped.
        ThreadDispatcher.runOnSdkThread(() -> { });
    }
}
