/*
 * Routes between points by handing queries to an online provider when the device is online and
 * computing them from a local graph when it is not. Every setter forwards its option to the online
 * delegate and keeps a copy, which the offline path reads. An offline query without a graph id
 * gets a single-step straight-line route. With a graph id, a background task finds the closest
 * edge at each end and splits it at the point's projection. It then runs a shortest-path search,
 * optimizes the result, cuts the nodes into steps at turns or road changes and groups the steps
 * into legs for the route listener. Contains and matrix queries are not computed offline, so
 * without a connection they report an empty result or an error.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class RoutingProviderImpl implements RoutingProviderInternal
{
    private static int sharedCounter = 0;

    public static boolean debugFlag;
    public static boolean debugVisuals = false;              /* Enable the visual debugging of the Route algorithm */

    static final String TAG;

    static {
        TAG = "RoutingProviderImpl";
    }

    /**
     * Receives every online query and a copy of every setting made through this class.
     */
    private OnlineRoutingProvider routingDelegate;

    /**
     * Markers drawn for the nodes of the last built route; created lazily by addDebugMarker and
     * removed at the start of the next buildRouteSteps.
     */
    private List<Marker> debugMarkers;
    /**
     * Shared by all instances and read only when drawing debug markers, so it must be set before
     * debugVisuals is turned on.
     */
    static GoogleMap googleMap;


    /**
     * Local copy of the restrictions, passed to the offline shortest-path search.
     */
    private List<String> routeRestrictions;
    /**
     * Offline graph access; it holds a graph only after initGraph has handed one over.
     */
    OfflineGraph offlineGraph;
    private GraphData graph;

    /**
     * Copies of values also forwarded to routingDelegate; travelMode and userRoles are read by the
     * offline query path.
     */
    private int dateTime;
    private boolean dateTimeArriveBy;
    private String travelMode = "WALKING";
    private String serverKey;
    private List<UserRole> userRoles;

    /**
     * Kept here as well as on the delegate so offline results and offline errors can be delivered.
     */
    private OnRouteResultListener routeResultListener;
    private OnDirectionContainsResultListener containsResultListener;
    private OnDirectionMatrixResultListener matrixResultListener;

    RoutingProviderImpl(final String quadaRixApiKey, final String googleMapsApiKey, final String language) {

        // A key equal to the placeholder text, in any letter case, is stored as null; the delegate
        // below still receives the argument as given.
        serverKey = (googleMapsApiKey != null && googleMapsApiKey.equalsIgnoreCase("InsertYourServerKeyHere"))? null : googleMapsApiKey;

        routeRestrictions = new ArrayList<>();

        routingDelegate = new OnlineRoutingProvider(quadaRixApiKey, googleMapsApiKey, language);

        // For offline mode
        offlineGraph = new GeometryLoader();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Only the first non-null graph is taken: once graph is set, later calls change nothing.
     * Passing null leaves graph null, so a later call can still set it.
     */
    void initGraph(final GraphData quadaRixGraph)
    {
        if (graph == null) {
            this.graph = quadaRixGraph;

            offlineGraph.setGraph(this.graph);
        }
    }

    /**
     * Sets a callback Listener to receive the result from a route query.
     *
     * @param listener An OnRouteResultListener implementation
     */
    @Override
    public void setOnRouteResultListener(OnRouteResultListener listener)
    {
        // Each setter follows this pattern: forward to the delegate first, then keep a local copy
        // for offline use.
        this.routingDelegate.setOnRouteResultListener(listener);
        this.routeResultListener = listener;
    }

    /**
     * Sets a callback Listener to receive the result from a contains query.
     *
     * @param listener An OnDirectionContainsResultListener implementation
     */
    @Override
    public void setOnContainsResultListener(OnDirectionContainsResultListener listener) {
        this.routingDelegate.setOnContainsResultListener(listener);
        this.containsResultListener = listener;
    }

    /**
     * Sets a callback Listener to receive the result from a Matrix router query.
     *
     * @param listener An OnDirectionMatrixResultListener implementation.
     */
    @Override
    public void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener) {
        this.routingDelegate.setOnDirectionMatrixResultListener(listener);
        this.matrixResultListener = listener;
    }

    /**
     * Set the default travel mode to use for routing ("WALKING" by default).
     *
     * @param travelMode The default travel mode.
     */
    @Override
    public void setTravelMode(String travelMode) {
        this.routingDelegate.setTravelMode(travelMode);
        this.travelMode = travelMode;
    }

    /**
     * The mode of transport to use when calculating directions.
     */
    @Override
    public String getTravelMode()
    {
        return travelMode;
    }

    /**
     * Specify the desired time of departure or arrival.
     *
     * @param timeStamp The desired time of departure/arrival.
     * @param arriveBy  Indicate whether the specified timeStamp is the time of departure or arrival. Set to true if it is the arrival time.
     */
    @Override
    public void setDateTime(int timeStamp, boolean arriveBy) {
        this.routingDelegate.setDateTime(timeStamp, arriveBy);

        this.dateTime = timeStamp;
        this.dateTimeArriveBy = arriveBy;
    }

    /**
     * Not implemented by this provider.
     *
     * @param origin            The origin point of the query. Generally a users location
     * @param destinationPoints A list of destinations to query against
     */
    @Override
    public void queryMultipleDestinations(Point origin, List<Point> destinationPoints) {
        // Just a Stub at this time;
        if (dbglog.isDeveloperMode()) {
            dbglog.Assert(false, TAG + "Method not implemented");
        }
    }

    /**
     * Add a route feature type to be excluded from the route (aka "Routing parameters").
     *
     * @param restriction A string based legal "route feature type"
     */
    @Override
    public void addRouteRestriction(String restriction) {
        this.routingDelegate.addRouteRestriction(restriction);
        // Restrictions accumulate and duplicates are kept; only clearRouteRestrictions empties the
        // list.
        this.routeRestrictions.add(restriction);
    }

    /**
     * Void all current "Route Restrictions".
     */
    @Override
    public void clearRouteRestrictions() {
        this.routingDelegate.clearRouteRestrictions();
        this.routeRestrictions.clear();
    }

    /**
     * Specify a list of UserRoles to be used for access testing purposes.
     *
     * @param userRoles A list of UserRoles to consider during routing.
     */
    @Override
    public void setUserRoles(List<UserRole> userRoles) {
        this.routingDelegate.setUserRoles(userRoles);
        this.userRoles = userRoles;
    }

    /**
     * Runs a containment type of query. When offline, the listener receives an empty result.
     *
     * @param pointsList The points to check
     */
    @Override
    public void contains(List<Point> pointsList) {
        // Offline, no containment check is done; the listener gets null for both result and error,
        // and nothing happens if no listener is set.
        if(!MPConnectivityUtils.isOnline()) {
            if (this.containsResultListener != null) {
                this.containsResultListener.onContainsResult(null, null);
            }
            return;
        }
        this.routingDelegate.contains(pointsList);
    }

    /**
     * Query an indoor route.
     * Note: Route restrictions does only apply if Solver is specified.
     *
     * @param origin      The origin point of the route
     * @param destination The destination point of the route
     * @param graph       the solver to use for QuadaRix routing between two MapsIndoor entities.
     * @see #addRouteRestriction(String)
     */
    @Override
    public void query(Point origin, Point destination, String graph) {
        // Online queries go wholly to the delegate. The fields kept by the setters are used only
        // by the offline path below. A missing point is reported by the delegate, online or not.
        if (MPConnectivityUtils.isOnline() || origin == null || destination == null) {
            this.routingDelegate.query(origin, destination, graph);
            return;
        }

        // Without a graph id no offline graph can be searched, so a direct line from origin to
        // destination is returned as a one-leg, one-step route.
        if(graph == null) {

            final List<Point> pointsList = new ArrayList<>(2);
            pointsList.add(origin);
            pointsList.add(destination);

            // With no route listener, nothing is computed and the call just returns.
            if (this.routeResultListener != null) {
                final String travelMode = this.travelMode;
                Route result = null;

                // The list always holds exactly two points here, so this branch always runs and
                // result is never null when delivered.
                if (pointsList.size() >= 2) {
                    Point startPoint = pointsList.get(0);
                    Point endPoint = pointsList.get(pointsList.size() - 1);
                    RouteCoordinate start = new RouteCoordinate(startPoint);
                    RouteCoordinate end = new RouteCoordinate(endPoint);

                    List<RouteCoordinate> path = new ArrayList<>(2);
                    path.add(start);
                    path.add(end);

                    // Create a 'fake' route step with start and endpoint.
                    RouteStep path_step = new RouteStep();
                    path_step.setGeometry(path);
                    path_step.setStartLocation(start);
                    path_step.setEndLocation(end);
                    path_step.setTravelMode(travelMode);
                    path_step.setHighway("residential");

                    List<RouteStep> path_steps = new ArrayList<>();
                    path_steps.add(path_step);

                    // Leg distance is the straight distance between the two points, with no
                    // obstacles considered.
                    double distanceInMeters = startPoint.distanceTo(endPoint);

                    double avgWalkingSpeed = 1.4f; // meters / second

                    if (!travelMode.equalsIgnoreCase("WALKING")) {
                        // Pick a default speed of 14 meters / second if mode is anything else than walking.
                        avgWalkingSpeed = 14.0;
                    }

                    // Example: 70 m in WALKING mode gives 70 / 1.4 = 50 s; any other mode uses 14
                    // m/s, so 140 m gives 10 s.
                    double timeInSeconds = distanceInMeters / avgWalkingSpeed;

                    List<RouteLeg> path_legs = new ArrayList<>();
                    path_legs.add(new RouteLeg((float) distanceInMeters, (float) timeInSeconds, startPoint, endPoint, path_steps));

                    result = new Route(path_legs);
                }

                // The result is delivered on the calling thread, unlike the graph-based route
                // below.
                routeResultListener.onRouteResult(result, null);
            }
            return;
        }

        // The graph search runs as a task on TaskExecutor; userRoles and routeResultListener are
        // read when the task runs, not when query is called.
        TaskExecutor.execute(() -> {
            List<String> roles = null;
            // Roles are reduced to their keys; a null or empty role list is passed on as null.
            if(this.userRoles != null && !this.userRoles.isEmpty()) {
                roles = new ArrayList<>(this.userRoles.size());
                for (UserRole role : this.userRoles) {
                    roles.add(role.getKey());
                }
            }
            // Any result or error reaches the listener through runRouteQuery, on whatever thread
            // delivers it.
            RoutingProviderImpl.this.runRouteQuery(origin, destination, graph, roles, RoutingProviderImpl.this.routeResultListener);
        });
    }

    /**
     * Splits closestEdge at the point where originPoint projects onto it, giving three edges:
     * point to projection, projection to node A, projection to node B. Example: a 10 m edge with
     * the projection 4 m from A gives edges of 4 m and 6 m, plus the perpendicular edge from the
     * point. With fromPoint false every edge is reversed, so the route can end at the point
     * instead of leaving it.
     */
    private List<EdgeData> buildProjectedEdges(final Point originPoint, EdgeData closestEdge, boolean fromPoint) {
        List<EdgeData> edges = new ArrayList<>(6);
        LatLng newPointOnClosestEdge = this.offlineGraph.findPointEdgeProjection(originPoint, closestEdge);

        RouteCoordinate closestEdge_RC = new RouteCoordinate();
        closestEdge_RC.setLat(newPointOnClosestEdge.latitude);
        closestEdge_RC.setLng(newPointOnClosestEdge.longitude);
        // Both new coordinates take their z-index from node A and their floor name from node B of
        // the split edge.
        closestEdge_RC.setZIndex(closestEdge.getNodeA().coordinate.getZIndex());
        closestEdge_RC.setFloorName(closestEdge.getNodeB().coordinate.getFloorName());

        RouteCoordinate originRouteCoord = new RouteCoordinate();
        originRouteCoord.setLat(originPoint.getLat());
        originRouteCoord.setLng(originPoint.getLng());
        originRouteCoord.setZIndex(closestEdge.getNodeA().coordinate.getZIndex());
        originRouteCoord.setFloorName(closestEdge.getNodeB().coordinate.getFloorName());

        // Only the distance to A is measured; the distance to B is taken as the rest of the edge
        // length.
        float distPointOnClosestEdgetoNodeA = (float) SphericalUtil.distanceTo(newPointOnClosestEdge, closestEdge.getNodeA().coordinate.getLatLng());

        NodeData projectionPoint = new NodeData();
        projectionPoint.coordinate = closestEdge_RC;
        // New nodes carry id -1; only the projection node allows path optimization.
        projectionPoint.nodeId = -1;
        projectionPoint.allowPathOptimization = true;

        NodeData origin = new NodeData();
        origin.coordinate = originRouteCoord;
        origin.nodeId = -1;

        // Each new edge starts as a copy of closestEdge, keeping its attributes, before its nodes
        // and distance are replaced.
        EdgeData projectedEdge1 = new EdgeData(closestEdge);
        projectedEdge1.nodes[0] = origin;
        projectedEdge1.nodes[1] = projectionPoint;
        projectedEdge1.distance = (float) SphericalUtil.distanceTo(newPointOnClosestEdge, originPoint.getLatLng());

        EdgeData projectedEdge2 = new EdgeData(closestEdge);
        projectedEdge2.nodes[0] = projectionPoint;
        projectedEdge2.nodes[1] = closestEdge.getNodeA();
        projectedEdge2.distance = distPointOnClosestEdgetoNodeA;

        EdgeData projectedEdge3 = new EdgeData(closestEdge);
        projectedEdge3.nodes[0] = projectionPoint;
        projectedEdge3.nodes[1] = closestEdge.getNodeB();
        projectedEdge3.distance = closestEdge.distance - distPointOnClosestEdgetoNodeA;

        // For the end point, swapping both ends of each edge makes edge 1 run from the projection
        // to the point and edges 2 and 3 lead into the projection.
        if (!fromPoint)
        {
            NodeData tmpNode = projectedEdge1.nodes[0];
            projectedEdge1.nodes[0] = projectedEdge1.nodes[1];
            projectedEdge1.nodes[1] = tmpNode;

            tmpNode = projectedEdge2.nodes[0];
            projectedEdge2.nodes[0] = projectedEdge2.nodes[1];
            projectedEdge2.nodes[1] = tmpNode;

            tmpNode = projectedEdge3.nodes[0];
            projectedEdge3.nodes[0] = projectedEdge3.nodes[1];
            projectedEdge3.nodes[1] = tmpNode;
        }

        edges.add(projectedEdge1);
        edges.add(projectedEdge2);
        edges.add(projectedEdge3);

        return edges;
    }

    /**
     * Finds the closest edge at each end, first inside the room containing the point and otherwise
     * anywhere in the graph. It projects both points onto their edges, registers the new edges and
     * searches the shortest path between the two point nodes. The optimized path is then turned
     * into steps and legs. If either end has no edge or no path is found, the handler gets a null
     * route with an MIError of code 3006.
     */
    private void runRouteQuery(final Point startPoint, final Point endPoint, final String graph, final List<String> userRoles, final OnRouteResultListener handler) {
        List<EdgeData> closestEdges = null;
        int startZLevel = startPoint.getZIndex();
        int endZLevel = endPoint.getZIndex();

        MPLocation startLocation = findLocationAt(startPoint, startZLevel);
        MPLocation endLocation = findLocationAt(endPoint, endZLevel);

        EdgeData closestEdgeStart = null;
        EdgeData closestEdgeEnd   = null;


        // The room lookup runs only when a non-building, non-venue location contains the point on
        // its floor.
        if(startLocation != null){
            closestEdgeStart = this.offlineGraph.getClosestGraphEdgeInRoom(startLocation, graph, startPoint, startZLevel, userRoles);
        }

        if(endLocation != null){
            closestEdgeEnd = this.offlineGraph.getClosestGraphEdgeInRoom(endLocation, graph, endPoint, endZLevel, userRoles);
        }

        // Fallback when no room was found or the room held no usable edge.
        if (closestEdgeStart == null) {
            closestEdgeStart = this.offlineGraph.getClosestEdgeToPoint(startPoint, graph, userRoles);
        }

        if(closestEdgeEnd == null) {
            closestEdgeEnd = this.offlineGraph.getClosestEdgeToPoint(endPoint, graph, userRoles);
        }


        // Both ends need an edge; otherwise no projected edges are built or registered.
        if (closestEdgeStart != null && closestEdgeEnd != null) {
            closestEdges = new ArrayList<>(6);
            List<EdgeData> projectedClosestEdges_Start = buildProjectedEdges(startPoint, closestEdgeStart, true);
            List<EdgeData> projectedClosestEdges_End   = buildProjectedEdges(endPoint, closestEdgeEnd, false);

            closestEdges.addAll(projectedClosestEdges_Start);
            closestEdges.addAll(projectedClosestEdges_End);

            // Register projected edges on the graph so we can retrieve it later when the route is optimized and "returned".
            RouteGraph.registerEdges(graph,closestEdges);

            // The start id comes from the first node of the first start edge and the end id from
            // the second node of the first end edge, which are the nodes buildProjectedEdges
            // builds for the two points.
            int closestNodeStartID = projectedClosestEdges_Start.get(0).nodes[0].nodeId;
            int closestNodeEndID = projectedClosestEdges_End.get(0).nodes[1].nodeId;

            // The search is given the restrictions set on this instance and the role keys gathered
            // in query.
            List<NodeData> shortestPathNodes = this.offlineGraph.findShortestPathNodesFromNodes(closestNodeStartID, closestNodeEndID, graph, this.routeRestrictions, userRoles);
            if(shortestPathNodes == null) {
                handler.onRouteResult(null,new MIError(3006));
                return;
            }
            // Whether the optimizer may change the path depends on a per-graph flag; the route is
            // only delivered from the callback below.
            PathOptimizer.optimizePath(this.offlineGraph.convertPathNodesToEdges(shortestPathNodes), shortestPathNodes, offlineGraph.isPathOptimizationAllowedForGraphId(graph),
                    pathEdges -> {
                        // Rebuilds the node list from the optimized edges: node A of the first
                        // edge, then node B of each edge, so three edges give four nodes.
                        final List<NodeData> nodes = new ArrayList<>();
                        for(int i=0; i<pathEdges.size(); i++ ) {
                            EdgeData edge = pathEdges.get(i);
                            if(i == 0) {
                                nodes.add(edge.getNodeA());
                            }
                            nodes.add(edge.getNodeB());
                        }

                        // Removes from the original node list the nodes no longer on the optimized
                        // path.
                        shortestPathNodes.retainAll(nodes);

                        // Every leg built from the graph is marked with isQuadaRix before the
                        // route is delivered.
                        final List<RouteLeg> routeLegs = groupStepsIntoLegs(buildRouteSteps(nodes,pathEdges));
                        for (RouteLeg leg : routeLegs) {
                            leg.isQuadaRix = true;
                        }
                        Route r = new Route(routeLegs);

                        handler.onRouteResult(r, null);
                    });

        }
        else {
            // Reached when no closest edge was found for start or end.
            handler.onRouteResult(null,new MIError(3006));
        }
    }

    /**
     * Walks the node path in sliding triples and cuts a new step wherever the turn is not straight
     * or the highway or context value changes between consecutive edges. Distances are summed per
     * step, and the duration is the distance times 0.71428573, so 14 m gives 10 s. Edges are
     * converted from the nodes when none are given, and null is returned if that fails. The path
     * needs at least two nodes, since the short-path branch reads the second node.
     */
    private List<RouteStep> buildRouteSteps(List<NodeData> path, List<EdgeData> pathEdges) {

        // Markers from the previous route are removed before new ones are added.
        if (RoutingProviderImpl.debugVisuals) {
            if (this.debugMarkers != null) {
                for (Marker m : this.debugMarkers) {
                    m.remove();
                }
                this.debugMarkers.clear();
            }
        }

        if (pathEdges == null)
            pathEdges = this.offlineGraph.convertPathNodesToEdges(path);

        if (pathEdges == null)
            return null;

        List<RouteStep> routeSteps = new ArrayList<>();

        // Index-aligned with pathEdges: entry i describes the edge from node i to node i+1.
        List<String> highways = new ArrayList<String>();
        List<String> abutters = new ArrayList<String>();

        for (int i = 0; i < pathEdges.size(); i++) {
            highways.add(pathEdges.get(i).highway);
            abutters.add(pathEdges.get(i).context);

        }



        RouteStep roadStart = new RouteStep();
        roadStart.setManeuver("straight");

        float totalDistanceBetweenTurns = 0;

        // With three or more nodes each triple gives one turn angle; two nodes form a single
        // straight step.
        if (path.size() > 2) {

            for (int i = 0, j = 1, k = 2; i < (path.size() - 2); i++, j++, k++) {

                RouteCoordinate c1 = path.get(i).coordinate;
                RouteCoordinate c2 = path.get(j).coordinate;
                RouteCoordinate c3 = path.get(k).coordinate;

                // The angle is taken between the edge entering node j and the edge leaving it.
                double bearing1 = c1.bearing(c2);
                double bearing2 = c2.bearing(c3);

                // Example: bearings 350 then 10 give -340, which the next check raises to 20.
                double angle = bearing2 - bearing1;

                // Normalize the bearing difference.
                if (angle > 360) {
                    angle -= 360;
                } else if (angle < 0) {
                    angle += 360;
                }

                String maneuver = Maneuver.getManeuver((float) angle);

                // Compares the edge before node j with the edge after it, so a change of highway
                // or context ends the step at node j even without a turn.
                boolean highwayChanged = !highways.get(i).equalsIgnoreCase(highways.get(j));
                boolean abuttersChanged = !abutters.get(i).equalsIgnoreCase(abutters.get(j));

                roadStart.addGeometry(c1);
                addDebugMarker(c1.getLatLng(), path.get(i).nodeId + "");

                // Only edge i is added per iteration; the final edge is added when k reaches the
                // last node.
                totalDistanceBetweenTurns += pathEdges.get(i).distance;

                // A step that ends here closes at node j, and the next iteration starts the new
                // step at that same node, so consecutive steps share the turn node.
                if (!maneuver.equalsIgnoreCase("straight") || highwayChanged || abuttersChanged) {
                    roadStart.addGeometry(c2);
                    addDebugMarker(c2.getLatLng(), path.get(j).nodeId + "");

                    roadStart.setDistanceProperty(new RouteProperty(totalDistanceBetweenTurns, null, null));
                    // Steps closed inside the loop keep the unrounded distance; only the last step
                    // is rounded below.
                    roadStart.setDurationProperty(new RouteProperty(totalDistanceBetweenTurns * 0.71428573f, null, null));

                    roadStart.setHighway(highways.get(i));
                    roadStart.setAbutters(abutters.get(i));
                    roadStart.setTravelMode("WALKING");

                    roadStart.setManeuver(maneuver);

                    // Push this route step and start the new step.
                    routeSteps.add(roadStart);
                    roadStart = new RouteStep();

                    totalDistanceBetweenTurns = 0;
                }

                // On the last triple the remaining two nodes and the final edge go into the open
                // step, which is committed after the loop.
                if (k == path.size() - 1) {
                    roadStart.addGeometry(c2);
                    addDebugMarker(c2.getLatLng(), path.get(j).nodeId + "");

                    totalDistanceBetweenTurns += pathEdges.get(j).distance;
                    roadStart.addGeometry(c3);
                    addDebugMarker(c3.getLatLng(), path.get(k).nodeId + "");
                }
            }
        } else {
            // With two nodes the step is the single edge from the first node to the second.
            roadStart.addGeometry(path.get(0).coordinate);
            addDebugMarker(path.get(0).coordinate.getLatLng(), path.get(0).nodeId + "");

            totalDistanceBetweenTurns += pathEdges.get(0).distance;

            roadStart.addGeometry(path.get(1).coordinate);
            addDebugMarker(path.get(1).coordinate.getLatLng(), path.get(1).nodeId + "");
        }

        // Handle the last step
        {
            // The last step takes its highway and context from the final edge.
            int i = pathEdges.size() - 1;
            // Rounded to whole meters with a minimum of 1, so 0.3 m becomes 1 and 12.6 m becomes
            // 13.
            totalDistanceBetweenTurns = Math.max(1, Math.round(totalDistanceBetweenTurns));
            roadStart.setDistanceProperty(new RouteProperty(totalDistanceBetweenTurns, null, null));
            roadStart.setDurationProperty(new RouteProperty(totalDistanceBetweenTurns * 0.71428573f, null, null));
            roadStart.setHighway(highways.get(i));
            roadStart.setAbutters(abutters.get(i));
            roadStart.setTravelMode("WALKING");
            // The closing step always uses the maneuver for a zero-degree turn.
            roadStart.setManeuver(Maneuver.getManeuver(0.0f));

            // Commit last step.
            routeSteps.add(roadStart);
        }

        return routeSteps;
    }

    /**
     * Groups consecutive steps into legs. A step joins the current leg when the leg is empty or
     * its context equals that of the leg's last step, and when it stays on one z-index or keeps
     * the same highway. Otherwise the leg is closed and a new one starts with that step. Leg
     * distance and duration are then rebuilt from the steps. An empty step list yields one leg
     * with no steps, distance 1 and duration 0.
     */
    private static List<RouteLeg> groupStepsIntoLegs(List<RouteStep> steps) {

        final Pattern stepTypePtrn = ValidationPatterns.stepTypesPattern;

        List<RouteLeg> legs = new ArrayList<RouteLeg>();

        // routeLeg always refers to the step list of the current leg.
        RouteLeg leg = new RouteLeg();

        List<RouteStep> routeLeg = leg.getSteps();
        int i = 0;
        int j = 1;
        int n = steps.size();
        while (i < n) {

            RouteStep routeStepNext;
            RouteStep step = steps.get(i);

            // The last step has no successor, so a step with an empty highway stands in for the
            // lookahead.
            if (j >= n) {
                routeStepNext = new RouteStep();
                routeStepNext.setHighway("");
            } else {
                routeStepNext = steps.get(j);
            }

            // For the first step of a leg the step is compared with itself, so the first step
            // always joins.
            RouteStep prevStep = step;
            if (routeLeg.size() > 0) {
                prevStep = routeLeg.get(routeLeg.size() - 1);
            }

            String maneuver = step.getManeuver();

            // Both conditions must hold; a context change, or a z-index change together with a
            // highway change, starts a new leg.
            if ((routeLeg.size() == 0 || step.getAbutters().equalsIgnoreCase(prevStep.getAbutters()))
                    && (step.getStartPoint().getZIndex() == step.getEndPoint().getZIndex() || step.getHighway().equals(prevStep.getHighway()) )) {

                // A step is left out only when it is a uturn, its own highway does not match
                // stepTypesPattern, and the highways of both the step before and the step after do
                // match.
                if (maneuver == null || !maneuver.contains("uturn") ||
                        (stepTypePtrn.matcher(step.getHighway()).matches()) ||
                        (!stepTypePtrn.matcher(routeStepNext.getHighway()).matches()) ||
                        (!stepTypePtrn.matcher(prevStep.getHighway()).matches())) {

                    leg.getSteps().add(step);
                }
            } else {
                // A step that opens a new leg is always added, whether or not it is a uturn.
                legs.add(leg);
                leg = new RouteLeg();
                routeLeg = leg.getSteps();
                routeLeg.add(step);

            }

            i++;
            j++;
        }

        // The last open leg is added after the loop, even if it holds no steps.
        legs.add(leg);

        // recalculate duration and distance for whole legs
        for (RouteLeg currentLeg : legs) {
            // Totals come from the steps kept in the leg, so steps left out above add nothing.
            List<RouteStep> legSteps = currentLeg.getSteps();

            double totalDistance = 0;
            double totalDuration = 0;
            for (RouteStep step : legSteps) {
                totalDistance += step.getDistance();
                totalDuration += step.getDuration();
            }

            // Round the totals; the distance is at least one meter.
            totalDistance = Math.max(1, Math.round(totalDistance));
            // Seconds, as for the steps.
            totalDuration = Math.round(totalDuration);
            currentLeg.setDistance(new RouteProperty((float) totalDistance, "", null));
            currentLeg.setDuration(new RouteProperty((float) totalDuration, "", null));
        }

        return legs;
    }

    /**
     * Retrieve the graph specific matrix with distances and durations.
     * When offline, the listener receives an error.
     *
     * @param solverId      The graph/solver to use.
     * @param origins       A list of origin points.
     * @param destinations  A list of destination points.
     * @param mode          The travel mode.
     */
    @Override
    public void getMatrix(String solverId, List<Point> origins, List<Point> destinations, String mode) {
        // Offline, the listener gets a null matrix and an MIError of code 3003; nothing happens if
        // no listener is set.
        if(MPConnectivityUtils.isOnline()) {
            this.routingDelegate.getMatrix(solverId, origins, destinations, mode);
            return;
        }

        // getMatrixExternal below follows the same offline rule.
        if(this.matrixResultListener != null) {
            this.matrixResultListener.onOnDirectionMatrixResult(null, new MIError(3003));
        }
    }

    /**
     * Query the external matrix service for the distances between the origins and destinations.
     * <p>
     * <p>Results are returned via OnDirectionMatrixResultListener implementation.
     *
     * @param origins      A list of origin points.
     * @param destinations A list of destination points.
     **/
    @Override
    public void getMatrixExternal(List<Point> origins, List<Point> destinations) {
        if(MPConnectivityUtils.isOnline()) {
            this.routingDelegate.getMatrixExternal(origins, destinations);
            return;
        }

        if(this.matrixResultListener != null) {
            this.matrixResultListener.onOnDirectionMatrixResult(null, new MIError(3003));
        }
    }

    /**
     * Lists the graph's entry points usable by the given vehicle, preferring full access. Partial
     * access is used only when no node has full access. Returns null when the graph yields no
     * entry point list, and an empty list when no node passes either check.
     */
    final List<EntryPoint> findEntryPoints(final String graphId, final String vehicle_key)
    {
        // The vehicle key is turned into the mode value that the node access checks use.
        final int vehicleMode = TravelMode.toVehicle(vehicle_key);
        final List<EntryPoint> results = new ArrayList<>();

        final List<NodeData> nodes = offlineGraph.getEntryPoints(graphId);
        if (nodes == null) {
            return null;
        }

        // Each entry point carries the node id, its name in the SDK's current language, its
        // boundary and its position with z-index.
        for (NodeData node : nodes) {
            if (!node.isAccessibleBy(vehicleMode)) {
                continue;
            }

            final Point location = new Point(node.coordinate.latitude, node.coordinate.longitude, node.coordinate.getZIndex());

            results.add(new EntryPoint(node.nodeId, node.getLocalizedName(QuadaRix.getLanguage()), node.boundary, location));
        }

        // No entry point matched, so fall back to the secondary check.
        if (results.size() == 0) {
            // The partial check runs only when the full-access pass found nothing, so the two
            // kinds are never mixed.
            for (NodeData node : nodes) {
                if (!node.isPartiallyAccessibleBy(vehicleMode)) {
                    continue;
                }

                final Point location = new Point(node.coordinate.latitude, node.coordinate.longitude, node.coordinate.getZIndex());

                results.add(new EntryPoint(node.nodeId, node.getLocalizedName(QuadaRix.getLanguage()), node.boundary, location));
            }

        }

        return results;

    }

    /**
     * Returns the smallest location on the given floor that contains the point, skipping buildings
     * and venues. The cache is queried with a small box around the point, then the candidates are
     * checked for exact containment. Returns null when nothing qualifies.
     */
    static MPLocation findLocationAt(Point point, int floorIndex)
    {
        final double lat = point.getLat();
        final double lng = point.getLng();

        // 0.00001 decimal degrees is roughly 1.11 meter.
        final MapExtend geometry = new MapExtend(lat - 0.00001, lng - 0.00001, lat + 0.00001, lng + 0.00001);

        // The search ignores the searchable status and takes every match, so no candidate is cut
        // off before sorting.
        final MPFilter filter = new MPFilter.Builder()
                .setMapExtend(geometry)
                .setFloorIndex(floorIndex)
                .setIgnoreLocationSearchableStatus(true)
                .setTake(Integer.MAX_VALUE)
                .build();

        final List<MPLocation> locations = LocationCache.getInstance().queryLocations(filter);
        if (locations.isEmpty()) {
            return null;
        }

        // Exclude Locations of type Building or Venue.
        final List<MPLocation> buckets = new ArrayList<>(locations.size());
        // Buildings and venues are dropped so that a room or area inside them can be chosen.
        for (MPLocation loc : locations) {
            if (!loc.isLocationOfTypeBuilding() && !loc.isLocationOfTypeVenue()) {
                buckets.add(loc);
            }
        }

        if (buckets.isEmpty()) {
            return null;
        }


        int n = buckets.size();
        if (n > 1) {
            // Sorting by ascending area makes the smallest containing location win, such as a room
            // over the larger area around it.
            Collections.sort(buckets, (left, right) -> Double.compare(left.getGeometryArea(), right.getGeometryArea()));
        }


        LatLng location = point.getLatLng();
        // A candidate found by the box query is returned only if its geometry actually contains
        // the point.
        for (int i = 0; i < n; ++i) {
            MPLocation entry = buckets.get(i);
            if (entry.getGeometry().isInside(location)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Does nothing unless debugVisuals is set; it then needs the static googleMap and keeps each
     * marker so buildRouteSteps can remove it.
     */
    private void addDebugMarker(LatLng latLng, String text){
        if (RoutingProviderImpl.debugVisuals) {
            if (this.debugMarkers == null) {
                this.debugMarkers = new ArrayList<Marker>();
            }
            // The label is drawn 11 dp high and reads "Node : " followed by the node id.
            Bitmap mk = RoutingProviderImpl.createLabelBitmap("Node : " + text, DensityHelper.dpToPx(11));
            MarkerOptions options = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(mk))
                    .position(latLng)
                    .anchor(0.1f, 0.5f)
                    .zIndex(1.0f)
                    .title("waypoint");

            final Marker marker = RoutingProviderImpl.googleMap.addMarker(options);
            this.debugMarkers.add(marker);
        }
    }

    /**
     * Draws a 50 px pin with the text to its right on a transparent bitmap. Width is pin 50 +
     * padding 25 + text width, so 100 px of text gives a 175 by 50 bitmap. Returns null when
     * debugVisuals is off.
     */
    private static Bitmap createLabelBitmap(String text, int textSize) {

        if (RoutingProviderImpl.debugVisuals) {
            final int size = 50;
            final int padding = (size >> 1);
            Bitmap icon = BitmapUtils.loadBitmap(R.drawable.misdk_debug_pin, Color.RED, size, size, true);

            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize((float) textSize);
            textPaint.setColor(Color.CYAN);

            int textWidth = (int) textPaint.measureText(text);

            int width = size + padding + textWidth;
            int height = size;

            Paint bgColor = new Paint();
            bgColor.setColor(Color.TRANSPARENT);

            // ARGB_8888 keeps the alpha channel, so the transparent background stays transparent
            // on the map.
            Bitmap mk = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mk);

            // Offsets the baseline by the text size minus the descent so the text sits near the
            // vertical middle of the pin.
            int textPadding = Math.round(textSize - textPaint.descent());
            int centerY = (height + textPadding) >> 1;

            // Anchor to lower left of pin.
            int posX = 0;
            int posY = 0;

            canvas.drawRect(posX + padding, posY, posX + width - padding, posY + height, bgColor);
            canvas.drawCircle(posX + width - padding, posY + padding, padding, bgColor);

            canvas.drawBitmap(icon, posX, posY, new Paint());
            // Text starts at 50 * 1.24 = 62 px, just past the right edge of the 50 px pin.
            canvas.drawText(text, posX + (int) (size * 1.24f), centerY, textPaint);

            return mk;
        }
        else {
            return null;
        }
    }

}
