/*
 * Fetches the routing graph for the API key, one graph per floor, keeps it in an in-memory cache
 * keyed by the current data key, and reshapes its edges for later use. Online, it requests the
 * graph JSON and picks an outcome by HTTP status: a parsed 200 response is saved raw and cached,
 * 403 raises an API-key error, and other statuses fall back to the stored copy. Offline, it uses
 * the memory entry or the stored copy. Every delivered result first passes through
 * postProcessGraphs, which splits each path into one edge per consecutive node pair and writes the
 * arrays back into the GraphData. terminate sets a flag checked before each step and drops the
 * cache.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for fetching Graph Data for the current solution.
 * It then observes the raw response and parses it.
 * When it is done with the parsing of the raw data, it will give the result to the getMIDataAsync() caller
 */
final class GraphDataLoader extends MPDataLoader implements MPDataProvider
{
    static final String TAG = "GraphDataLoader";

    /**
     * Keyed by QuadaRix.getDataKey(), holding one entry per data key.
     */
    HashMap<String, GraphData> cache = new HashMap<>(1);

    /**
     * Scratch list rebuilt on each postProcessGraphs call: one entry per floor, each a list of
     * edges, each edge a node-index pair list followed by a value list.
     */
    final List<List<List<List<Integer>>>> graphs = new ArrayList<>();

    OnMPDataReadyListener<GraphData> listener;

    boolean terminated = false;


    public GraphDataLoader()
    {
    }


    @Override
    public void getMIDataAsync(OnMPDataReadyListener listener)
    {
        this.listener = listener;

        fromFallback = false;

        // prepare(), the same check isOfflineDataAvailable reports, tells whether a stored copy
        // can be loaded; fromFallback then means a memory entry exists for the current data key.
        boolean offlineAvailable = prepare();
        GraphData data = getCache();
        fromFallback = data != null;

        if (isTerminated())
            return;

        // === CONNECTIVITY ===
        if (MPConnectivityUtils.isOnline())
        {
            URITemplate template = new URITemplate("https://api.venueplatform.example/sync/graph?solutionid={solutionId}&v=5");
            HashMap<String, String> params = new HashMap<>(1);
            // The API key is substituted as the solution id in the request URL.
            params.put("solutionId", QuadaRix.getApiKeyInternal());
            String graphUrl = template.generate(params);

            UrlLoader urlLoader = new UrlLoader()
            {
                @Override
                public void onResult(String response, int status)
                {
                    if (isTerminated())
                        return;

                    GraphData offlineData = null;
                    MIError error = null;
                    switch (status)
                    {
                        case HttpURLConnection.HTTP_OK:
                            // A parseable 200 body replaces the memory entry and is saved raw; the
                            // listener then gets whatever getCache holds, so an unparseable body
                            // yields the earlier entry or null.
                            offlineData = parseGraphs(response);
                            if (offlineData != null)
                            {
                                if (isTerminated())
                                    return;
                                saveToCache(response);
                                putCache(offlineData);
                            }
                            offlineData = getCache();
                            break;

                        case HttpURLConnection.HTTP_FORBIDDEN:
                            QuadaRix.notifyApiKeyError();
                            error = new MIError(100, status);
                            break;

                        default:
                            // For any other status: with stored data and no memory entry, the
                            // stored copy is loaded into the cache; with stored data and a memory
                            // entry, nothing is set, so the listener gets null data and a null
                            // error; with no stored data, code 1022 is reported.
                            if (offlineAvailable)
                            {
                                if (!fromFallback)
                                {
                                    putCache((GraphData) load());
                                    offlineData = getCache();
                                }
                            }
                            else
                            {
                                error = new MIError(1022, status);
                            }
                            break;
                    }

                    if (offlineData != null)
                    {
                        // Runs on cached data too; a second pass leaves processed edges unchanged,
                        // because each already holds a two-node pair that splits back into the
                        // same single edge.
                        postProcessGraphs(offlineData);
                    }

                    notifyListener(offlineData, error);
                }
            };

            if (isTerminated())
                return;

            urlLoader.readUrl(graphUrl, getVersion());
        }
        else
        { // offline
            // No memory entry and no stored copy gives code 1023; a memory entry gives null data
            // and a null error; otherwise the stored copy is loaded, processed and cached.
            if (!fromFallback && !offlineAvailable)
            {
                notifyListener(null, new MIError(1023));
                return;
            }

            if (fromFallback)
            {
                notifyListener(null, null);
                return;
            }

            GraphData offlineData = (GraphData) load();

            if (offlineData != null)
                postProcessGraphs(offlineData);
            // putCache ignores null, so a failed load leaves the cache unchanged, and getCache may
            // then return null.
            putCache(offlineData);

            notifyListener(getCache(), null);
        }
    }


    @Override
    public void clearCache()
    {
        cache.clear();
    }


    @Override
    protected String getDataPath()
    {
        return getCacheKey();
    }


    protected String getCacheKey()
    {
        return QuadaRix.getApiKeyInternal() + "_graph";
    }


