/*
 * Turns each floor of the graph data into linked node and edge objects and runs a shortest-cost
 * search over one floor. init builds per-floor node and edge arrays in static maps keyed by floor
 * key; registerEdges links extra edges and nodes whose ids continue after those arrays; the
 * constructor runs Dijkstra's algorithm from startIndex and leaves each node's cost and
 * predecessor in nodeStates. All graph data is static and shared by every instance: registerEdges
 * needs init to have loaded the floor, and a search made before init leaves nodeStates null.
 */
package com.quadarix.mapssdk;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

final class RouteGraph {
    static final String TAG = "RouteGraph";

    /**
     * Source graph kept by init; the search reads exclusions, distances, wait times, highway types
     * and node contexts from its floor graph.
     */
    private static GraphData mapData;

    // The NodeData and EdgeData classes will hold all necessary information to carry out the routing algorithm
    private static HashMap<String, NodeData[]> nodesByFloor;
    /**
     * Arrays indexed by the base node and edge ids of each floor, so nodes[i].nodeId is i; a node
     * index that no edge mentions stays null.
     */
    private static HashMap<String, EdgeData[]> edgesByFloor;
    /**
     * Per floor, the nodes whose needsLabels is true, each listed once.
     */
    private static HashMap<String, List<NodeData>> nodeListsByFloor;

    // Additional routing edges and nodes registered per floor on top of the base graph
    private static final HashMap<String, SparseArray<EdgeData>> edgeSparseArrays = new HashMap<>();
    /**
     * Ids in these arrays start at the base array lengths, which is how the search tells an extra
     * node or edge (id at or above the length) from a base one.
     */
    private static final HashMap<String, SparseArray<NodeData>> nodeSparseArrays = new HashMap<>();

    private static boolean initialized = false;

    private long visitCount;

    /**
     * startIndex is -1 and nodeStates null when the constructor could not search; after a search
     * nodeStates[i] holds the result for node id i.
     */
    int startIndex;
    RouteNodeState[] nodeStates;

    /**
     * Adds extra edges to a floor that init has already loaded; otherwise the length lookup below
     * throws. Each call replaces the extras registered earlier for that floor, and removes their
     * links. Only nodes[0] and nodes[1] of each edge are linked.
     */
    static void registerEdges(String floorIndex, List<EdgeData> edgeCollection) {
        int edgeCollCount = edgeCollection.size();

        final SparseArray<EdgeData> previous = edgeSparseArrays.get(floorIndex);
        // The floor's previous extra edges are unlinked from both end nodes, which may be base
        // nodes, so repeated calls do not pile up adjacency entries.
        for (int i = 0; previous != null && i < previous.size(); i++) {
            final EdgeData old = previous.valueAt(i);
            unlink(old.nodes[0], old);
            unlink(old.nodes[1], old);
        }

        SparseArray<EdgeData> edgeSparare = new SparseArray<>(edgeCollCount);
        SparseArray<NodeData> nodeSparare = new SparseArray<>(edgeCollCount);

        // Numbering restarts after the base arrays on every call: on a floor with 50 base edges
        // and 40 base nodes the first extra edge gets id 50 and new nodes get 40, 41 and so on.
        int startEdgeReindexing = edgesByFloor.get(floorIndex).length;
        int startNodeReindexing = nodesByFloor.get(floorIndex).length;

        for (EdgeData edge : edgeCollection) {
            edge.edgeId = startEdgeReindexing++;

            NodeData fromNode = edge.nodes[0];
            NodeData toNode = edge.nodes[1];

            // A negative nodeId marks a node not yet in the graph; nodes that already have an id,
            // such as base nodes, are linked but not added to the extra node array.
            if (fromNode.nodeId < 0) {
                fromNode.nodeId = startNodeReindexing++;
                nodeSparare.put(fromNode.nodeId, fromNode);
            }

            if (toNode.nodeId < 0) {
                toNode.nodeId = startNodeReindexing++;
                nodeSparare.put(toNode.nodeId, toNode);
            }

            // toNodesIds and viaEdgesIds stay parallel on both ends: position k names a neighbour
            // and the edge reaching it, which unlink and the search rely on.
            fromNode.toNodesIds.add(toNode.nodeId);
            fromNode.viaEdgesIds.add(edge.edgeId);
            fromNode.edgesList.add(edge);
            toNode.toNodesIds.add(fromNode.nodeId);
            toNode.viaEdgesIds.add(edge.edgeId);
            toNode.edgesList.add(edge);

            edgeSparare.put(edge.edgeId, edge);
        }

        nodeSparseArrays.put(floorIndex, nodeSparare);
        edgeSparseArrays.put(floorIndex, edgeSparare);
    }

