/*
 * Robolectric tests for the SDK's image and positioning plumbing. They load single and batched
 * images from the backend, swap in a caller's ImageProvider and check that clearing it restores
 * the built-in one. They also plug in a hand-driven PositionProvider and check that its start,
 * fixes, stop and removal reach the SDK. Each test initializes the SDK itself, and the tear-down
 * terminates it.
 */
package com.quadarix.mapssdk;

import static com.quadarix.mapssdk.MapsTestSupport.await;
import static com.quadarix.mapssdk.MapsTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.quadarix.mapssdk.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImagesAndPositioningTest {
    /**
     * Base URL that the image file names below are appended to.
     */
    static final String IMAGES = "https://api.quadarix.com/images/demo/";

    /** An app's own position provider, fed by hand. */
    static class ManualPositionProvider implements PositionProvider {
        /**
         * A copy-on-write list lets emit iterate while the SDK adds or removes listeners.
         */
        final List<OnPositionUpdateListener> listeners = new CopyOnWriteArrayList<>();
        boolean running;
        boolean terminated;
        String startedWith;

        /**
         * Pushes a position to every listener on the caller's thread, as a real provider's
         * callback would.
         */
        void emit(PositionResult position) {
            for (OnPositionUpdateListener listener : listeners) {
                listener.onPositionUpdate(position);
            }
        }

        @Override public String[] getRequiredPermissions() { return new String[0]; }
        @Override public boolean isPSEnabled() { return true; }
        @Override public boolean isRunning() { return running; }
        /**
         * Records the argument the SDK passes and reports started to every listener, which the
         * positioning test expects before any fix.
         */
        @Override public void startPositioning(String arg) {
            running = true;
            startedWith = arg;
            for (OnPositionUpdateListener listener : listeners) {
                listener.onPositioningStarted(this);
            }
        }
        /**
         * The delay is ignored, so a delayed start behaves like an immediate one.
         */
        @Override public void startPositioningAfter(int delayMs, String arg) { startPositioning(arg); }
        @Override public void stopPositioning(String arg) { running = false; }
        @Override public void addOnPositionUpdateListener(OnPositionUpdateListener listener) { listeners.add(listener); }
        @Override public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) { listeners.remove(listener); }
        @Override public void addOnStateChangedListener(OnStateChangedListener listener) { }
        @Override public void removeOnStateChangedListener(OnStateChangedListener listener) { }
        /**
         * Grants at once, so the SDK never waits on a permission prompt.
         */
        @Override public void checkPermissionsAndPSEnabled(PermissionsAndPSListener listener) { listener.onPermissionGranted(); }
        @Override public String getProviderId() { return "manual"; }
        @Override public void setProviderId(String id) { }
        @Override public PositionResult getLatestPosition() { return null; }
        @Override public void terminate() { terminated = true; }
    }

    /**
     * A fixed position result whose floor is taken from the point's z index, with no bearing, no
     * accuracy and no Android location.
     */
    static class Fix implements PositionResult {
        final Point point;
        PositionProvider provider;

        Fix(Point point) {
            this.point = point;
        }

        @Override public Point getPoint() { return point; }
        @Override public boolean hasFloor() { return true; }
        @Override public int getFloor() { return point.getZIndex(); }
        @Override public void setFloor(int floor) { }
        @Override public boolean hasBearing() { return false; }
        @Override public float getBearing() { return 0; }
        @Override public void setBearing(float bearing) { }
        @Override public boolean hasAccuracy() { return false; }
        @Override public float getAccuracy() { return 0; }
        @Override public void setAccuracy(float accuracy) { }
        @Override public PositionProvider getProvider() { return provider; }
        /**
         * Lets the SDK stamp the provider onto the result.
         */
        @Override public void setProvider(PositionProvider provider) { this.provider = provider; }
        @Override public Location getAndroidLocation() { return null; }
        @Override public void setAndroidLocation(Location location) { }
    }

    @After
    public void tearDown() {
        MapsTestSupport.terminate();
    }

    @Test
    public void imagesLoadOneAndInABatch() {
        initialize(MapsTestSupport.KEY);
        final AtomicReference<Object[]> one = new AtomicReference<>();
        QuadaRix.getImageProvider().loadImageAsync(IMAGES + "cafe.png", (bitmap, error) -> one.set(new Object[] {bitmap, error}));
        await(() -> one.get() != null);
        assertNull(one.get()[1]);
        // cafe.png decodes to a bitmap 24 pixels wide.
        assertEquals(24, ((Bitmap) one.get()[0]).getWidth());

        final AtomicReference<Object[]> batch = new AtomicReference<>();
        // One existing image and one missing image go into a single batch.
        QuadaRix.getImageProvider().loadImagesAsync(Arrays.asList(IMAGES + "library.png", IMAGES + "missing.png"),
                (images, error) -> batch.set(new Object[] {images, error}));
        await(() -> batch.get() != null);
        @SuppressWarnings("unchecked")
        final HashMap<String, MPImageBatchItem> images = (HashMap<String, MPImageBatchItem>) batch.get()[0];
        assertEquals(32, images.get(IMAGES + "library.png").bitmap.getHeight());
        // The missing image still has an entry, with a null bitmap and its own error holding the
        // HTTP 404 status.
        assertNull(images.get(IMAGES + "missing.png").bitmap);
        assertEquals(404, images.get(IMAGES + "missing.png").error.status);
        final MIError error = (MIError) batch.get()[1];
        // The batch as a whole reports IMAGE_LOAD_ERROR, and this error gathers one sub-error for
        // the single failed image.
        assertEquals(MPImageProvider.IMAGE_LOAD_ERROR, error.code);
        assertEquals(1, error.errors.size());
    }

    @Test
    public void aCallersImageProviderIsUsed() {
        initialize(MapsTestSupport.KEY);
        final ImageProvider own = QuadaRix.getImageProvider();
        final ImageProvider custom = new ImageProvider() {
            @Override public void clearCache() { }
            @Override public void loadImageAsync(String imageURL, OnSingleImageLoadedListener listener) { }
            @Override public void loadImagesAsync(List<String> imageURLs, OnMultipleImagesLoadedListener listener) { }
            @Override public void terminate() { }
        };
        QuadaRix.setImageProvider(custom);
        assertSame(custom, QuadaRix.getImageProvider());
        // Setting null restores the SDK's own provider, the same instance that was in use before.
        QuadaRix.setImageProvider(null);
        assertSame(own, QuadaRix.getImageProvider());
    }

    @Test
    public void positionsFromACallersProviderReachTheSdk() {
        initialize(MapsTestSupport.KEY);
        final ManualPositionProvider provider = new ManualPositionProvider();
        final List<Object> received = new CopyOnWriteArrayList<>();
        QuadaRix.setPositionProvider(provider);
        QuadaRix.instance.addPositionListener(new OnPositionUpdateListener() {
            @Override public void onPositionFailed(PositionProvider p) { received.add("failed"); }
            @Override public void onPositionUpdate(PositionResult position) { received.add(position); }
            @Override public void onPositioningStarted(PositionProvider p) { received.add("started"); }
        });
        assertSame(provider, QuadaRix.getPositionProvider());

        // The SDK starts the caller's provider and passes it the string "demo".
        QuadaRix.startPositioning();
        assertTrue(provider.running);
        assertEquals("demo", provider.startedWith);
        final Fix fix = new Fix(new Point(55.6762, 12.5678, 0));
        provider.emit(fix);
        // The listener sees the started event first and then the very same fix object, in that
        // order.
        assertEquals(Arrays.asList("started", fix), received);

        QuadaRix.stopPositioning();
        assertFalse(provider.running);
        // Clearing the provider terminates it and takes the SDK's listeners off it.
        QuadaRix.setPositionProvider(null);
        assertTrue(provider.terminated);
        assertTrue(provider.listeners.isEmpty());
        assertNull(QuadaRix.getPositionProvider());
    }
}
