package com.quadarix.mapssdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread, in the order they were given.
 */
final class BackgroundExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "MISDKBackgroundExecutor");
        thread.setDaemon(true);
        return thread;
    });

    void execute(Runnable task) {
        executor.execute(task);
    }
}
