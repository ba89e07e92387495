/*
 * Answers offline routing questions from the graph passed to setGraph and the edge and node tables
 * of RouteGraph. Until a graph holding a floor graph for the id is set, edge lookups and path
 * searches return null. closestEdge serves both edge lookups. Shortest paths come from a
 * RouteGraph search walked back through predecessor links, and convertPathNodesToEdges turns such
 * a node list into edges oriented along the path.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The offline graph over {@link RouteGraph}. Role restrictions and avoided way types become the
 * unwanted routing types: every restriction in the graph that none of the user's roles holds, and
 * each restriction asked for, except "steps", which RouteGraph makes costly instead.
 */
final class GeometryLoader implements OfflineGraph {
    private GraphData graph;

    @Override
    public void setGraph(GraphData graph) {
        this.graph = graph;
    }

    @Override
    public LatLng findPointEdgeProjection(Point point, EdgeData edge) {
        return SegmentProjector.closestPointOnSegment(point.getLatLng(), edge.getNodeA().coordinate.getLatLng(),
                edge.getNodeB().coordinate.getLatLng());
    }

    @Override
    public EdgeData getClosestGraphEdgeInRoom(MPLocation room, String graphId, Point point, int zLevel, List<String> roleKeys) {
        final Geometry geometry = room.getGeometry();
        return closestEdge(graphId, point, zLevel, roleKeys, geometry);
    }

    @Override
    public EdgeData getClosestEdgeToPoint(Point point, String graphId, List<String> roleKeys) {
        return closestEdge(graphId, point, point.getZIndex(), roleKeys, null);
    }

    /**
     * Scans every edge and keeps the one whose straight line from first to last node is nearest
     * the point. When room is given, at least one end node must lie inside it. Edges tying in
     * distance keep the first one found, since only a strictly smaller distance replaces it.
     */
    private EdgeData closestEdge(String graphId, Point point, int zLevel, List<String> roleKeys, Geometry room) {
        final EdgeData[] edges = RouteGraph.getEdges(graphId);
        final FloorGraphData floor = (graph != null) ? graph.getFloorGraph(graphId) : null;
        if (edges == null || floor == null) {
            return null;
        }
        // No requested restrictions are passed, so only role restrictions exclude edges here; way
        // types asked to be avoided do not.
        final List<String> unwanted = unwantedTypes(floor, Collections.emptyList(), roleKeys);
        EdgeData best = null;
        double bestDistance = Double.MAX_VALUE;
        for (EdgeData edge : edges) {
            final NodeData a = edge.getNodeA();
            final NodeData b = edge.getNodeB();
            // Both ends must be on the requested level, so an edge joining two levels is never
            // chosen.
            if (a == null || b == null || a.coordinate.getZIndex() != zLevel || b.coordinate.getZIndex() != zLevel
                    || floor.isEdgeExcluded(edge.edgeId, unwanted)) {
                continue;
            }
            if (room != null && !(room.isInside(a.coordinate.getLatLng()) || room.isInside(b.coordinate.getLatLng()))) {
                continue;
            }
            final double distance = SphericalUtil.distanceTo(point.getLatLng(), findPointEdgeProjection(point, edge));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = edge;
            }
        }
        return best;
    }

    @Override
    public List<NodeData> findShortestPathNodesFromNodes(int startId, int endId, String graphId, List<String> restrictions, List<String> roleKeys) {
        final FloorGraphData floor = (graph != null) ? graph.getFloorGraph(graphId) : null;
        if (floor == null) {
            return null;
        }
        final RouteGraph search = new RouteGraph(startId, graphId, restrictions, unwantedTypes(floor, restrictions, roleKeys));
        final RouteNodeState[] states = search.nodeStates;
        // A total cost of Double.MAX_VALUE at the end node counts as unreached and gives null, as
        // an out-of-range id does.
        if (states == null || endId < 0 || endId >= states.length || states[endId].totalCost == Double.MAX_VALUE) {
            return null;
        }
        final List<NodeData> path = new ArrayList<>();
        int index = endId;
        // Follows predecessor links from the end node until it reaches the node that is its own
        // predecessor, which is the start. The list is built end-first and then reversed; for
        // example, links 7→4, 4→2 and 2→2 give [2, 4, 7].
        while (true) {
            path.add(states[index].node);
            if (states[index].previousIndex == index) {
                break;
            }
            index = states[index].previousIndex;
        }
        Collections.reverse(path);
        return path;
    }

    /** The restrictions no role holds, and the way types to avoid. */
    private static List<String> unwantedTypes(FloorGraphData floor, List<String> restrictions, List<String> roleKeys) {
        final Set<String> unwanted = new HashSet<>();
        // Every restriction on any edge or node is a candidate; when roleKeys is null, none of
        // them is removed.
        for (int i = 0; i < floor.edges.length; i++) {
            unwanted.addAll(floor.getEdgeRestrictions(i));
        }
        for (int i = 0; i < floor.nodes.length; i++) {
            unwanted.addAll(floor.getNodeRestrictions(i));
        }
        if (roleKeys != null) {
            unwanted.removeAll(roleKeys);
        }
        // Requested restrictions are added after the role step, so a role cannot cancel one.
        for (String restriction : restrictions) {
            if (!"steps".equals(restriction)) {
                unwanted.add(restriction);
            }
        }
        return new ArrayList<>(unwanted);
    }

    @Override
    public List<EdgeData> convertPathNodesToEdges(List<NodeData> nodes) {
        final List<EdgeData> edges = new ArrayList<>(Math.max(0, nodes.size() - 1));
        for (int i = 0; i + 1 < nodes.size(); i++) {
            final NodeData from = nodes.get(i);
            final NodeData to = nodes.get(i + 1);
            EdgeData joining = null;
            // Looks only in the from node's edge list, in either direction, and takes the first
            // edge whose end nodes are this pair, compared by identity.
            for (EdgeData edge : from.edgesList) {
                if ((edge.getNodeA() == from && edge.getNodeB() == to) || (edge.getNodeA() == to && edge.getNodeB() == from)) {
                    joining = edge;
                    break;
                }
            }
            // A pair with no joining edge makes the whole conversion return null rather than a
            // path with a gap.
            if (joining == null) {
                return null;
            }
            // The copy keeps only the two end nodes, with its start set to the node the path comes
            // from; the graph's own edge is left unchanged.
            final EdgeData oriented = new EdgeData(joining);
            oriented.nodes = new NodeData[] {from, to};
            edges.add(oriented);
        }
        return edges;
    }

    @Override
    public boolean isPathOptimizationAllowedForGraphId(String graphId) {
        return graph != null && graph.getFloorGraph(graphId) != null;
    }

    @Override
    public List<NodeData> getEntryPoints(String graphId) {
        return RouteGraph.getNodeList(graphId);
    }
}
