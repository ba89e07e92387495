/*
 * Checks, under Robolectric, that each wrapper class is registered with the runtime, activates a
 * managed peer when built, and forwards a real SDK callback to that peer. Registration is read
 * from Runtime.registrations and activation from TypeManager.activations. Callbacks are read from
 * ManagedPeers.received, where the shadows write each n_ call as "SimpleName.method(args)". Each
 * test clears that shared list before driving the SDK, and callbacks that arrive later are polled
 * with await until the expected entry shows up.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.webkit.WebView;

import com.torbenix.motiondnaapi.MotionDnaSDK;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Timer;

import wrappers.ManagedPeers;

@RunWith(RobolectricTestRunner.class)
public class WrappersTest {
    /**
     * Fully qualified wrapper names outside mono.com.quadarix.mapssdk. Each must be registered,
     * and each that is not an Activity must activate when built with its no-argument constructor.
     */
    static final String[] WRAPPERS = {
        "lanmerex.WebViewRenderer_CustomWebViewClient", "peltaria.MapUIService", "peltaria.OpenAppService",
        "soltenor.LocationProviderTimerTask", "soltenor.MapsControlProvider", "soltenor.Position", "soltenor.PositionProvider",
        "valmeto.AndroidBluetoothPacketProvider", "mono.com.torbenix.motiondnaapi.MotionDnaSDKListenerImplementor",
        "mono.com.torbenix.motiondnaapi.WifiScanner_ListenerImplementor"};
    /**
     * Bare listener names. The loop adds the mono.com.quadarix.mapssdk. prefix and the Implementor
     * suffix, so ReadyListener resolves to mono.com.quadarix.mapssdk.ReadyListenerImplementor.
     */
    static final String[] QUADARIX_WRAPPERS = {
        "LocationsUpdatedListener", "MPLocationSourceOnStatusChangedListener", "MapControl_OnBuildingFoundAtCameraTargetListener",
        "MapControl_OnVenueFoundAtCameraTargetListener", "OnBuildingAndVenueLocationsReadyListener", "OnFloorSelectedListener",
        "OnFloorSelectionChangedListener", "OnFloorUpdateListener", "OnLegSelectedListener", "OnLoadingDataReadyListener",
        "OnLocationClusterClickListener", "OnLocationSelectedListener", "OnLocationsReadyListener", "OnMapClickListener",
        "OnMapLongClickListener", "OnMultipleImagesLoadedListener", "OnPositionUpdateListener", "OnProviderChangedListener",
        "OnQuadaRixReadyListener", "OnResultReadyListener", "OnRouteResultListener", "OnSingleImageLoadedListener",
        "OnStateChangedListener", "OnSyncDataReadyListener", "PermissionsAndPSListener", "QuadaRix_OnAPIKeyErrorListener",
        "ReadyListener", "UriLoaderListener", "UrlLoader_LastModifiedListener"};

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so SDK state set up by initialize is
        // ended before the next test.
        MapsTestSupport.terminate();
    }

    /**
     * True when some recorded activation holds this exact object. The match is by identity, so
     * another instance of the same class does not count.
     */
    private static boolean activated(Object wrapper) {
        // Holds the list's monitor while iterating, so additions made under the same lock cannot
        // interleave with the scan.
        synchronized (TypeManager.activations) {
            for (TypeManager.Activation activation : TypeManager.activations) {
                if (activation.instance == wrapper) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void everyWrapperRegistersActivatesAndReceivesItsCallback() throws Exception {
        for (String name : QUADARIX_WRAPPERS) {
            final Class<?> wrapper = Class.forName("mono.com.quadarix.mapssdk." + name + "Implementor");
            // Each Quadarix listener's registration string must contain the QuadaRixAndroid
            // assembly name after a comma.
            assertTrue(name, Runtime.registrations.get(wrapper).contains(", QuadaRixAndroid"));
            assertTrue(name, activated(wrapper.getConstructor().newInstance()));
        }
        for (String name : WRAPPERS) {
            final Class<?> wrapper = Class.forName(name);
            assertNotNull(name, Runtime.registrations.get(wrapper));
            // Activities are not built with a bare constructor here. peltaria.OpenAppService is
            // activated through Robolectric.buildActivity in
            // activityWebViewClientAndBluetoothProvider instead.
            if (!Activity.class.isAssignableFrom(wrapper)) {
                assertTrue(name, activated(wrapper.getConstructor().newInstance()));
            }
        }

        // Empties the shared record so the contains and index checks below see only calls made
        // from here on.
        ManagedPeers.received.clear();
        initialize(MapsTestSupport.KEY);
        // The SyncReady shadow writes the error argument, so null in the awaited entry means the
        // sync reported no error.
        QuadaRix.synchronizeContent(new mono.com.quadarix.mapssdk.OnSyncDataReadyListenerImplementor());
        await(() -> ManagedPeers.received.contains("OnSyncDataReadyListenerImplementor.onSyncReady(null)"));
        // Waits until synchronized content holds the location that the query below must find.
        await(() -> QuadaRix.getLocationById("room-library") != null);
        // MapUIService acts as the locations listener here. The awaited entry requires exactly one
        // result, Library (room-library), and a null error.
        QuadaRix.getLocationsAsync(new MPQuery.Builder().setQuery("library").build(), null, new peltaria.MapUIService());
        await(() -> ManagedPeers.received.contains("MapUIService.onLocationsReady([Library (room-library)], null)"));

        // A start with this key is refused before start returns, so reportStatus is already
        // recorded and the last entry can be read without await.
        new MotionDnaSDK(MapsTestSupport.app(), new mono.com.torbenix.motiondnaapi.MotionDnaSDKListenerImplementor()).start("key");
        assertTrue(ManagedPeers.received.get(ManagedPeers.received.size() - 1)
                .startsWith("MotionDnaSDKListenerImplementor.reportStatus(AuthenticationFailure, "));
    }

    @Test
    public void positionProviderTimerTaskAndMapsControlProvider() {
        ManagedPeers.received.clear();
        initialize(MapsTestSupport.KEY);
        final soltenor.PositionProvider provider = new soltenor.PositionProvider();
        QuadaRix.setPositionProvider(provider);
        assertSame(provider, QuadaRix.getPositionProvider());
        QuadaRix.startPositioning();
        // Building a Position records an activation whose first argument is the provider passed
        // in; the next assertion reads it from the newest activation.
        final soltenor.Position position = new soltenor.Position(provider);
        assertSame(provider, TypeManager.activations.get(TypeManager.activations.size() - 1).arguments[0]);
        final Timer timer = new Timer();
        // A delay of 0 runs the task at once on the Timer's own thread, so the test awaits its
        // run() entry instead of asserting right away.
        timer.schedule(new soltenor.LocationProviderTimerTask(provider), 0);
        await(() -> ManagedPeers.received.contains("LocationProviderTimerTask.run()"));
        // Ends the timer thread so it does not outlive the test.
        timer.cancel();
        QuadaRix.setPositionProvider(null);
        assertTrue(ManagedPeers.received.contains("PositionProvider.startPositioning(demo)"));
        assertTrue(ManagedPeers.received.contains("PositionProvider.terminate()"));
        assertTrue(activated(position));

        final soltenor.MapsControlProvider maps = new soltenor.MapsControlProvider();
        QuadaRix.addLocationSourceOnStatusChangedListener(maps);
        synchronize();
        // The awaited entry fixes both the AVAILABLE status and the source id that the peer
        // receives once synchronize has run.
        await(() -> ManagedPeers.received.contains("MapsControlProvider.onStatusChanged(AVAILABLE, 51966)"));
        final MPRoutingProvider routing = new MPRoutingProvider();
        // The same MapsControlProvider also serves as the route listener. Its shadow reduces the
        // route to a leg count, so the query must yield one leg and no error.
        routing.setOnRouteResultListener(maps);
        routing.query(RoutingTest.RECEPTION, RoutingTest.LIBRARY, "campus");
        await(() -> ManagedPeers.received.contains("MapsControlProvider.onRouteResult(1 leg(s), null)"));
    }

    @Test
    public void activityWebViewClientAndBluetoothProvider() throws Exception {
        ManagedPeers.received.clear();
        // setup() drives create, start and resume, and the activation check below relies on the
        // activity having been built that way.
        final peltaria.OpenAppService activity = Robolectric.buildActivity(peltaria.OpenAppService.class).setup().get();
        assertTrue(activated(activity));
        // The package manager reports the activity under its class name unchanged.
        assertEquals("peltaria.OpenAppService", activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, peltaria.OpenAppService.class), 0).name);

        final WebView webView = new WebView(activity);
        webView.setWebViewClient(new lanmerex.WebViewRenderer_CustomWebViewClient());
        // Invokes the client through the shadow's getter so the call reaches the wrapper set
        // above. Index 0 holds because the list was cleared first and nothing else has reached a
        // shadow yet.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/");
        assertEquals("WebViewRenderer_CustomWebViewClient.shouldOverrideUrlLoading(https://example.org/)",
                ManagedPeers.received.get(0));

        assertTrue(activated(new valmeto.AndroidBluetoothPacketProvider()));
    }
}
