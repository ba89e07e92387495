/*
 * Checks how the SDK behaves offline, under Robolectric and against the local replacement backend.
 * The tests cover a first start with no network, floor tiles that are downloaded once and kept
 * when a later check finds them unchanged, content that has no tiles, and syncs with downloads
 * turned off followed by a cache clear. Each test starts the SDK and syncs through
 * MapsTestSupport, then asserts on the SDK's static getters. Counting the backend's logged
 * requests shows whether the SDK went to the network.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static com.quadarix.mapssdk.MapsTestSupport.state;
import static com.quadarix.mapssdk.MapsTestSupport.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mapsbackend.MapsBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the SDK's static state and the
        // backend's content do not carry over into the next test.
        MapsTestSupport.terminate();
    }

    private static File tiles() {
        return new File(MapsTestSupport.app().getFilesDir(), "mpdata/tiles");
    }

    /**
     * Counts the logged requests whose text contains the path. For example, requests
     * "/tiles/demo.zip", "/sync/venues" and "/tiles/demo.zip" with path "/tiles/demo.zip" give 2.
     * Callers take a count before acting and compare it afterwards, so requests made by earlier
     * tests against the shared backend do not matter.
     */
    private static int count(MapsBackend backend, String path) {
        int n = 0;
        for (String request : backend.requests()) {
            n += request.contains(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bundledDataServesAFirstStartWithoutNetwork() {
        // With no active network, everything asserted below has to come from data the SDK already
        // has, not from the backend.
        RoutingTest.offline();
        QuadaRix.initialize(MapsTestSupport.app(), MapsTestSupport.KEY);
        await(() -> state() >= 4);
        assertTrue(QuadaRix.checkOfflineDataAvailability());
        assertTrue(QuadaRix.isOfflineRoutingEnabled());
        assertTrue(QuadaRix.isOfflineLocationsEnabled());
        assertTrue(QuadaRix.isOfflineModeEnabled());
        assertNull(synchronize());
        assertEquals("Main Building", QuadaRix.getBuildings().getBuildings().get(0).getName());
        await(() -> QuadaRix.getLocationById("room-cafe") != null);
    }

    @Test
    public void floorTilesArriveAndAreKeptWhenUnchanged() {
        final MapsBackend backend = MapsTestSupport.backend();
        // Baseline taken before initialize; after the tiles arrive, exactly one more archive
        // download is expected.
        final int downloads = count(backend, "/tiles/demo.zip");
        initialize(MapsTestSupport.KEY);
        await(() -> new File(tiles(), "campus_1_19_281573_164062.png").isFile());
        assertTrue(QuadaRix.isOfflineTilesEnabled());
        final File tile = new File(tiles(), "campus_0_19_281573_164062.png");
        // The unpacked tile has the same length as the sample file it came from.
        assertEquals(new File(MapsBackend.SAMPLE_CONTENT, "demo/tiles/" + tile.getName()).length(), tile.length());
        assertEquals(downloads + 1, count(backend, "/tiles/demo.zip"));

        // The update check sends the stored Last-Modified, gets 304 and keeps the tiles.
        final int checks = count(backend, "/sync/tiles?solutionId=demo&v=5 [");
        assertNull(synchronize());
        // The tile check can be logged after the sync callback has run, so the test waits for its
        // request instead of asserting at once.
        await(() -> count(backend, "/sync/tiles?solutionId=demo&v=5 [") == checks + 1);
        assertEquals(downloads + 1, count(backend, "/tiles/demo.zip"));
        assertTrue(tile.isFile());

        QuadaRix.enableOfflineTilesUpdates(false);
        assertFalse(QuadaRix.isOfflineTilesEnabled());
    }

    @Test
    public void noTilesAreNoTiles() {
        // copyContent copies only the plain files of the sample solution and skips its subfolders,
        // so the tiles folder is not served.
        MapsTestSupport.copyContent();
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        assertFalse(QuadaRix.isOfflineTilesEnabled());
        // A tile answer that cannot be read is no tiles either.
        assertNull(FloorTileOfflineManager.parseTilesInfo("{\"tileURL\":"));
    }

    @Test
    public void downloadsCanBeDisallowedAndCachesCleared() {
        initialize(MapsTestSupport.KEY);
        assertNull(synchronize());
        await(() -> QuadaRix.getLocationById("room-cafe") != null);
        // With downloads disallowed, a sync still reports no error and adds no request to the
        // backend log, and the venues already loaded stay in place.
        QuadaRix.allowToDownloadData(false);
        assertFalse(QuadaRix.isAllowedToDownloadData());
        final int requests = MapsTestSupport.backend().requests().size();
        assertNull(synchronize());
        assertEquals(requests, MapsTestSupport.backend().requests().size());
        assertEquals("Harbour Campus", QuadaRix.getVenues().getVenues().get(0).getName());

        // Clearing the cache drops the loaded venues but leaves the state at 4, the state
        // initialize waits for.
        QuadaRix.clearCachedData(false);
        assertNull(QuadaRix.getVenues());
        assertEquals(4, state());
        // Turned back on because terminate does not reset this flag.
        QuadaRix.allowToDownloadData(true);
    }
}
