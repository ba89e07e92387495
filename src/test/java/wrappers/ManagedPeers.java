/*
 * Holds Robolectric shadows that replace the n_ methods of wrapper classes and append each call to
 * the static received list as "SimpleName.method(args)", which the wrapper tests search or index.
 * The list is a CopyOnWriteArrayList because some calls, such as the timer task's run, arrive on
 * another thread while the test thread reads it. Arguments become text by string concatenation, so
 * a null shows as null and a List shows through its toString.
 */
package wrappers;

import android.webkit.WebView;

import com.quadarix.mapssdk.MPLocationSourceStatus;
import com.quadarix.mapssdk.Route;
import com.quadarix.mapssdk.errors.MIError;
import com.torbenix.motiondnaapi.MotionDnaSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the wrappers' managed peers receive: under Robolectric these shadows stand where the .NET
 * runtime binds the wrappers' native callbacks, and keep each call.
 */
public final class ManagedPeers {
    /**
     * Shared by every test in the process and never cleared here; each test clears it before
     * driving callbacks.
     */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Uses the simple class name, so mono.com.quadarix.mapssdk.OnSyncDataReadyListenerImplementor
     * is written as OnSyncDataReadyListenerImplementor.onSyncReady(...).
     */
    static void receive(Class<?> wrapper, String call) {
        received.add(wrapper.getSimpleName() + "." + call);
    }

    @Implements(mono.com.quadarix.mapssdk.OnSyncDataReadyListenerImplementor.class)
    public static class SyncReady {
        @Implementation
        protected void n_onSyncReady(MIError error) {
            receive(mono.com.quadarix.mapssdk.OnSyncDataReadyListenerImplementor.class, "onSyncReady(" + error + ")");
        }
    }

    @Implements(peltaria.MapUIService.class)
    public static class MapUIService {
        @Implementation
        protected void n_onLocationsReady(List locations, MIError error) {
            // A List's toString puts its elements in brackets, which gives the expected [Library
            // (room-library)].
            receive(peltaria.MapUIService.class, "onLocationsReady(" + locations + ", " + error + ")");
        }
    }

    @Implements(mono.com.torbenix.motiondnaapi.MotionDnaSDKListenerImplementor.class)
    public static class MotionDnaListener {
        @Implementation
        protected void n_reportStatus(MotionDnaSDK.Status status, String message) {
            receive(mono.com.torbenix.motiondnaapi.MotionDnaSDKListenerImplementor.class, "reportStatus(" + status + ", " + message + ")");
        }
    }

    @Implements(mono.com.torbenix.motiondnaapi.WifiScanner_ListenerImplementor.class)
    public static class WifiListener {
        @Implementation
        protected void n_onScanResult(List scanResults) {
            // Records only the number of scan results, not their contents.
            receive(mono.com.torbenix.motiondnaapi.WifiScanner_ListenerImplementor.class, "onScanResult(" + scanResults.size() + " results)");
        }
    }

    @Implements(soltenor.MapsControlProvider.class)
    public static class MapsControlProvider {
        @Implementation
        protected void n_onRouteResult(Route route, MIError error) {
            // Reduces a route to its leg count; a null route is written as null.
            receive(soltenor.MapsControlProvider.class, "onRouteResult(" + (route != null ? route.getLegs().size() + " leg(s)" : null) + ", " + error + ")");
        }

        @Implementation
        protected void n_onStatusChanged(MPLocationSourceStatus status, int sourceId) {
            receive(soltenor.MapsControlProvider.class, "onStatusChanged(" + status + ", " + sourceId + ")");
        }
    }

    @Implements(soltenor.PositionProvider.class)
    public static class PositionProvider {
        @Implementation
        protected void n_startPositioning(String arg) {
            // The argument is written as passed, for example demo when positioning starts.
            receive(soltenor.PositionProvider.class, "startPositioning(" + arg + ")");
        }

        @Implementation
        protected void n_terminate() {
            receive(soltenor.PositionProvider.class, "terminate()");
        }
    }

    @Implements(soltenor.LocationProviderTimerTask.class)
    public static class TimerTask {
        @Implementation
        protected void n_run() {
            receive(soltenor.LocationProviderTimerTask.class, "run()");
        }
    }

    @Implements(lanmerex.WebViewRenderer_CustomWebViewClient.class)
    public static class WebViewClient {
        @Implementation
        protected boolean n_shouldOverrideUrlLoading(WebView view, String url) {
            receive(lanmerex.WebViewRenderer_CustomWebViewClient.class, "shouldOverrideUrlLoading(" + url + ")");
            // Returning false tells the WebView not to override the load, so the WebView goes on
            // loading the URL itself.
            return false;
        }
    }
}
