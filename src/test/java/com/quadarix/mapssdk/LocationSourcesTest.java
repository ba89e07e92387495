/*
 * Robolectric tests for app-supplied location sources running next to the SDK's own source. They
 * check that location sources can only be set before a sync. They also check that status listeners
 * stop being called once removed, and that a source's updates and deletions change what lookup and
 * search return. Sources are set through a helper that waits for the callback.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.LocationsTest.find;
import static com.quadarix.mapssdk.LocationsTest.list;
import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocationSourcesTest {

    /** An app's own source of locations. */
    static class KioskSource implements MPLocationSource {
        /**
         * Both lists are copy-on-write, so the SDK can read them or change the observers while
         * update or delete are iterating.
         */
        final List<MPLocation> locations = new CopyOnWriteArrayList<>();
        final List<MPLocationsObserver> observers = new CopyOnWriteArrayList<>();

        /**
         * Every kiosk sits at the same point, with type kiosk and the given name.
         */
        static MPLocation kiosk(String id, String name) {
            final PropertyData properties = new PropertyData();
            properties.name = name;
            properties.type = "kiosk";
            return MPLocation.create(id, new Point(55.6762, 12.5678), properties);
        }

        void update(MPLocation location) {
            // Any entry with the same id is dropped first, so an update replaces the location
            // instead of adding a second one.
            locations.removeIf(l -> l.getId().equals(location.getId()));
            locations.add(location);
            for (MPLocationsObserver observer : observers) {
                observer.onLocationsUpdated(Collections.singletonList(location), this);
            }
        }

        void delete(MPLocation location) {
            locations.remove(location);
            for (MPLocationsObserver observer : observers) {
                observer.onLocationsDeleted(Collections.singletonList(location), this);
            }
        }

        @Override
        public List<MPLocation> getLocations() {
            return locations;
        }

        @Override
        public void addLocationsObserver(MPLocationsObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeLocationsObserver(MPLocationsObserver observer) {
            observers.remove(observer);
        }

        @Override
        public MPLocationSourceStatus getStatus() {
            return MPLocationSourceStatus.AVAILABLE;
        }

        @Override
        public int getSourceId() {
            // A fixed source id, which appears in status callbacks.
            return 7;
        }

        @Override
        public void clearCache() {
        }

        @Override
        public void terminate() {
        }
    }

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    /**
     * Waits for the callback and returns its error, which is null on success.
     */
    private static MIError setSources(MPLocationSource... sources) {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        QuadaRix.setLocationSources(sources, error -> result.set(new Object[] {error}));
        await(() -> result.get() != null);
        return (MIError) result.get()[0];
    }

    @Test
    public void appSourceServesBesideTheQuadaRixSource() {
        initialize(MapsTestSupport.KEY);
        final KioskSource kiosks = new KioskSource();
        kiosks.locations.add(KioskSource.kiosk("kiosk-1", "Ticket kiosk"));
        final MPLocationSource quadaRix = QuadaRix.getQuadaRixLocationSource();
        // Each call returns the same source instance.
        assertSame(quadaRix, QuadaRix.getQuadaRixLocationSource());
        // Setting both sources before any sync succeeds.
        assertNull(setSources(quadaRix, kiosks));

        final List<String> statuses = new CopyOnWriteArrayList<>();
        final MPLocationSourceOnStatusChangedListener listener = (status, sourceId) -> statuses.add(status + " " + sourceId);
        QuadaRix.addLocationSourceOnStatusChangedListener(listener);
        assertNull(synchronize());
        // Waits until a status listener has reported the SDK source as available.
        await(() -> statuses.contains("AVAILABLE 51966"));
        // The 14 locations from the SDK's source plus the 1 kiosk make 15.
        await(() -> QuadaRix.getLocations().size() == 15);
        assertEquals(list("Ticket kiosk"), find(new MPQuery.Builder().setQuery("ticket").build(), null));

        // Too late: a sync has run.
        assertEquals(20, setSources(kiosks).code);

        QuadaRix.removeLocationSourceOnStatusChangedListener(listener);
        final int seen = statuses.size();
        assertNull(synchronize());
        // After removal, a further sync adds no statuses.
        assertEquals(seen, statuses.size());
    }

    @Test
    public void sourceUpdatesAndDeletesReachTheSearch() {
        initialize(MapsTestSupport.KEY);
        final KioskSource kiosks = new KioskSource();
        assertNull(setSources(QuadaRix.getQuadaRixLocationSource(), kiosks));
        assertNull(synchronize());

        kiosks.update(KioskSource.kiosk("kiosk-1", "Ticket kiosk"));
        // Observer notifications are handled asynchronously, so the test has to wait for the
        // location to appear.
        await(() -> QuadaRix.getLocationById("kiosk-1") != null);
        assertEquals(list("Ticket kiosk"), find(new MPQuery.Builder().setQuery("kiosk").build(), null));

        // The same location arriving again as a new object replaces it.
        kiosks.update(KioskSource.kiosk("kiosk-1", "Info kiosk"));
        await(() -> "Info kiosk".equals(QuadaRix.getLocationById("kiosk-1").getName()));
        assertEquals(list("Info kiosk"), find(new MPQuery.Builder().setQuery("kiosk").build(), null));

        // The object the SDK returns is the one deleted here, and the observers get it in a
        // one-element list.
        kiosks.delete(QuadaRix.getLocationById("kiosk-1"));
        await(() -> QuadaRix.getLocationById("kiosk-1") == null);
        assertTrue(find(new MPQuery.Builder().setQuery("kiosk").build(), null).isEmpty());
    }
}
