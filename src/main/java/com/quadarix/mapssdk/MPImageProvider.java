/*
 * Serves bitmaps by URL from one shared instance, running each request on a two-thread daemon
 * pool. load() first checks an in-memory map; on a miss it downloads into a temp file, decodes it
 * and stores the bitmap. A batch loads its URLs one after another on a single pool thread and
 * wraps the failures into one error. terminate() detaches the instance, stops the pool and empties
 * the map, so the next get() builds a fresh provider.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadarix.mapssdk.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's own image provider: downloads images through UrlLoader and keeps them in memory.
 * Results arrive on a background thread. An image that can't be had gets error 4001.
 */
final class MPImageProvider implements ImageProvider {
    static final int IMAGE_LOAD_ERROR = 4001;

    private static MPImageProvider instance;

    /**
     * Keyed by URL and emptied only by clearCache(). Both pool threads use it, so every access
     * synchronizes on the map itself.
     */
    private final HashMap<String, Bitmap> cache = new HashMap<>();
    /**
     * Daemon threads keep the pool from holding the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        final Thread thread = new Thread(runnable, "MISDKImages");
        thread.setDaemon(true);
        return thread;
    });

    private MPImageProvider() {
    }

    static synchronized ImageProvider get() {
        if (instance == null) {
            instance = new MPImageProvider();
        }
        return instance;
    }

    @Override
    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    @Override
    public void loadImageAsync(final String imageURL, final OnSingleImageLoadedListener listener) {
        executor.execute(() -> {
            final MPImageBatchItem item = load(imageURL);
            if (listener != null) {
                listener.onResult(item.bitmap, item.error);
            }
        });
    }

    @Override
    public void loadImagesAsync(final List<String> imageURLs, final OnMultipleImagesLoadedListener listener) {
        executor.execute(() -> {
            final HashMap<String, MPImageBatchItem> items = new HashMap<>();
            final List<MIError> errors = new ArrayList<>();
            for (String url : imageURLs) {
                final MPImageBatchItem item = load(url);
                items.put(url, item);
                if (item.error != null) {
                    errors.add(item.error);
                }
            }
            if (listener != null) {
                // The combined error wraps the list of each failed URL's error, and is null when
                // none failed. items still holds one entry per distinct URL, failures included.
                listener.onResult(items, errors.isEmpty() ? null : new MIError(IMAGE_LOAD_ERROR, errors));
            }
        });
    }

    private MPImageBatchItem load(String url) {
        // The lock is released before downloading, so two threads can fetch the same URL at once.
        // In that case the later put replaces the earlier bitmap.
        synchronized (cache) {
            final Bitmap cached = cache.get(url);
            if (cached != null) {
                return new MPImageBatchItem(cached, null);
            }
        }
        File file = null;
        try {
            file = File.createTempFile("mpimage", null);
            final UrlLoader loader = new UrlLoader();
            loader.readUrl(url, null, file, null);
            // Either a non-200 status or a file that BitmapFactory can't decode gives an error
            // carrying the HTTP status.
            final Bitmap bitmap = (loader.getStatus() == 200) ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap == null) {
                return new MPImageBatchItem(null, new MIError(IMAGE_LOAD_ERROR, loader.getStatus()));
            }
            synchronized (cache) {
                cache.put(url, bitmap);
            }
            return new MPImageBatchItem(bitmap, null);
        } catch (IOException e) {
            return new MPImageBatchItem(null, new MIError(IMAGE_LOAD_ERROR, e.getMessage()));
        } finally {
            // The temp file is deleted on every path, since the decoded bitmap no longer needs it.
            if (file != null) {
                file.delete();
            }
        }
    }

    @Override
    public void terminate() {
        synchronized (MPImageProvider.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // shutdownNow interrupts running loads and drops queued ones. The listeners of dropped
        // requests are never called.
        executor.shutdownNow();
        clearCache();
    }
}