    /**
     * Dijkstra search over one floor from node startIndex, covering base and extra nodes;
     * restrictions and unwantedRoutingTypes change which nodes and edges are used and what they
     * cost.
     */
    RouteGraph(int startIndex, String floorIndex, List<String> restrictions, List<String> unwantedRoutingTypes)
    {
        this.nodeStates = null;
        this.startIndex = -1;
        GraphData mapData = RouteGraph.mapData;

        // An unknown floor, a missing init or missing map data leaves the fields at the cleared
        // values set above.
        if (!initialized || !nodesByFloor.containsKey(floorIndex) || mapData == null) {
            return;
        }

        EdgeData[] edges = edgesByFloor.get(floorIndex);
        NodeData[] nodes = nodesByFloor.get(floorIndex);
        SparseArray<EdgeData> extendedEdges = edgeSparseArrays.get(floorIndex);
        SparseArray<NodeData> extendedNodes = nodeSparseArrays.get(floorIndex);
        int nodesLen = nodes.length;
        int edgeLen = edges.length;

        // One state per node id, base ids first and extra ids after, so a state's index equals its
        // node id.
        int totalNodesCount = nodesLen + extendedNodes.size();
        RouteNodeState[] nodeStates = new RouteNodeState[totalNodesCount];

        FloorGraphData floorData = mapData.getFloorGraph(floorIndex);

        // Min-heap on totalCost, so the cheapest open node is taken next.
        PriorityQueue<RouteNodeState> nodePrioQueue = new PriorityQueue<>(128, (current, other) -> Double.compare(current.totalCost, other.totalCost));
        visitCount = 0;

        this.nodeStates = nodeStates;
        this.startIndex = startIndex;

        for (int i = 0; i < totalNodesCount; ++i)
        {
            nodeStates[i] = new RouteNodeState();
            nodeStates[i].index = i;
            nodeStates[i].node = getNodeAt(nodes, extendedNodes, nodesLen, i);
        }

        boolean isTakeEscalators = false;

        // A "steps" entry in restrictions adds 300 to steps edges; without it wheelchairlift and
        // wheelchairramp edges get the 300 instead.
        if (restrictions.indexOf("steps") >= 0) {
            isTakeEscalators = true;
        }

        RouteNodeState startNodeState = nodeStates[startIndex];
        startNodeState.totalCost = 0.0;
        startNodeState.previousIndex = startIndex;

        nodePrioQueue.add(startNodeState);

        // Each poll closes one node, and a node is removed before being re-queued, so at most
        // totalNodesCount rounds are needed.
        for (int i = 0; i < totalNodesCount && nodePrioQueue.size() != 0; ++i)
        {
            RouteNodeState currentState = nodePrioQueue.poll();
            int cstate = currentState != null ? currentState.index : -1;
            if (cstate < 0 || nodeStates[cstate].totalCost == Double.MAX_VALUE)
            {
                // totalCost == Double.MAX_VALUE indicates that this node is unreachable from the start node
                // of the route, so all remaining nodes are as well and no path can be found.
                break;
            }

            currentState = nodeStates[cstate];
            currentState.closed = true;

            NodeData currentNode = getNodeAt(nodes, extendedNodes, nodesLen, cstate);

            if (currentNode != null)
            {
                for (int k = 0, kLen = currentNode.toNodesIds.size(); k < kLen; ++k)
                {
                    int neighborIndex = currentNode.toNodesIds.get(k);
                    int edgeIndex = currentNode.viaEdgesIds.get(k);

                    RouteNodeState neighborState = nodeStates[neighborIndex];

                    // is neighbor allowed to route through?
                    boolean neighborAllowed = true;
                    // Exclusions are checked only for base nodes and edges; extra ones are always
                    // allowed. An excluded neighbour is closed, so no later edge can lower its
                    // cost either.
                    if (neighborState.index < nodesLen)
                    {
                        neighborAllowed = !floorData.isNodeExcluded(neighborState.index, unwantedRoutingTypes);
                    }

                    if (!neighborAllowed) {
                        neighborState.closed = true;
                    }

                    // is edge allowed to route through?
                    boolean edgeIsAllowed = true;

                    if (edgeIndex < edgeLen)
                    {
                        edgeIsAllowed = !floorData.isEdgeExcluded(edgeIndex, unwantedRoutingTypes);
                    }

                    if (!edgeIsAllowed) {
                        continue;
                    }

                    // Cost is distance divided by the edge's speed, then penalties and waits are
                    // added: distance 30 at speed 1.5 costs 20, entering a "gate" node makes it
                    // 22, and a node wait of 5 plus an edge wait of 3 makes it 30.
                    double d = edgeIndex < edgeLen ? floorData.getEdgeDistance(edgeIndex) : extendedEdges.get(edgeIndex).distance;
                    String edgeType = getHighwayAt(edgeIndex, floorData, edgeLen, extendedEdges);

                    double cost = d / (Highway.toSpeed(getHighwayAt(edgeIndex, floorData, edgeLen, extendedEdges)) * 1.0);

                    int waittimeTo = 0;
                    int waittimeEn = 0;

                    if (neighborIndex < nodesLen)
                    {
                        waittimeTo = floorData.getNodeWaitTime(neighborIndex);
                    }
                    else
                    {
                        waittimeTo = extendedNodes.get(neighborIndex).waitTime;
                    }

                    if (edgeIndex < edgeLen)
                    {
                        waittimeEn = floorData.getEdgeWaitTime(edgeIndex);
                    }
                    else
                    {
                        waittimeEn = extendedEdges.get(edgeIndex).waittime;
                    }

                    String nodeContext = "";

                    // Only base nodes have a context: column 3 + contextIdx of the node's row
                    // picks a value from nodeContexts, and extra nodes keep the empty context.
                    if (neighborIndex < nodesLen) {
                        int contextIdx = floorData.getNodeContextIndex();
                        int displayRuleCount = floorData.nodeContexts.values[contextIdx].length;
                        if (displayRuleCount > 0) {
                            contextIdx = floorData.getNodeContextIndex();
                            nodeContext = floorData.nodeContexts.values[contextIdx][floorData.nodes[neighborIndex][3 + contextIdx]];
                        }
                    }

                    if (nodeContext.equals("gate"))
                    {
                        cost += 2;
                    }
                    else if (nodeContext.equals("gateElevator"))
                    {
                        cost += 20;
                    }

                    if (isTakeEscalators && edgeType.equals("steps"))
                    {
                        cost += 300;
                    }

                    if (!isTakeEscalators && (edgeType.equals("wheelchairlift") || edgeType.equals("wheelchairramp")))
                    {
                        cost += 300;
                    }

                    // Wait times of the neighbour node and of the edge are summed, and only a
                    // positive total is added.
                    int waitTime = waittimeTo + waittimeEn;
                    if (waitTime > 0)
                    {
                        cost += waitTime;
                    }

                    // Then we're ready to consider the neighbor node.
                    if (!neighborState.closed &&
                            neighborState.totalCost > currentState.totalCost + cost)
                    {
                        // Closed nodes are final and never updated. previousNode and viaEdge are
                        // stored so the path can be rebuilt from the states alone. The node is
                        // queued again, so that the queue orders it by its new cost.
                        nodePrioQueue.remove(neighborState);
                        neighborState.totalCost = currentState.totalCost + cost;
                        neighborState.previousIndex = cstate;
                        neighborState.previousNode = getNodeAt(nodes, extendedNodes, nodesLen, cstate);
                        neighborState.viaEdgeIndex = edgeIndex;
                        neighborState.viaEdge = edgeIndex < edgeLen ? edges[edgeIndex] : extendedEdges.get(edgeIndex);

                        nodePrioQueue.add(neighborState);
                    }
                }
            }
        }
    }

