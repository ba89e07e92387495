/*
 * Holds the solution's floor graphs and finds one by graph id.
 */
package com.quadarix.mapssdk;

/**
 * The routing graphs of the solution, one per graph id.
 */
final class GraphData {
    final FloorGraphData[] floorGraphs;

    GraphData(FloorGraphData[] floorGraphs) {
        this.floorGraphs = floorGraphs;
    }

    /**
     * Scans in order and returns the first graph whose floorKey equals graphId, or null when the
     * array is null or nothing matches.
     */
    FloorGraphData getFloorGraph(String graphId) {
        if (floorGraphs != null) {
            for (FloorGraphData graph : floorGraphs) {
                if (graph.floorKey != null && graph.floorKey.equals(graphId)) {
                    return graph;
                }
            }
        }
        return null;
    }
}
