/*
 * Robolectric tests for location lookup and search through getLocationsAsync, after a sync of the
 * test content. They pin how query text and the queried properties are matched, and how filters
 * work on floor, skip, take, map extent and searchability. They also check that paging counts only
 * locations in the current language, and that a search with no location cache fails. The shared
 * find and list helpers are also used by other test classes.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    /**
     * Waiting for one known room means the synced locations are in place before a test runs.
     */
    static void ready() {
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        await(() -> QuadaRix.getLocationById("room-library") != null);
    }

    /** The names of the locations found, in result order. */
    static List<String> find(MPQuery query, MPFilter filter) {
        // The callback runs asynchronously, so the result is held until it arrives.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        QuadaRix.getLocationsAsync(query, filter, (locations, error) -> result.set(new Object[] {locations, error}));
        await(() -> result.get() != null);
        // Every search in these tests is expected to succeed, so an error fails the test right
        // here.
        assertNull(result.get()[1]);
        final List<String> names = new ArrayList<>();
        for (Object location : (List<?>) result.get()[0]) {
            names.add(((MPLocation) location).getName());
        }
        return names;
    }

    static List<String> list(String... names) {
        return java.util.Arrays.asList(names);
    }

    @Test
    public void locationsAreFoundByIdAndQuery() {
        ready();
        // The test content holds 14 locations.
        assertEquals(14, QuadaRix.getLocations().size());
        assertEquals("Library", QuadaRix.getLocationById("room-library").getName());
        assertEquals(list("Library"), find(new MPQuery.Builder().setQuery("librar").build(), null));
        final MPQuery nearestRooms = new MPQuery.Builder().addQueryProperty("type").setQuery("room")
                .setNear(new Point(55.6762, 12.5684)).build();
        // Rooms on floor 0 come back nearest first, and take 2 keeps only Cafe and Reception.
        assertEquals(list("Cafe", "Reception"), find(nearestRooms, new MPFilter.Builder().setFloorIndex(0).setTake(2).build()));
    }

    @Test
    public void queryRules() {
        ready();
        // Every word must be found; aliases count as names.
        assertEquals(list("Reception"), find(new MPQuery.Builder().setQuery("Front  DESK").build(), null));
        assertEquals(list(), find(new MPQuery.Builder().setQuery("front kitchen").build(), null));
        // Only the properties asked for are searched; their names compare ignoring case.
        assertEquals(list("Meeting Room A"), find(new MPQuery.Builder().setQuery("r1.02").addQueryProperty("externalId").build(), null));
        assertEquals(list(), find(new MPQuery.Builder().setQuery("visitors").build(), null));
        assertEquals(list("Reception"), find(new MPQuery.Builder().setQuery("visitors").addQueryProperty("description").build(), null));
        // A query's text can be changed after it was built.
        final MPQuery query = new MPQuery.Builder().setQuery("cafe").build();
        query.setQuery(" LIBRARY ");
        assertEquals(list("Library"), find(query, null));
    }

    @Test
    public void filterRules() {
        ready();
        final MPQuery rooms = new MPQuery.Builder().addQueryProperty("type").setQuery("room").build();
        // Floor 1 holds two rooms, and skip 1 drops the first of them, Library.
        assertEquals(list("Library", "Meeting Room A"), find(rooms, new MPFilter.Builder().setFloorIndex(1).build()));
        assertEquals(list("Meeting Room A"), find(rooms, new MPFilter.Builder().setFloorIndex(1).setSkip(1).build()));
        // Only rooms inside the box spanned by the two corners are found.
        assertEquals(list("Cafe", "Meeting Room A"), find(rooms, new MPFilter.Builder()
                .setMapExtend(new MapExtend(new LatLng(55.67615, 12.56815), new LatLng(55.67625, 12.56835))).build()));
        // Corridors are not searchable unless the filter ignores that.
        final MPQuery corridors = new MPQuery.Builder().setQuery("corridor").build();
        assertEquals(list(), find(corridors, null));
        // Two locations are both named Corridor, and both come back once searchability is ignored.
        assertEquals(list("Corridor", "Corridor"), find(corridors, new MPFilter.Builder().setIgnoreLocationSearchableStatus(true).build()));
    }

    @Test
    public void pagesCountOnlyTheCurrentLanguagesLocations() {
        ready();
        // Changing the language needs a fresh sync, and the test then waits for the locations to
        // reload.
        QuadaRix.setLanguage("da");
        assertNull(synchronize());
        await(() -> QuadaRix.getLocationById("room-library") != null);
        final MPQuery rooms = new MPQuery.Builder().addQueryProperty("type").setQuery("room").build();
        // Skip 1 passes over one floor 0 room in Danish, not a copy of it in another language, and
        // returns Café.
        assertEquals(list("Café"), find(rooms, new MPFilter.Builder().setFloorIndex(0).setSkip(1).setTake(1).build()));
        assertEquals(list("Bibliotek"), find(new MPQuery.Builder().setQuery("bibliotek").build(), new MPFilter.Builder().setTake(1).build()));
    }

    @Test
    public void noLocationCacheIsAnError() {
        // The SDK is only given a ready listener and is never initialized, so there is no location
        // cache.
        QuadaRix.setOnQuadaRixReadyListener(() -> { });
        final MIError[] error = new MIError[1];
        QuadaRix.getLocationsAsync(null, null, (locations, e) -> error[0] = e);
        // With no cache, the callback runs at once with error code 1040.
        assertEquals(1040, error[0].code);
    }
}
