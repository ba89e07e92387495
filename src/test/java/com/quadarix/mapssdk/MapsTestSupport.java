package com.quadarix.mapssdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import mapsbackend.MapsBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the SDK as an app does, against the replacement backend on this machine. */
final class MapsTestSupport {
    static final String KEY = "demo";

    private MapsTestSupport() {
    }

    static MapsBackend backend() {
        try {
            final MapsBackend backend = MapsBackend.shared();
            backend.setContent(MapsBackend.SAMPLE_CONTENT);
            return backend;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits, while the main looper runs, until the condition holds. */
    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int state() {
        final QuadaRix instance = QuadaRix.instance;
        return (instance != null) ? instance.state : 0;
    }

    /** Initializes with the key and waits until the gateway and solution are resolved. */
    static void initialize(String key) {
        backend();
        assertTrue(QuadaRix.initialize(app(), key));
        await(() -> state() >= 4);
    }

    /** Synchronizes the content and returns the error the sync listener got. */
    static com.quadarix.mapssdk.errors.MIError synchronize() {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        QuadaRix.synchronizeContent(error -> result.set(new Object[] {error}));
        await(() -> result.get() != null);
        return (com.quadarix.mapssdk.errors.MIError) result.get()[0];
    }

    static void terminate() {
        QuadaRix.onApplicationTerminate();
    }
}
