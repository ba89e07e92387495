/*
 * Tests content synchronization. A first sync loads the solution, app config, venues, buildings,
 * categories, user roles and locations. A repeat sync requests the venues again while keeping
 * unchanged data. Other tests cover content stored from an earlier run when the backend is down, a
 * missing file or a refused key reported as nested errors, and edits applied on resync. Most tests
 * change a temporary copy of the sample content that the backend serves, sync again, and assert
 * which SDK objects were kept and updated in place.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.copyContent;
import static com.quadarix.mapssdk.MapsTestSupport.edit;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.state;
import static com.quadarix.mapssdk.MapsTestSupport.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quadarix.mapssdk.errors.MIError;

import mapsbackend.MapsBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    /**
     * Counts requests to the path only when their logged text also contains "["; a repeat sync is
     * expected to add exactly one such request.
     */
    private static int countSince(MapsBackend backend, String path) {
        int n = 0;
        for (String request : backend.requests()) {
            if (request.contains(path) && request.contains("[")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void synchronizeLoadsAllContentAndKeepsItWhenUnchanged() {
        final AtomicInteger ready = new AtomicInteger();
        QuadaRix.setOnQuadaRixReadyListener(ready::incrementAndGet);
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        // State 6 is what a completed sync leaves; the ready listener has fired once.
        assertEquals(6, state());
        assertEquals(1, ready.get());
        assertEquals("Harbour Campus", QuadaRix.getSolution().name);
        assertEquals("Harbour Campus", QuadaRix.getSolutionInfo().getName());
        assertEquals("venue-1", QuadaRix.getAppConfig().getAppSettings().get("defaultVenue"));
        assertEquals("Harbour Campus", QuadaRix.getVenues().getVenues().get(0).getName());
        assertEquals(2, QuadaRix.getBuildings().getBuildings().get(0).getFloors().size());
        assertEquals(4, QuadaRix.getCategories().getCategories().size());
        assertEquals("staff", QuadaRix.getUserRoles().get(0).getKey());
        // Locations can arrive after the sync callback, so the test waits until all 14 are
        // present.
        await(() -> QuadaRix.getLocations().size() == 14);

        final MapsBackend backend = MapsTestSupport.backend();
        final int before = countSince(backend, "/sync/venues");
        assertNull(synchronize());
        assertEquals(before + 1, countSince(backend, "/sync/venues"));
        assertEquals("Harbour Campus", QuadaRix.getVenues().getVenues().get(0).getName());
        assertEquals(14, QuadaRix.getLocations().size());
        // The second sync does not fire the ready listener again.
        assertEquals(1, ready.get());

        // A sync started from a sync's callback reports its own completion.
        final AtomicInteger nested = new AtomicInteger();
        QuadaRix.synchronizeContent(error -> QuadaRix.synchronizeContent(inner -> nested.incrementAndGet()));
        await(() -> nested.get() == 1);
    }

    @Test
    public void storedContentIsUsedWhenTheBackendIsDown() {
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        await(() -> QuadaRix.getLocationById("room-library") != null);
        // Terminates but keeps what the first run stored, so the next start can run with the
        // backend unavailable.
        QuadaRix.onApplicationTerminate();

        MapsTestSupport.backend().setAvailable(false);
        QuadaRix.initialize(MapsTestSupport.app(), MapsTestSupport.KEY);
        await(() -> state() >= 4);
        // With the backend down, the sync still reports no error and the solution, buildings and
        // locations come from stored content.
        assertNull(synchronize());
        assertEquals("Harbour Campus", QuadaRix.getSolution().name);
        assertEquals("Main Building", QuadaRix.getBuildings().getBuildings().get(0).getName());
        await(() -> QuadaRix.getLocationById("room-library") != null);
    }

    @Test
    public void providerErrorsAreMergedAndARefusedKeyIsReported() {
        // A solution without bundled data, so nothing stands in for what is missing.
        final File content = copyContent("sample");
        // With the categories file removed, the sync fails only that part.
        new File(content, "categories_en.json").delete();
        initialize("sample");
        MIError error = synchronize();
        // The top-level error 1000 carries one nested error, 1011; the sync still reaches state 6
        // and venues still load.
        assertEquals(1000, error.code);
        assertEquals(1, error.errors.size());
        assertEquals(1011, error.errors.get(0).code);
        assertEquals(6, state());
        assertNotNull(QuadaRix.getVenues());
        // Terminating partway through puts the backend back on the sample content before the
        // refused key is tried.
        MapsTestSupport.terminate();

        initialize("unknown-key");
        error = synchronize();
        assertEquals(1000, error.code);
        assertEquals(100, error.errors.get(0).code);
        // The refused key shows up as nested error 100 with HTTP status 403, and the key is then
        // reported invalid.
        assertEquals(403, error.errors.get(0).status);
        assertFalse(QuadaRix.isAPIKeyValid());
    }

    @Test
    public void resyncAppliesNewChangedAndRemovedLocations() {
        final File content = copyContent();
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        await(() -> QuadaRix.getLocationById("room-cafe") != null);
        final MPLocation reception = QuadaRix.getLocationById("room-reception");

        // edit sets the file's modified time one minute ahead, so the change is newer than
        // anything the SDK has stored.
        edit(content, "locations_en.json", json -> json.replace("\"room-cafe\"", "\"room-shop\"")
                .replace("\"Reception\"", "\"Front Office\""));
        assertNull(synchronize());
        assertNull(QuadaRix.getLocationById("room-cafe"));
        assertNotNull(QuadaRix.getLocationById("room-shop"));
        // The existing reception object is updated in place rather than replaced.
        assertSame(reception, QuadaRix.getLocationById("room-reception"));
        assertEquals("Front Office", reception.getName());
        // One location is removed and one is added, so the count stays 14.
        assertEquals(14, QuadaRix.getLocations().size());

        // A body that can't be parsed changes nothing.
        edit(content, "locations_en.json", json -> "not json");
        // The unparseable body gives no error, and the loaded locations stay as they were.
        assertNull(synchronize());
        assertEquals(14, QuadaRix.getLocations().size());
    }

    @Test
    public void venueQueries() {
        final File content = copyContent();
        final String campus = "{\"id\":\"venue-1\",\"name\":\"Harbour Campus\",\"graphId\":\"campus\",\"venueInfo\":{},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[12.567,55.6755],[12.569,55.6755],[12.569,55.6765],[12.567,55.6765],[12.567,55.6755]]]}}";
        final String yard = "{\"id\":\"venue-2\",\"name\":\"North Yard\",\"graphId\":\"yard\",\"venueInfo\":{},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[12.60,55.70],[12.61,55.70],[12.61,55.71],[12.60,55.71],[12.60,55.70]]]}}";
        // The served venues file is replaced with two venues, the second far to the north-east of
        // the campus.
        edit(content, "venues_en.json", json -> "[" + campus + "," + yard + "]");
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        final VenueCollection venues = QuadaRix.getVenues();
        assertEquals("venue-1", venues.getVenues().get(0).getId());
        // Lookup by id ignores case.
        assertEquals("North Yard", venues.getVenueById("VENUE-2").getName());
        assertEquals("venue-2", venues.getVenueByName("North Yard").getId());
        // The default is venue-1, the venue named in the app settings' defaultVenue.
        assertEquals("venue-1", venues.getDefaultVenue().getId());
        // The bounds cover only the North Yard polygon.
        assertEquals("venue-2", venues.getVenuesInBounds(new LatLngBounds(new LatLng(55.705, 12.605), new LatLng(55.72, 12.62))).get(0).getId());
        assertTrue(venues.selectVenue("venue-2"));
        assertEquals("venue-2", venues.getCurrentVenue().getId());
        // Venues also show up as locations, looked up by the venue id.
        await(() -> QuadaRix.getLocationById("venue-2") != null);

        edit(content, "venues_en.json", json -> "[" + campus.replace("Harbour Campus", "Harbour Site") + ","
                + yard.replace("venue-2", "venue-3").replace("North Yard", "South Yard") + "]");
        assertNull(synchronize());
        // The resync updates the same collection object: it renames venue-1 and replaces venue-2
        // with venue-3.
        assertSame(venues, QuadaRix.getVenues());
        assertEquals(2, venues.getVenues().size());
        assertEquals("venue-3", venues.getVenues().get(1).getId());
        assertNull(venues.getVenueByName("North Yard"));
        assertEquals("Harbour Site", venues.getVenueById("venue-1").getName());
        // The removed venue's location disappears, and the renamed venue's location takes the new
        // name.
        assertNull(QuadaRix.getLocationById("venue-2"));
        assertEquals("Harbour Site", QuadaRix.getLocationById("venue-1").getName());
    }
}
