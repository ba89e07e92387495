/*
 * Drives the maps SDK from a Robolectric test against the local replacement backend and prints
 * each result, so standard output reads as a transcript of one session. Each asynchronous call is
 * paired with await(), which pumps the main looper so that callbacks posted to the main thread
 * actually run in a single-threaded test. run() fixes the order: initialise and wait, synchronize,
 * search, route, images, positioning and terminate, then a second session through initialize()
 * whose key is expected to be refused.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadarix.mapssdk.Building;
import com.quadarix.mapssdk.Category;
import com.quadarix.mapssdk.Floor;
import com.quadarix.mapssdk.MPFilter;
import com.quadarix.mapssdk.MPLocation;
import com.quadarix.mapssdk.MPQuery;
import com.quadarix.mapssdk.MPRoutingProvider;
import com.quadarix.mapssdk.OnPositionUpdateListener;
import com.quadarix.mapssdk.OnStateChangedListener;
import com.quadarix.mapssdk.PermissionsAndPSListener;
import com.quadarix.mapssdk.Point;
import com.quadarix.mapssdk.PositionProvider;
import com.quadarix.mapssdk.PositionResult;
import com.quadarix.mapssdk.QuadaRix;
import com.quadarix.mapssdk.Route;
import com.quadarix.mapssdk.RouteLeg;
import com.quadarix.mapssdk.RouteStep;
import com.quadarix.mapssdk.UserRole;
import com.quadarix.mapssdk.Venue;

import mapsbackend.MapsBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Starts the replacement maps backend, initialises the maps SDK with the sample key "demo", prints
 * what it resolved and the offline flags, synchronises the content and prints it, searches,
 * routes, loads an icon and runs positioning with a caller-side provider; then initialises with a
 * key the backend refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsExample {

    /**
     * Polls the condition and idles the main looper before each 10 ms sleep, so main-thread
     * callbacks are delivered while background work goes on. The deadline is 20 seconds from the
     * call, and when it passes the method just returns, so a caller cannot tell a met condition
     * from a timeout.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Used only for the second session in run(): it starts the SDK with the given key and waits
     * until getLanguage() is non-null, which is the same readiness signal run() uses for the first
     * session.
     */
    static void initialize(String key) throws Exception {
        System.out.println("backend: " + MapsBackend.shared().baseUrl());
        QuadaRix.initialize(RuntimeEnvironment.getApplication(), key);
        await(() -> QuadaRix.getLanguage() != null);
    }

    static void synchronize() throws Exception {
        // The one-element array lets the callback lambda pass its result to the await condition. A
        // null error is stored as the text "no error", so success also ends the wait.
        final Object[] result = new Object[1];
        QuadaRix.synchronizeContent(error -> result[0] = (error == null) ? "no error" : error);
        await(() -> result[0] != null);
        // The second wait, for a non-empty location list, means the lists printed below are read
        // only once locations are present, or after the 20-second limit.
        await(() -> QuadaRix.getLocations().size() > 0);
        System.out.println("synchronized: " + result[0] + ", ready: " + QuadaRix.isReady());
        final List<Venue> venues = QuadaRix.getVenues().getVenues();
        System.out.println(venues.size() + " venue(s): " + names(venues, Venue::getName)
                + ", default " + QuadaRix.getVenues().getDefaultVenue().getName());
        // getBuildings() leaves out buildings whose low two flag bits are 3, the ones the last
        // update marked removed.
        final List<Building> buildings = QuadaRix.getBuildings().getBuildings();
        System.out.println(buildings.size() + " building(s): " + names(buildings, Building::getName));
        for (Building building : buildings) {
            // getFloors() sorts a copy of the floors by floorIndex, so each building's floors
            // print in level order.
            System.out.println("  floors of " + building.getName() + ": " + names(building.getFloors(), Floor::getName));
        }
        final List<Category> categories = QuadaRix.getCategories().getCategories();
        System.out.println(categories.size() + " categories: " + names(categories, Category::getValue));
        final List<UserRole> roles = QuadaRix.getUserRoles();
        System.out.println(roles.size() + " user role(s): " + names(roles, UserRole::getValue));
        final List<MPLocation> locations = QuadaRix.getLocations();
        System.out.println(locations.size() + " locations: " + names(locations, MPLocation::getName));
    }

    /**
     * Runs three queries through print(): plain text, a term labelled as an alias, and a type
     * query near a point, filtered to floor index 0 and at most 2 results. The last line is a
     * synchronous lookup by id.
     */
    static void search() throws Exception {
        print("rooms named 'cafe'", new MPQuery.Builder().setQuery("cafe").build(), null);
        print("'reading' (an alias)", new MPQuery.Builder().setQuery("reading").build(), null);
        print("the 2 rooms nearest to 55.6762,12.5684 on the ground floor",
                new MPQuery.Builder().addQueryProperty("type").setQuery("room").setNear(new Point(55.6762, 12.5684)).build(),
                new MPFilter.Builder().setFloorIndex(0).setTake(2).build());
        System.out.println("location 'room-meeting': " + QuadaRix.getLocationById("room-meeting").getName());
    }

    /**
     * Starts the query, waits until the callback has added its list, and prints the names from the
     * first list delivered. The error argument is ignored, and filter may be null, as in the first
     * two searches.
     */
    static void print(String what, MPQuery query, MPFilter filter) throws Exception {
        final List<List<MPLocation>> found = new ArrayList<>();
        QuadaRix.getLocationsAsync(query, filter, (locations, error) -> found.add(locations));
        await(() -> !found.isEmpty());
        System.out.println(what + ": " + names(found.get(0), MPLocation::getName));
    }

    /**
     * Queries one provider three times for the same two points. The third Point argument is the
     * level (0 and 1). Going offline means setting Robolectric's active network to null. The
     * restriction is added only before the third query.
     */
    static void route() throws Exception {
        final Point reception = new Point(55.6762, 12.5678, 0);
        final Point library = new Point(55.6762, 12.5677, 1);
        final MPRoutingProvider provider = new MPRoutingProvider();
        printRoute("online, Reception (ground floor) to Library (first floor)", provider, reception, library);
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved so it can be restored at the end; otherwise the image load and
        // later steps would also see no network.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        printRoute("offline, same rooms", provider, reception, library);
        provider.addRouteRestriction("steps");
        printRoute("offline, stairs avoided", provider, reception, library);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /**
     * Registers a listener that records each (route, error) pair, sends the query and waits for
     * the first answer. A null route prints the error and loops over an empty list. Otherwise each
     * leg prints its distance and duration, and each step prints rounded metres and seconds and
     * the z index of its start and end points.
     */
    static void printRoute(String what, MPRoutingProvider provider, Point from, Point to) throws Exception {
        final List<Object[]> result = new ArrayList<>();
        provider.setOnRouteResultListener((route, error) -> result.add(new Object[] {route, error}));
        provider.query(from, to, "campus");
        await(() -> !result.isEmpty());
        final Route route = (Route) result.get(0)[0];
        System.out.println("route " + what + (route == null ? ": error " + result.get(0)[1] : ":"));
        for (RouteLeg leg : (route != null) ? route.getLegs() : new ArrayList<RouteLeg>()) {
            System.out.println("  leg: " + leg.getDistance() + " m, " + leg.getDuration() + " s");
            for (RouteStep step : leg.getSteps()) {
                System.out.println("    step: " + step.getHighway() + ", " + step.getManeuver() + ", " + Math.round(step.getDistance())
                        + " m, " + Math.round(step.getDuration()) + " s, level " + step.getStartPoint().getZIndex()
                        + " to " + step.getEndPoint().getZIndex());
            }
        }
    }

    /**
     * Writes the separator only once text is already present, so A, B, C gives "A, B, C" and an
     * empty list gives an empty string.
     */
    static <T> String names(List<T> items, Function<T, String> name) {
        final StringBuilder text = new StringBuilder();
        for (T item : items) {
            text.append(text.length() > 0 ? ", " : "").append(name.apply(item));
        }
        return text.toString();
    }

    /**
     * Called right after initialize and again after waiting for the tiles switch, so the two
     * printed lines can be compared.
     */
    static void printOfflineFlags(String when) {
        System.out.println("offline flags " + when + ": mode " + QuadaRix.isOfflineModeEnabled() + ", routing "
                + QuadaRix.isOfflineRoutingEnabled() + ", tiles " + QuadaRix.isOfflineTilesEnabled() + ", locations "
                + QuadaRix.isOfflineLocationsEnabled() + ", bundled data " + QuadaRix.checkOfflineDataAvailability());
    }

    static void images() throws Exception {
        final List<Bitmap> icon = new ArrayList<>();
        QuadaRix.getImageProvider().loadImageAsync("https://api.quadarix.com/images/demo/cafe.png", (bitmap, error) -> icon.add(bitmap));
        await(() -> !icon.isEmpty());
        System.out.println("icon cafe.png: " + icon.get(0).getWidth() + "x" + icon.get(0).getHeight());
    }

    /** A caller-side position provider that reports one fixed position when started. */
    static class FixedPositionProvider implements PositionProvider {
        final List<OnPositionUpdateListener> listeners = new ArrayList<>();
        /**
         * This is the only state the SDK can observe here. startPositioning and
         * startPositioningAfter set it, and stopPositioning clears it.
         */
        boolean running;

        /**
         * No permissions are listed and the enabled flag is always true.
         * checkPermissionsAndPSEnabled likewise answers onPermissionGranted at once, on the
         * calling thread.
         */
        @Override public String[] getRequiredPermissions() { return new String[0]; }
        @Override public boolean isPSEnabled() { return true; }
        @Override public boolean isRunning() { return running; }
        @Override public void startPositioning(String arg) { running = true; System.out.println("provider started for " + arg); }
        @Override public void startPositioningAfter(int delayMs, String arg) { startPositioning(arg); }
        @Override public void stopPositioning(String arg) { running = false; System.out.println("provider stopped"); }
        @Override public void addOnPositionUpdateListener(OnPositionUpdateListener listener) { listeners.add(listener); }
        @Override public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) { listeners.remove(listener); }
        /**
         * State listeners are accepted but not stored, so none is ever called.
         */
        @Override public void addOnStateChangedListener(OnStateChangedListener listener) { }
        @Override public void removeOnStateChangedListener(OnStateChangedListener listener) { }
        @Override public void checkPermissionsAndPSEnabled(PermissionsAndPSListener listener) { listener.onPermissionGranted(); }
        @Override public String getProviderId() { return "fixed"; }
        @Override public void setProviderId(String id) { }
        @Override public PositionResult getLatestPosition() { return null; }
        @Override public void terminate() { System.out.println("provider terminated"); }
    }

    /**
     * Prints isRunning() after starting and again after stopping. Setting the provider to null at
     * the end detaches it before the session is terminated.
     */
    static void positioning() {
        final FixedPositionProvider provider = new FixedPositionProvider();
        QuadaRix.setPositionProvider(provider);
        QuadaRix.startPositioning();
        System.out.println("positioning running: " + QuadaRix.getPositionProvider().isRunning());
        QuadaRix.stopPositioning();
        System.out.println("positioning running: " + QuadaRix.getPositionProvider().isRunning());
        QuadaRix.setPositionProvider(null);
    }

    @Test
    public void run() throws Exception {
        System.out.println("backend: " + MapsBackend.shared().baseUrl());
        QuadaRix.initialize(RuntimeEnvironment.getApplication(), "demo");
        printOfflineFlags("right after initialize");
        // The first session counts as ready only when a language is set and the tiles switch is
        // on. The second flag print therefore follows that change, or the 20-second limit.
        await(() -> QuadaRix.getLanguage() != null && QuadaRix.isOfflineTilesEnabled());
        printOfflineFlags("once the tiles arrived");
        System.out.println("initialized: " + QuadaRix.isInitialized() + ", API key valid: " + QuadaRix.isAPIKeyValid());
        System.out.println("solution: " + QuadaRix.getSolutionInfo().getName());
        System.out.println("language: " + QuadaRix.getLanguage() + " (default " + QuadaRix.getDefaultLanguage()
                + ", available " + QuadaRix.getAvailableLanguages() + ")");
        QuadaRix.setLanguage("da");
        System.out.println("language set to: " + QuadaRix.getLanguage());
        QuadaRix.setLanguage("en");

        synchronize();
        search();
        route();
        images();
        positioning();
        QuadaRix.onApplicationTerminate();
        System.out.println("after terminate, initialized: " + QuadaRix.isInitialized());

        // A second session with a refused key: initialize() waits for a language, then the next
        // wait lasts until isAPIKeyValid() turns false.
        initialize("not-a-customer");
        await(() -> !QuadaRix.isAPIKeyValid());
        System.out.println("refused key 'not-a-customer', API key valid: " + QuadaRix.isAPIKeyValid());
        QuadaRix.onApplicationTerminate();
    }
}
