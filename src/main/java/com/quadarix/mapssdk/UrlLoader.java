package com.quadarix.mapssdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GET requests. A second argument, when not empty, is sent as If-Modified-Since. The body is
 * delivered only for a 2xx answer; the status is -1 when no answer came.
 * <p>
 * Once a URL source is installed with {@link #setUrlSource(UrlSource)}, every request goes to the
 * source's first base URL in place of the scheme and host written in the request.
 */
public class UrlLoader {

    public interface LastModifiedListener {
        void onLastModifiedReady(String lastModified);
    }

    static final String TAG = "UrlLoader";
    static final int DEFAULT_TIMEOUT_MS = 30000;

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "MISDKUrlLoader");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile UrlSource urlSource;

    private final int timeoutMs;
    private volatile int status = -1;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private LastModifiedListener lastModifiedListener;

    public UrlLoader() {
        this(DEFAULT_TIMEOUT_MS);
    }

    public UrlLoader(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    static void setUrlSource(UrlSource source) {
        urlSource = source;
    }

    /** Receives the result of the requests made with readUrl(url[, ifModifiedSince]). */
    public void onResult(String response, int status) {
    }

    public void setLastModifiedListener(LastModifiedListener listener) {
        this.lastModifiedListener = listener;
    }

    public int getStatus() {
        return status;
    }

    /** Stops the request; no result is delivered afterwards. */
    public void cancelRequest() {
        cancelled = true;
        final HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public void readUrl(String url) {
        readUrl(url, null);
    }

    public void readUrl(String url, String ifModifiedSince) {
        readUrl(url, ifModifiedSince, this::onResult);
    }

    public void readUrl(final String url, final String ifModifiedSince, final UriLoaderListener listener) {
        executor.execute(() -> {
            final String response = read(url, ifModifiedSince, null);
            if (!cancelled && listener != null) {
                listener.onResult(response, status);
            }
        });
    }

    /**
     * Downloads the URL into the given file, on the calling thread. The listener gets the URL and
     * the status.
     */
    public void readUrl(String url, String ifModifiedSince, File destination, UriLoaderListener listener) {
        read(url, ifModifiedSince, destination);
        if (!cancelled && listener != null) {
            listener.onResult(url, status);
        }
    }

    public String readUrlSync(String url) {
        return readUrlSync(url, null);
    }

    /** The body of a 2xx answer, or null. */
    public String readUrlSync(String url, String ifModifiedSince) {
        return read(url, ifModifiedSince, null);
    }

    private String read(String url, String ifModifiedSince, File destination) {
        status = -1;
        if (cancelled) {
            return null;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(redirect(url)).openConnection();
            connection = c;
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            if (!TextUtils.isEmpty(ifModifiedSince)) {
                c.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }
            final int code = c.getResponseCode();
            if (lastModifiedListener != null && !cancelled) {
                lastModifiedListener.onLastModifiedReady(c.getHeaderField("Last-Modified"));
            }
            String body = null;
            if (code >= 200 && code < 300) {
                try (InputStream in = c.getInputStream()) {
                    if (destination != null) {
                        try (OutputStream out = new FileOutputStream(destination)) {
                            copy(in, out);
                        }
                    } else {
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copy(in, out);
                        body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
            }
            status = code;
            return body;
        } catch (IOException | RuntimeException e) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(TAG, "read(" + url + "): " + e);
            }
            status = -1;
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
            connection = null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** The URL with its scheme and host replaced by the installed source's first base URL. */
    static String redirect(String url) {
        final UrlSource source = urlSource;
        final String base = (source != null && source.urls != null && source.urls.length > 0)
                ? source.urls[0] : GatewayDataLoader.GATEWAY;
        if (base == null) {
            return url;
        }
        final int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        final int path = url.indexOf('/', scheme + 3);
        final String trimmedBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return trimmedBase + (path < 0 ? "" : url.substring(path));
    }
}
