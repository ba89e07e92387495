/*
 * Tests routing through MPRoutingProvider on the sample campus graph, both online against the
 * backend and offline, as well as the route search on a small hand-built graph. It also covers the
 * distance matrix, finding graphs that contain points, and entry points. The route helper turns
 * the listener callback into a returned pair of route and error by waiting while the main looper
 * runs. The other helpers flatten a route into its highway names or check whether it passes a
 * coordinate. offline() is also used by OfflineTest to start with no network.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * The third argument is the level. Reception is on level 0 and the other two points are on
     * level 1, so a route from reception has to change level.
     */
    static final Point RECEPTION = new Point(55.6762, 12.5678, 0);
    static final Point LIBRARY = new Point(55.6762, 12.5677, 1);
    static final Point MEETING_ROOM = new Point(55.6762, 12.5683, 1);

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    static void offline() {
        // The Robolectric shadow makes the app report no active network, which sends the
        // provider's queries down its offline path.
        shadowOf((ConnectivityManager) MapsTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The listener is set before the query, and the result holds {route, error}.
     */
    static Object[] route(MPRoutingProvider provider, Point from, Point to, String graphId) {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        provider.setOnRouteResultListener((route, error) -> result.set(new Object[] {route, error}));
        provider.query(from, to, graphId);
        await(() -> result.get() != null);
        return result.get();
    }

    /** The highways of the steps, leg by leg. */
    static List<String> highways(Route route) {
        // Steps are appended leg after leg, so a position in the list can fall on either side of a
        // leg boundary.
        final List<String> highways = new ArrayList<>();
        for (RouteLeg leg : route.getLegs()) {
            for (RouteStep step : leg.getSteps()) {
                highways.add(step.getHighway());
            }
        }
        return highways;
    }

    /** Whether the route passes the coordinate. */
    static boolean passes(Route route, double lat, double lng, int z) {
        for (RouteLeg leg : route.getLegs()) {
            for (RouteStep step : leg.getSteps()) {
                for (RouteCoordinate c : step.getGeometry()) {
                    // The tolerance of 1e-7 degrees is about a centimetre; the level must match
                    // exactly.
                    if (Math.abs(c.latitude - lat) < 1e-7 && Math.abs(c.longitude - lng) < 1e-7 && c.getZIndex() == z) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void routesOnlineAndOfflineOnTheGraph() {
        LocationsTest.ready();
        final MPRoutingProvider provider = new MPRoutingProvider();
        final Object[] online = route(provider, RECEPTION, LIBRARY, "campus");
        assertNull(online[1]);
        final RouteLeg onlineLeg = ((Route) online[0]).getLegs().get(0);
        assertTrue(onlineLeg.isQuadaRix());
        // The online leg's distance must equal the rounded straight-line distance between the two
        // points, compared with delta 0.
        assertEquals(Math.round(RECEPTION.distanceTo(LIBRARY)), onlineLeg.getDistance(), 0);
        // The second coordinate of the first step is already on level 1.
        assertEquals(1, onlineLeg.getSteps().get(0).getGeometry().get(1).getZIndex());
        // The same points on another graph are asked of that graph, not answered from the cache.
        route(provider, RECEPTION, LIBRARY, "annex");
        assertTrue(MapsTestSupport.backend().requests().stream().anyMatch(request -> request.contains("/api/directions/annex?")));

        offline();
        final Object[] result = route(provider, RECEPTION, LIBRARY, "campus");
        assertNull(result[1]);
        final Route route = (Route) result[0];
        // Nine steps in all: four footways, the stairs, then four footways. The stairs are the
        // first step of the second leg, so the first leg ends where the level changes.
        assertEquals(Arrays.asList("footway", "footway", "footway", "footway", "steps", "footway", "footway", "footway", "footway"), highways(route));
        final RouteLeg first = route.getLegs().get(0);
        assertTrue(first.isQuadaRix());
        final RouteStep stairs = route.getLegs().get(1).getSteps().get(0);
        // The stairs run from level 0 to level 1.
        assertEquals(0, stairs.getStartPoint().getZIndex());
        assertEquals(1, stairs.getEndPoint().getZIndex());
        // Leg durations are in seconds, as the steps' are.
        float seconds = 0;
        for (RouteStep step : first.getSteps()) {
            seconds += step.getDuration();
        }
        // The leg's duration must equal its steps' durations summed and rounded.
        assertEquals(Math.round(seconds), first.getDuration(), 0);
    }

    @Test
    public void offlineRoutingRules() {
        LocationsTest.ready();
        offline();
        final MPRoutingProvider provider = new MPRoutingProvider();
        // The cheapest way up is the stairs; with steps avoided it is the elevator.
        assertTrue(highways((Route) route(provider, RECEPTION, LIBRARY, "campus")[0]).contains("steps"));
        // Restrictions are given by highway name; with "steps" excluded, the level change goes
        // through the elevator.
        provider.addRouteRestriction("steps");
        final Route avoiding = (Route) route(provider, RECEPTION, LIBRARY, "campus")[0];
        assertTrue(highways(avoiding).contains("elevator"));
        assertFalse(highways(avoiding).contains("steps"));
        // Cleared so the door checks below route without the restriction.
        provider.clearRouteRestrictions();

        // The meeting room's door is for staff only.
        assertFalse(passes((Route) route(provider, LIBRARY, MEETING_ROOM, "campus")[0], 55.6762, 12.56825, 1));
        provider.setUserRoles(QuadaRix.getUserRoles());
        assertTrue(passes((Route) route(provider, LIBRARY, MEETING_ROOM, "campus")[0], 55.6762, 12.56825, 1));

        // A null origin gives error 3007, and a destination on level 5 gives 3006.
        assertEquals(3007, ((MIError) route(provider, null, LIBRARY, "campus")[1]).code);
        assertEquals(3006, ((MIError) route(provider, RECEPTION, new Point(55.6762, 12.5677, 5), "campus")[1]).code);
    }

    @Test
    public void aNodeReachedAgainMoreCheaplyIsSearchedInItsNewOrder() {
        // S-A carries a 20 s wait, so A is first queued dear and then reached cheaply through B;
        // C is cheapest through A, dearer straight from S with a 5 s wait.
        final String json = "[{\"floorKey\":\"t\","
                + "\"nodeContexts\":{\"keys\":[\"context\",\"floorName\"],\"values\":[[\"\"],[\"G\"]]},"
                + "\"edgeContexts\":{\"keys\":[\"highway\",\"context\",\"waittime\"],\"values\":[[\"footway\"],[\"\"],[\"0\",\"5\",\"20\"]]},"
                + "\"nodes\":[[556760000,125676000,0,0,0],[556760000,125677000,0,0,0],[556760000,125678000,0,0,0],[556760000,125679000,0,0,0]],"
                + "\"edges\":[[[0,2],[0,0,2]],[[0,1],[0,0,0]],[[0,3],[0,0,1]],[[1,2],[0,0,0]],[[2,3],[0,0,0]]]}]";
        // Nodes 0 to 3 in the JSON stand for S, B, A and C. Each edge's second array indexes the
        // edgeContexts values, so edge 0–2 takes waittime "20" and edge 0–3 takes "5".
        final GraphDataLoader loader = new GraphDataLoader();
        final GraphData graph = loader.parseGraphs(json);
        loader.postProcessGraphs(graph);
        // Init, the empty edge registration for "t" and the search object all need to be set up
        // before nodeStates can be read.
        RouteGraph.init(graph);
        RouteGraph.registerEdges("t", new ArrayList<>());
        final RouteGraph search = new RouteGraph(0, "t", new ArrayList<>(), null);
        // C's predecessor is A (2) and A's is B (1): going through B is cheaper than the 20 s
        // wait, and going on through A is cheaper than the direct edge with its 5 s wait. Node 0
        // is the start, as these predecessors show.
        assertEquals(2, search.nodeStates[3].previousIndex);
        assertEquals(1, search.nodeStates[2].previousIndex);
    }

    @Test
    public void matrixContainsAndEntryPoints() {
        LocationsTest.ready();
        final MPRoutingProvider provider = new MPRoutingProvider();
        final AtomicReference<Object[]> matrix = new AtomicReference<>();
        provider.setOnDirectionMatrixResultListener((response, error) -> matrix.set(new Object[] {response, error}));
        // Two origins and one destination give two rows of one element each.
        provider.getMatrix("campus", Arrays.asList(RECEPTION, LIBRARY), Arrays.asList(MEETING_ROOM), "walking");
        await(() -> matrix.get() != null);
        assertNull(matrix.get()[1]);
        final DistanceMatrixResponse response = (DistanceMatrixResponse) matrix.get()[0];
        assertEquals(2, response.getRows().size());
        // The first row's element, reception to meeting room, must equal the rounded straight-line
        // distance.
        assertEquals(Math.round(RECEPTION.distanceTo(MEETING_ROOM)),
                response.getRows().get(0).getElements().get(0).getDistance().getValue(), 0);

        final AtomicReference<String[]> graphs = new AtomicReference<>();
        provider.setOnContainsResultListener((ids, error) -> graphs.set(ids));
        provider.contains(Arrays.asList(RECEPTION, LIBRARY));
        await(() -> graphs.get() != null);
        // Both points lie only in the "campus" graph.
        assertArrayEquals(new String[] {"campus"}, graphs.get());

        // The travel mode is given in upper case here and in lower case for getMatrix.
        final List<EntryPoint> entries = provider.findEntryPoints("campus", "WALKING");
        assertEquals(1, entries.size());
        assertEquals("West entrance", entries.get(0).getName());

        offline();
        // Reset so that an earlier result cannot satisfy the check below.
        matrix.set(null);
        provider.getMatrix("campus", Arrays.asList(RECEPTION), Arrays.asList(LIBRARY), "walking");
        // The result is read with no wait, so with no network the error 3003 reaches the listener
        // before getMatrix returns.
        assertEquals(3003, ((MIError) matrix.get()[1]).code);
    }
}