    /**
     * Walks backwards so removing position k does not shift positions still to be checked, and
     * removes the same position from both parallel lists; repeated links to the same edge are all
     * removed.
     */
    private static void unlink(NodeData node, EdgeData edge) {
        for (int k = node.viaEdgesIds.size(); --k >= 0; ) {
            if (node.viaEdgesIds.get(k) == edge.edgeId) {
                node.viaEdgesIds.remove(k);
                node.toNodesIds.remove(k);
            }
        }
        node.edgesList.remove(edge);
    }

    // Returns the node for the given id, taken from the extended nodes when the id is beyond the base node array
    private static NodeData getNodeAt(NodeData[] nodes, SparseArray<NodeData> extendedNodes, int nodesLen, int id)
    {
        // SparseArray.get returns null for an id that was never registered.
        return id >= nodesLen ? extendedNodes.get(id) : nodes[id];
    }

    private static String getHighwayAt(int id, FloorGraphData floorData, int edgeLen, SparseArray<EdgeData> extEdges)
    {
        return id >= edgeLen ? extEdges.get(id).highway : floorData.getEdgeHighway(id);
    }

    /**
     * Replaces the node, edge and label maps with ones built from graphData; extra edges from
     * registerEdges stay in their own maps.
     */
    public static void init(GraphData graphData) {
        mapData = graphData;

        FloorGraphData[] floorGraphs = mapData.floorGraphs;

        int floorGraphCount = 0;
        if (floorGraphs != null) {
            floorGraphCount = floorGraphs.length;
        }

        nodesByFloor = new HashMap<>(floorGraphCount);
        edgesByFloor = new HashMap<>(floorGraphCount);
        nodeListsByFloor = new HashMap<>();

        if (floorGraphs != null) {
            for (FloorGraphData floor : mapData.floorGraphs) {
                NodeData[] nodeCollection = new NodeData[floor.nodes.length];
                EdgeData[] edgeCollection = new EdgeData[floor.edges.length];

                List<NodeData> nodeList = new ArrayList<>();

                int numWaypoints = floor.edges.length;
                for (int ewi = 0; ewi < numWaypoints; ++ewi) {
                    // floor.edges[ewi][0] lists the edge's waypoint node indices and [1] its
                    // context indices; each consecutive pair is linked through edge ewi, so
                    // waypoints [3, 7, 9] link 3 with 7 and 7 with 9.
                    int[] waypoints = floor.edges[ewi][0]; // edges waypoints

                    EdgeData edge = new EdgeData();
                    edgeCollection[ewi] = edge;

                    edge.nodes = new NodeData[waypoints.length];
                    edge.edgeId = ewi;
                    edge.context = floor.edgeContexts.values[floor.getEdgeContextIndex()][floor.edges[ewi][1][floor.getEdgeContextIndex()]];
                    edge.restrictions = floor.getEdgeRestrictions(ewi);
                    edge.distance = floor.getEdgeDistance(ewi);
                    edge.highway = floor.getEdgeHighway(ewi);
                    edge.waittime = floor.getEdgeWaitTime(ewi);

                    int waypointCount = waypoints.length - 1;
                    for (int nwi = 0; nwi < waypointCount; ++nwi) {
                        int fromIdx = waypoints[nwi];
                        int toIdx = waypoints[nwi + 1];

                        // A node is created the first time any edge mentions it, and its
                        // attributes are read again each time, giving the same values.
                        NodeData node = nodeCollection[fromIdx];
                        if (node == null)
                        {
                            node = new NodeData();
                            nodeCollection[fromIdx] = node;
                        }

                        node.nodeId = fromIdx;
                        node.boundaryValue = floor.getNodeBoundaryValue(fromIdx);
                        node.boundary = floor.getNodeBoundary(fromIdx);
                        node.restrictions = floor.getNodeRestrictions(fromIdx);
                        node.waitTime = floor.getNodeWaitTime(fromIdx);
                        node.coordinate = floor.getNodeCoordinate(fromIdx);
                        node.allowPathOptimization = floor.allowsPathOptimization(fromIdx);
                        node.toNodesIds.add(toIdx);
                        node.viaEdgesIds.add(ewi);

                        // contains keeps each label node to one entry per floor, at the cost of a
                        // linear scan.
                        if (node.needsLabels()) {
                            node.labels = floor.getNodeLabels(fromIdx);
                            if (!nodeList.contains(node)) {
                                nodeList.add(node);
                            }
                        }

                        edge.nodes[nwi] = node;

                        node = nodeCollection[toIdx];
                        if (node == null)
                        {
                            node = new NodeData();
                            nodeCollection[toIdx] = node;
                        }

                        node.nodeId = toIdx;
                        node.boundaryValue = floor.getNodeBoundaryValue(toIdx);
                        node.boundary = floor.getNodeBoundary(toIdx);
                        node.restrictions = floor.getNodeRestrictions(toIdx);
                        node.waitTime = floor.getNodeWaitTime(toIdx);
                        node.coordinate = floor.getNodeCoordinate(toIdx);
                        node.allowPathOptimization = floor.allowsPathOptimization(toIdx);
                        node.toNodesIds.add(fromIdx);
                        node.viaEdgesIds.add(ewi);

                        if (node.needsLabels()) {
                            node.labels = floor.getNodeLabels(toIdx);
                            if (!nodeList.contains(node)) {
                                nodeList.add(node);
                            }
                        }

                        edgeCollection[ewi].nodes[nwi + 1] = node;

                        // The edge is added once per segment, so a middle waypoint such as 7 in
                        // [3, 7, 9] lists the same edge twice.
                        nodeCollection[fromIdx].edgesList.add(edgeCollection[ewi]);
                        nodeCollection[toIdx].edgesList.add(edgeCollection[ewi]);
                    }
                }

                nodeListsByFloor.put(floor.floorKey, nodeList);
                nodesByFloor.put(floor.floorKey, nodeCollection);
                edgesByFloor.put(floor.floorKey, edgeCollection);
            }
        }

        // The constructor refuses to search until this flag is set.
        initialized = true;
    }

    /**
     * Returns the shared map itself rather than a copy.
     */
    static HashMap<String, NodeData[]> getNodesByFloor() {
        return nodesByFloor;
    }

    /**
     * HashMap.get gives null for an unknown floor.
     */
    static List<NodeData> getNodeList(String floor) {
        return nodeListsByFloor.get(floor);
    }

    static EdgeData[] getEdges(String floor) {
        return edgesByFloor.get(floor);
    }
}
