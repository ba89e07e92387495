package com.quadarix.mapssdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import mapsbackend.MapsBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** Runs the SDK as an app does, against the replacement backend on this machine. */
final class MapsTestSupport {
    static final String KEY = "demo";

    private MapsTestSupport() {
    }

    static MapsBackend backend() {
        try {
            return MapsBackend.shared();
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
            assertTrue("timed out in state " + state(), System.currentTimeMillis() < end);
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

    /** A copy of the sample content that the backend serves from now on. */
    static File copyContent() {
        return copyContent(KEY);
    }

    /** A copy of the sample content under the solution id, served from now on. */
    static File copyContent(String solutionId) {
        try {
            final File root = Files.createTempDirectory("content").toFile();
            final File demo = new File(root, solutionId);
            demo.mkdirs();
            for (File file : new File(MapsBackend.SAMPLE_CONTENT, KEY).listFiles()) {
                if (file.isFile()) {
                    Files.copy(file.toPath(), new File(demo, file.getName()).toPath());
                }
            }
            backend().setContent(root);
            return demo;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Changes a content file; it counts as modified after any copy the SDK has stored. */
    static void edit(File folder, String name, UnaryOperator<String> change) {
        try {
            final File file = new File(folder, name);
            Files.write(file.toPath(), change.apply(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
            file.setLastModified(System.currentTimeMillis() + 60000);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Terminates the SDK and puts the backend back to the sample content. */
    static void terminate() {
        QuadaRix.onApplicationTerminate();
        // What a new process of the app would start with.
        FloorTileOfflineManager.lastModified = null;
        FloorTileOfflineManager.setEnabled(true);
        OfflineDataManager.setSyncEnabled(true);
        backend().setContent(MapsBackend.SAMPLE_CONTENT);
        backend().setAvailable(true);
    }
}
