/*
 * A route result stored together with the inputs it answered (endpoints, travel mode and graph id)
 * and a timestamp. All fields are final and set once by the constructor.
 */
package com.quadarix.mapssdk;

final class CachedRoute {
    final RouteResult routeResult;
    final Point from;
    final Point to;
    final long timestamp;
    final String travelMode;
    final String graphId;

    CachedRoute(RouteResult routeResult, Point from, Point to, long timestamp, String travelMode, String graphId) {
        this.routeResult = routeResult;
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
        this.travelMode = travelMode;
        this.graphId = graphId;
    }
}
