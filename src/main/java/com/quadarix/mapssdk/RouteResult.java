/*
 * Holds a directions response's status, error message and routes, with getters for status and
 * routes.
 */
package com.quadarix.mapssdk;

import java.util.List;

/**
 * A directions answer.
 */
final class RouteResult {
    String status;
    String error_message;
    List<Route> routes;

    String getStatus() {
        return status;
    }

    List<Route> getRoutes() {
        return routes;
    }
}