    public void putCache(GraphData data)
    {
        // terminate() may null the cache on another thread; a local copy is checked once.
        final HashMap<String, GraphData> cache = this.cache;
        if (data == null || cache == null)
            return;
        cache.put(QuadaRix.getDataKey(), data);
    }


    public GraphData getCache()
    {
        final HashMap<String, GraphData> cache = this.cache;
        return cache != null ? cache.get(QuadaRix.getDataKey()) : null;
    }


    protected final GraphData parseGraphs(final String response)
    {
        // Returns null for an empty body, malformed JSON or a JSON null, which sends the 200
        // branch back to the earlier cache entry.
        if (JSONUtil.isEmpty(response)) return null;

        FloorGraphData[] graphData;

        try
        {
            Gson gson = new Gson();
            graphData = gson.fromJson(response, new TypeToken<FloorGraphData[]>() {}.getType());
        }
        catch (JsonIOException | JsonSyntaxException ex)
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogE(TAG, ex.getMessage());
            return null;
        }

        return (graphData != null) ? new GraphData(graphData) : null;
    }


    void postProcessGraphs(GraphData graphs)
    {
        this.graphs.clear();
        FloorGraphData[] graphData = graphs.floorGraphs;

        if (graphData == null || graphData.length == 0)
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogW(TAG, "postProcessGraphs: no graphs to process");
            return;
        }

        // Each path holds node indices, then values. Indices [4,7,9] with values [3,-1] become two
        // edges, [4,7] and [7,9], each carrying the full value list [3,0]; a path with fewer than
        // two indices yields no edges.
        for (FloorGraphData fg : graphData)
        {
            List<List<List<Integer>>> locationGraph = new ArrayList<>();

            for (int[][] path : fg.edges)
            {
                int[] indices = path[0];
                int[] costs = path[1];

                for (int i = 0, n = indices.length - 1; i < n; ++i)
                {
                    List<List<Integer>> edge = new ArrayList<>();

                    // Indices of the edge's two nodes
                    edge.add(Arrays.asList(indices[i], indices[i + 1]));

                    // The path's values, negative ones clamped to zero
                    List<Integer> edgeNodeIndices = new ArrayList<>(costs.length);
                    for (int node : costs)
                    {
                        edgeNodeIndices.add((node >= 0) ? node : 0);
                    }
                    edge.add(edgeNodeIndices);

                    locationGraph.add(edge);
                }
            }

            this.graphs.add(locationGraph);
        }

        // Convert the edge lists of each level back into int arrays

        for (int i = 0, nlevels = graphData.length; i < nlevels; ++i)
        {
            // this.graphs was filled in the same order as graphData, so entry i belongs to floor
            // i; the rebuilt arrays replace that floor's edges in place.
            List<List<List<Integer>>> levelPaths = this.graphs.get(i);

            int[][][] graph3dArr = new int[levelPaths.size()][][];

            for (int j = 0, npaths = graph3dArr.length; j < npaths; ++j)
            {
                List<Integer> nodeIndices = levelPaths.get(j).get(0);
                List<Integer> nodeCosts = levelPaths.get(j).get(1);

                // Each rebuilt path has the same two-row shape as the input, [pair, values], so a
                // floor ends up with one path per consecutive node pair.
                int[][] graphPath = graph3dArr[j] = new int[2][];

                int[] pathNodeIndices = graphPath[0] = new int[nodeIndices.size()];
                int[] pathNodeCosts = graphPath[1] = new int[nodeCosts.size()];

                int index = 0;
                for (int nodeIndex : nodeIndices)
                {
                    pathNodeIndices[index++] = nodeIndex;
                }

                index = 0;
                for (int nodeCost : nodeCosts)
                {
                    pathNodeCosts[index++] = nodeCost;
                }
            }

            graphData[i].edges = graph3dArr;
        }
    }


    void notifyListener(GraphData data, MIError error)
    {
        if (listener != null)
        {
            // A listener call after terminate is dropped, even for a request already in flight.
            if (isTerminated())
                return;
            listener.onMPDataReady(data, error);
        }
    }


    private synchronized void cancel()
    {
        terminated = true;
    }


    synchronized boolean isTerminated()
    {
        return terminated;
    }


    @Override
    public void terminate()
    {
        cancel();
        cache.clear();
        // Afterwards putCache and getCache see null through their local copies and store nothing
        // or return null.
        cache = null;
    }


    @Override
    public boolean isOfflineDataAvailable()
    {
        // Delegates to prepare(), the same check getMIDataAsync makes before choosing a fallback.
        return prepare();
    }


    @Override
    protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException
    {
        if (inputStream == null)
        {
            return null;
        }

        // Parse the stored graph data
        Gson gson = new Gson();
        final FloorGraphData[] graphData = gson.fromJson(
                new InputStreamReader(inputStream),
                new TypeToken<FloorGraphData[]>() {}.getType());

        inputStream.close();

        // A JSON null gives null rather than an empty GraphData.
        return (graphData != null) ? new GraphData(graphData) : null;
    }


    @Override
    public Object get()
    {
        return getCache();
    }


    @Override
    public void save(Object data)
    {
        putCache((GraphData) data);
    }
}
