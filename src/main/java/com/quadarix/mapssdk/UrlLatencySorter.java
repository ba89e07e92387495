package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// loads a series of urls in parallel, then sorts them according to their read-latency
class UrlLatencySorter
{
    UrlSource source;
    String[] urls;
    int[] latenciesMs;
    int[] statuses;
    boolean hasMetadata;
    boolean cancelled;

    static final String TAG = "UrlLatencySorter";

    /**
     * Copies the URLs so this.urls keeps the probe order while source.urls is replaced after
     * sorting.
     */
    UrlLatencySorter(UrlSource aSource)
    {
        source = aSource;
        String[] sourceUrls = source.urls;
        final int n = sourceUrls.length;
        latenciesMs = new int[n];
        statuses = new int[n];
        urls = new String[n];
        hasMetadata = (source.meta != null);
        System.arraycopy (sourceUrls, 0, urls, 0, n);
    }

    // read urls concurrently, then return
    final void sortByLatency(final OnResultReadyListener sendCompletionSignalTo)
    {
        // Runs on the SortWaitTask thread after every probe thread has been joined. Those joins
        // make the latencies written by the probe threads visible here.
        ReadyListener callback = () -> {
            if (isCancelled())  {
                return;
            }

            final int n = urls.length;
            List<UrlTiming> sortedUrls = new ArrayList <> (n);

            // create new list
            for (int i = 0; i < n; ++i) {
                sortedUrls.add (new UrlTiming(urls[i], latenciesMs[i]));
            }

            // Sorts by ascending latency. Collections.sort is stable, so ties keep their original
            // order. Failed URLs (Integer.MAX_VALUE) go last.
            Collections.sort(sortedUrls, (me, other) -> {
                final int result;
                if (me.latency != other.latency) {
                    result = ((me.latency < other.latency) ? -1 : 1);
                } else {
                    result = 0;
                }
                return result;
            });

            // now we replace the source urls with the sorted set
            List<String> initialUrlArray = new ArrayList <String> (n);
            for (UrlTiming u : sortedUrls) {
                initialUrlArray.add (u.url);
            }

            // Assigns a new array to source.urls. this.urls keeps the original order.
            source.urls = initialUrlArray.toArray (new String[0]);

            // When no host could be read, the error carries the HTTP status of the first one.
            final boolean allFailed = sortedUrls.get(0).latency == Integer.MAX_VALUE;
            if (sendCompletionSignalTo != null) {
                sendCompletionSignalTo.onResultReady(allFailed ? new MIError(10, statuses[0]) : null);
            }
        };

        SortWaitTask sortWaitTask = new SortWaitTask (callback);
        NamedThread namedThread = new NamedThread (sortWaitTask);
        // If cancelled before this point, no thread is started and the listener is never called.
        if (isCancelled()) {
            return;
        }

        namedThread.start();
    }

    public final synchronized void cancel()
    {
        cancelled = true;
    }

    final synchronized boolean isCancelled()
    {
        return cancelled;
    }

    final class UrlTiming
    {
        UrlTiming(String url, int latency)
        {
            this.url = url;
            this.latency = latency;
        }

        final String url;
        final int latency;
    }

    final class SortWaitTask implements Runnable
    {
        SortWaitTask(final ReadyListener callback)
        {
            this.callback = callback;
        }

        public final void run()
        {
            // Uses one thread per URL. Cancelling partway returns without joining the threads
            // already started, and without calling the callback.
            final int numUrls = urls.length;
            final NamedThread[] loadThreads = new NamedThread[numUrls];

            // run load-tasks concurrently:
            for (int i = 0; i < numUrls; ++i)
            {
                LatencyProbeTask readTask = new LatencyProbeTask(i);
                NamedThread namedThread = new NamedThread(readTask);
                // get out if cancelled
                if (isCancelled())  {
                    return;
                }

                loadThreads [i] = namedThread;
                namedThread.start();
            }

            // join, on same order as created:
            for (int i = 0; i < numUrls; ++i) {
                NamedThread t = loadThreads[i];
                try {
                    // An interrupt moves on to the next thread without waiting for this one.
                    t.join();
                } catch (InterruptedException e) {
                }
            }

            // notify the caller
            callback.onResult();
        }

        ReadyListener callback;
    }

    // timed load-task (one of many)
    final class LatencyProbeTask implements Runnable
    {
        int index;
        LatencyProbeTask(int i)  { index = i;  }

        public final void run()
        {
            // initial read; its result only tells whether the url can be read
            UrlLoader urlLoader = new UrlLoader(10000);
            String result = urlLoader.readUrlSync(urls[index]);
            statuses[index] = urlLoader.getStatus();

            // if ok, then read url a few more times
            long dtNanos = -1;
            if (result != null)
            {
                final int numTimes = 2;
                long t0 = System.nanoTime();
                urlLoader = new UrlLoader(10000);
                urlLoader.readUrlSync(urls[index]); // read and then discard result
                long t1 = System.nanoTime();
                urlLoader = new UrlLoader(10000);
                urlLoader.readUrlSync(urls[index]); // read and then discard result
                long t2 = System.nanoTime();

                // average read-time
                dtNanos = ((t1-t0) + (t2-t1)) >> (Integer.numberOfTrailingZeros(numTimes));
            }

            // failed read = Integer.MAX_VALUE
            latenciesMs [index] = (dtNanos >= 0) ? (int)(dtNanos*1e-6f) : Integer.MAX_VALUE;
        }
    }

}
