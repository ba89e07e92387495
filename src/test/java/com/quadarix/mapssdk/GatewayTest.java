/*
 * Robolectric tests for the gateway layer. They cover latency sorting of hosts, how a gateway
 * document is loaded and parsed into a UrlSource, and how UrlLoader rewrites request URLs onto the
 * installed source. The tear-down clears the installed source so that one test's redirect cannot
 * leak into the next.
 */
package com.quadarix.mapssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    @After
    public void tearDown() {
        UrlLoader.setUrlSource(null);
    }

    /**
     * Wrapping the error in an array tells a finished callback with a null error apart from one
     * that has not yet run.
     */
    private static Object[] sort(UrlSource source) {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        new UrlLatencySorter(source).sortByLatency(error -> result.set(new Object[] {error}));
        MapsTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void hostsAreSortedAndAnUnreachableGatewayIsAnError() {
        final String base = MapsTestSupport.backend().baseUrl();
        // One reachable host sorts without an error.
        assertNull(sort(new UrlSource(new String[] {base}))[0]);

        // Every request goes to the installed source's host; nothing listens on this one.
        UrlLoader.setUrlSource(new UrlSource(new String[] {"http://127.0.0.1:9"}));
        // Sorting fails with code 10 because every probe is redirected to a port where nothing
        // listens.
        final MIError error = (MIError) sort(new UrlSource(new String[] {base, base}))[0];
        assertEquals(10, error.code);
    }

    @Test
    public void unreadableGatewayMetadataStillResolvesTheHosts() {
        MapsTestSupport.initialize(MapsTestSupport.KEY);
        try {
            // Replacing the name string with an empty object makes the metadata unreadable, yet
            // the loader still returns the source with no error and null meta.
            MapsTestSupport.edit(MapsTestSupport.copyContent(), "solutions.json", text -> text.replace("\"name\":\"Harbour Campus\"", "\"name\":{}"));
            final AtomicReference<Object[]> result = new AtomicReference<>();
            new GatewayDataLoader().getMIDataAsync((data, error) -> result.set(new Object[] {data, error}));
            MapsTestSupport.await(() -> result.get() != null);
            assertNull(result.get()[1]);
            assertNull(((UrlSource) result.get()[0]).meta);
        } finally {
            MapsTestSupport.terminate();
        }
    }

    @Test
    public void storedGatewayKeepsItsName() throws Exception {
        final String json = "{\"urls\":[\"http://a\",\"http://b\"],\"name\":\"Harbour Campus\"}";
        final UrlSource source = (UrlSource) new GatewayDataLoader().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Harbour Campus", source.meta.key);
        assertArrayEquals(new String[] {"http://a", "http://b"}, source.urls);
    }

    @Test
    public void requestsGoToTheInstalledSource() {
        UrlLoader.setUrlSource(new UrlSource(new String[] {"http://127.0.0.1:8080/"}));
        // Only the scheme and host are swapped for the installed base, and the path and query are
        // kept.
        assertEquals("http://127.0.0.1:8080/sync/venues?solutionId=demo",
                UrlLoader.redirect("https://api.sdk-sync.example/sync/venues?solutionId=demo"));
    }
}
