package com.quadarix.mapssdk;

import java.util.List;

/**
 * Routes between points: online through the routing service, offline on the synced graph.
 * Results go to the listeners set on it.
 */
public class MPRoutingProvider {
    private static GraphData graph;

    private final RoutingProviderImpl impl;

    public MPRoutingProvider() {
        impl = new RoutingProviderImpl(QuadaRix.getApiKeyInternal(), QuadaRix.getGoogleAPIKey(), QuadaRix.getLanguage());
        final GraphData current = getGraph();
        if (current != null) {
            impl.initGraph(current);
        }
    }

    static synchronized boolean hasGraph() {
        return graph != null;
    }

    /** Takes the synced graph for offline routing. */
    static synchronized void setGraph(GraphData graphData) {
        graph = graphData;
        RouteGraph.init(graphData);
    }

    private static synchronized GraphData getGraph() {
        return graph;
    }

    public void setOnRouteResultListener(OnRouteResultListener listener) {
        impl.setOnRouteResultListener(listener);
    }

    public void setOnContainsResultListener(OnDirectionContainsResultListener listener) {
        impl.setOnContainsResultListener(listener);
    }

    public void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener) {
        impl.setOnDirectionMatrixResultListener(listener);
    }

    /** "WALKING" (the default), "BICYCLING", "DRIVING" or "TRANSIT". */
    public void setTravelMode(String travelMode) {
        impl.setTravelMode(travelMode);
    }

    public String getTravelMode() {
        return impl.getTravelMode();
    }

    public void setDateTime(int timestamp, boolean arriveBy) {
        impl.setDateTime(timestamp, arriveBy);
    }

    public void queryMultipleDestinations(Point origin, List<Point> destinations) {
        impl.queryMultipleDestinations(origin, destinations);
    }

    /** A kind of way to avoid, e.g. "steps". */
    public void addRouteRestriction(String restriction) {
        impl.addRouteRestriction(restriction);
    }

    public void clearRouteRestrictions() {
        impl.clearRouteRestrictions();
    }

    public void setUserRoles(List<UserRole> userRoles) {
        impl.setUserRoles(userRoles);
    }

    public void contains(List<Point> points) {
        impl.contains(points);
    }

    /** A route from origin to destination, on the graph with the id, or outdoors when it is null. */
    public void query(Point origin, Point destination, String graphId) {
        final GraphData current = getGraph();
        if (current != null) {
            impl.initGraph(current);
        }
        impl.query(origin, destination, graphId);
    }

    public void getMatrix(String graphId, List<Point> origins, List<Point> destinations, String mode) {
        impl.getMatrix(graphId, origins, destinations, mode);
    }

    public void getMatrixExternal(List<Point> origins, List<Point> destinations) {
        impl.getMatrixExternal(origins, destinations);
    }

    public List<EntryPoint> findEntryPoints(String graphId, String travelMode) {
        return impl.findEntryPoints(graphId, travelMode);
    }
}
