/*
 * Plays the managed runtime's part for the wrapper classes. Each wrapper is created in Java and
 * passed to the SDK, Android or Robolectric entry point that calls it back, so its callbacks are
 * recorded in ManagedPeers.received. After waiting for enough callbacks, it stops the timer, the
 * Wi-Fi listener and the position provider. It then prints what Runtime.registrations,
 * TypeManager.activations and ManagedPeers.received recorded.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.quadarix.mapssdk.MPQuery;
import com.quadarix.mapssdk.MPRoutingProvider;
import com.quadarix.mapssdk.Point;
import com.quadarix.mapssdk.QuadaRix;
import com.torbenix.motiondnaapi.MotionDnaSDK;
import com.torbenix.motiondnaapi.WifiScanner;

import mapsbackend.MapsBackend;
import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;

import wrappers.ManagedPeers;

/**
 * Does the .NET runtime's part for the Java callable wrappers: loads and activates them, hands
 * them to the SDKs, and prints each registration and each callback the wrappers receive.
 */
@RunWith(RobolectricTestRunner.class)
public class WrappersExample {

    @Test
    public void run() throws Exception {
        MapsBackend.shared();
        final Application app = RuntimeEnvironment.getApplication();
        QuadaRix.initialize(app, "demo");
        // This reuses MapsExample.await so that the main looper is pumped while waiting.
        MapsExample.await(() -> QuadaRix.getLanguage() != null);

        final soltenor.MapsControlProvider maps = new soltenor.MapsControlProvider();
        QuadaRix.addLocationSourceOnStatusChangedListener(maps);
        QuadaRix.synchronizeContent(new mono.com.quadarix.mapssdk.OnSyncDataReadyListenerImplementor());
        // The sync callback goes to a wrapper whose result the test cannot read, so readiness is
        // judged by a known location id appearing instead.
        MapsExample.await(() -> QuadaRix.getLocationById("room-library") != null);
        QuadaRix.getLocationsAsync(new MPQuery.Builder().setQuery("library").build(), null, new peltaria.MapUIService());

        final MPRoutingProvider routing = new MPRoutingProvider();
        routing.setOnRouteResultListener(maps);
        routing.query(new Point(55.6762, 12.5678, 0), new Point(55.6762, 12.5677, 1), "campus");

        final soltenor.PositionProvider provider = new soltenor.PositionProvider();
        QuadaRix.setPositionProvider(provider);
        QuadaRix.startPositioning();
        new soltenor.Position(provider);
        final Timer timer = new Timer();
        // Timer runs the task once on its own thread after a zero delay, and the timer is
        // cancelled after the wait.
        timer.schedule(new soltenor.LocationProviderTimerTask(provider), 0);

        new MotionDnaSDK(app, new mono.com.torbenix.motiondnaapi.MotionDnaSDKListenerImplementor()).start("unity-key");
        final ScanResult scan = new ScanResult();
        scan.SSID = "office";
        // The Wi-Fi shadow gets a single scan result, so the scanner has something to deliver to
        // the wrapper listener.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(scan));
        final mono.com.torbenix.motiondnaapi.WifiScanner_ListenerImplementor wifi = new mono.com.torbenix.motiondnaapi.WifiScanner_ListenerImplementor();
        WifiScanner.addListener(app, wifi, 10000);

        final peltaria.OpenAppService activity = Robolectric.buildActivity(peltaria.OpenAppService.class).setup().get();
        final WebView webView = new WebView(activity);
        webView.setWebViewClient(new lanmerex.WebViewRenderer_CustomWebViewClient());
        // Robolectric loads no pages, so the client's shouldOverrideUrlLoading is called directly
        // through the shadow.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/");
        new valmeto.AndroidBluetoothPacketProvider();

        // This ends at nine or more received callbacks, or at await's 20-second limit, and
        // printing goes ahead either way.
        MapsExample.await(() -> ManagedPeers.received.size() >= 9);
        timer.cancel();
        WifiScanner.removeListener(wifi);
        QuadaRix.setPositionProvider(null);

        // Each collection is iterated while holding its monitor, because the timer and SDK threads
        // may still be running. Writers that lock the same object cannot change it mid-loop.
        synchronized (Runtime.registrations) {
            for (Map.Entry<Class<?>, String> registration : Runtime.registrations.entrySet()) {
                System.out.println("registered " + registration.getKey().getName() + " as " + registration.getValue());
            }
        }
        synchronized (TypeManager.activations) {
            for (TypeManager.Activation activation : TypeManager.activations) {
                // An activation prints the class name of its first argument only when arguments
                // were passed.
                System.out.println("activated " + activation.managedType
                        + (activation.arguments.length > 0 ? " with " + activation.arguments[0].getClass().getName() : ""));
            }
        }
        for (String callback : ManagedPeers.received) {
            System.out.println("callback " + callback);
        }
        QuadaRix.onApplicationTerminate();
    }
}
