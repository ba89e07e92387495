package com.quadarix.mapssdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs routing work on a background thread, one task after another.
 */
final class TaskExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "MISDKRouting");
        thread.setDaemon(true);
        return thread;
    });

    static void execute(Runnable task) {
        executor.execute(task);
    }
}
