package com.quadarix.mapssdk;

import java.util.List;

/**
 * What a routing provider offers: route, distance matrix and contains queries, with the travel
 * mode, time, restrictions and user roles they use.
 */
interface RoutingProviderInternal {
    void setOnRouteResultListener(OnRouteResultListener listener);

    void setOnContainsResultListener(OnDirectionContainsResultListener listener);

    void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener);

    void setTravelMode(String travelMode);

    String getTravelMode();

    void setDateTime(int timestamp, boolean arriveBy);

    void queryMultipleDestinations(Point origin, List<Point> destinations);

    void addRouteRestriction(String restriction);

    void clearRouteRestrictions();

    void setUserRoles(List<UserRole> userRoles);

    void contains(List<Point> points);

    void query(Point origin, Point destination, String graphId);

    void getMatrix(String graphId, List<Point> origins, List<Point> destinations, String mode);

    void getMatrixExternal(List<Point> origins, List<Point> destinations);
}
