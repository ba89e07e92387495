/*
 * Builds request URLs for routes, distance matrices and point containment, fetches them with
 * UrlLoader, and passes the Gson-parsed result or an MIError code to the matching listener. Route
 * queries go to the QuadaRix directions endpoint when a graph id is passed and to the Google
 * directions service when it is null. One route is cached, keyed by both endpoints and the graph
 * id. Travel mode, restrictions, user roles and transit time are stored fields that are read while
 * each URL is built, so they must be set before a request starts. Listener fields are read when
 * the response arrives, not when the request is sent.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Routing provider that sends directions, distance-matrix and contains requests to the QuadaRix
 * API, or to the Google Maps web services when no graph id is given. Results go to the listeners
 * set on it. Each request method clears and refills the shared params map and urlBuilder, so
 * building two URLs at the same time would mix their contents.
 */
final class OnlineRoutingProvider implements RoutingProviderInternal {

    /**
     * Log tag for the developer-mode messages in query().
     */
    static final String TAG = "OnlineRoutingProvider";

    /**
     * Google key appended as &key= to Google requests only. It is null when no key was given or
     * the placeholder text was passed, and then no key parameter is sent.
     */
    private String apiKey;
    /**
     * Compared case-insensitively against TRANSIT and lower-cased for the URL, so "Transit" and
     * "TRANSIT" behave the same.
     */
    private String travelMode;
    private String language;
    private List<UserRole> userRoles;

    /**
     * Holds only the latest successful route. Each successful query replaces it.
     */
    private CachedRoute     cachedRoute;
    OnRouteResultListener               routeListener;
    OnDirectionMatrixResultListener     matrixListener;
    OnDirectionContainsResultListener   containsListener;

    /**
     * Sent as the avoid list to the QuadaRix endpoint and copied into the restrictions array of
     * each route handed out, cached or fresh.
     */
    private List<String> routeRestrictions;
    private boolean isDeparture;
    /**
     * Transit time sent as given. It is used only when positive and the mode is TRANSIT.
     */
    private int dateTime;
    /**
     * Graph id of the latest query call, null for Google. The response callback copies it into the
     * cache entry.
     */
    private String graphId;

    /**
     * Template substitutions. Each builder clears the map first, so keys from an earlier request
     * never reach another template.
     */
    HashMap<String, String>   params;
    StringBuilder             urlBuilder;

    private static int requestCounter;


    /**
     * Starts in WALKING mode with no restrictions, no user roles, no transit time and no cached
     * route.
     */
    public OnlineRoutingProvider(String quadaRixApiKey, String googleMapsApiKey, String language){

        travelMode = "WALKING";
        routeRestrictions = new ArrayList<>();
        this.language = language;
        this.params = new HashMap<>(10);
        this.urlBuilder = new StringBuilder();

        // The first key is not used by this provider.
        this.apiKey = googleMapsApiKey;
        // The placeholder key counts as no key in any letter case.
        if(apiKey != null && apiKey.equalsIgnoreCase("InsertYourServerKeyHere")){
            this.apiKey = null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public final void setOnRouteResultListener(OnRouteResultListener listener) {
        this.routeListener = listener;
    }

    @Override
    public final void setOnContainsResultListener(OnDirectionContainsResultListener listener) {
        this.containsListener = listener;
    }

    @Override
    public final void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener) {
        this.matrixListener = listener;
    }

    /**
     * Fills the QuadaRix distance-matrix template with the venue key, the pipe-joined coordinates
     * and the solution id, then appends user role ids. The outcome goes to matrixListener.
     */
    @Override
    public final void getMatrix(String venueKey, List<Point> origins, List<Point> destinations, String venueId){

        String url;
        URITemplate uriTemplate = new URITemplate("https://api.quadarix.com/{solutionId}/api/distancematrix/{venue}?graphId={graphId}&origins={origins}&destinations={destinations}");

        params.clear();
        params.put("venue", venueKey);
        params.put("graphId", venueKey);
        // Both lists must hold at least one point, because joinPoints reads index 0.
        params.put("origins", joinPoints(origins, false));
        params.put("destinations", joinPoints(destinations, false));
        params.put("solutionId", QuadaRix.getApiKeyInternal());

        url = uriTemplate.generate(params);
        // Role keys are comma-joined. For example, keys a and b give &appUserRoleIds=a,b. Null or
        // empty roles leave the parameter off.
        if(userRoles != null && userRoles.size() > 0){
            StringBuilder sb = new StringBuilder();
            sb.append(userRoles.get(0).getKey());
            for(int i = 1, size = userRoles.size(); i < size; i++ ){
                UserRole  userRole = userRoles.get(i);
                sb.append(',');
                sb.append(userRole.getKey());
            }
            url = url.concat("&appUserRoleIds=").concat(sb.toString());
        }

        new UrlLoader(){

            @Override
            public void onResult(String text, int status) {

                DistanceMatrixResponse result = null;
                // Starts at 3002, so a status of 300 or more, an empty or unreadable body, a
                // non-OK status or an OK body with no rows all keep that code.
                MIError error = new MIError(3002);
                if (status < 300 && text != null && !text.isEmpty()) {
                    try {
                        result = new Gson().fromJson(text, DistanceMatrixResponse.class);
                    } catch (JsonSyntaxException e) {
                        // An unreadable body is reported like an empty one.
                        result = null;
                    }
                    if(result != null && result.status.equalsIgnoreCase("OK")){

                        List<DistanceMatrixResponse.Row> rowList = result.rows;
                        if ( rowList != null && rowList.size() > 0 ) {

                            int elementCount = 0;
                            int validRowCount = 0;

                            // Counts every element and the OK ones across all rows. A row with
                            // null elements adds nothing.
                            for (DistanceMatrixResponse.Row row : rowList) {
                                List<DistanceMatrixResponse.DistanceMatrixElement> elements = row.getElements();
                                if (elements != null) {
                                    for (DistanceMatrixResponse.DistanceMatrixElement elem : elements) {
                                        elementCount++;
                                        if (elem.getStatus().equalsIgnoreCase("OK")) {
                                            validRowCount++;
                                        }
                                    }
                                }
                            }

                            // One OK element is enough to clear the error. For example, 4 elements
                            // with 1 OK give null, and 4 with none OK give 3006.
                            error = (elementCount > 0 && validRowCount > 0) ? null : new MIError(3006);
                        }
                    }

                }

                if(matrixListener != null) {
                    // A 403 is checked before the parse outcome. It always reports code 100 with a
                    // null result, after QuadaRix is told about the key problem.
                    if (status == 403) {
                        QuadaRix.notifyApiKeyError();
                        matrixListener.onOnDirectionMatrixResult(null, new MIError(100, 403));
                    } else {
                        // The parsed result is delivered together with any error, for example
                        // alongside 3006 when no element is OK.
                        matrixListener.onOnDirectionMatrixResult(result, error);
                    }
                }
            }
        }.readUrl(url);

    }

    /**
     * Same matrix request against the Google distance-matrix service, with coordinates formatted
     * by Utils.CoordToString and the provider's language. The key is appended only when one is
     * set.
     */
    @Override
    public final void getMatrixExternal(List<Point> origins, List<Point> destinations) {

        URITemplate uriTemplate = new URITemplate("https://maps.googleapis.com/maps/api/distancematrix/json?origins={origins}&destinations={destinations}&language={language}");

        params.clear();
        params.put("origins", joinPoints(origins, true));
        params.put("destinations", joinPoints(destinations, true));
        params.put("language", language);

        // Resets the shared builder. Its text is read at the readUrl call below, before any other
        // request can refill it on this call path.
        this.urlBuilder.setLength(0);
        this.urlBuilder.append(uriTemplate.generate(params));
        if(apiKey != null){
            this.urlBuilder.append("&key=");
            this.urlBuilder.append(apiKey);
        }

        new UrlLoader(){

            @Override
            public void onResult(String text, int status) {

                DistanceMatrixResponse result = null;
                // Null here, so a status of 300 or more or an empty body reaches the listener with
                // both result and error null.
                MIError error = null;
                if ( status < 300 && text != null && !text.isEmpty() ) {

                    Gson gson = new Gson();
                    try{
                        result = gson.fromJson(text, DistanceMatrixResponse.class);
                    }catch(JsonSyntaxException e){
                        if(matrixListener != null){
                            matrixListener.onOnDirectionMatrixResult(null, new MIError(3010, e.getMessage()));
                        }
                        return;
                    }


                    if(result != null){

                        if(!result.status.equalsIgnoreCase("OK")){
                            // A non-OK top-level status gives 3008 with that status and the
                            // service's error message.
                            error = new MIError(3008, result.status + ": " + result.errorMessage);
                        }else {

                            List<DistanceMatrixResponse.Row> rowList = result.rows;
                            if ( rowList != null && rowList.size() > 0 ) {

                                int elementCount = 0;
                                int validRowCount = 0;

                                StringBuilder invalidRows = null;
                                for (DistanceMatrixResponse.Row row : rowList) {
                                    List<DistanceMatrixResponse.DistanceMatrixElement> elements = row.getElements();
                                    if (elements != null) {
                                        for (DistanceMatrixResponse.DistanceMatrixElement elem : elements) {
                                            elementCount++;
                                            if (elem.getStatus().equalsIgnoreCase("OK")) {
                                                validRowCount++;
                                            }else{
                                                if(invalidRows == null){
                                                    invalidRows = new StringBuilder();
                                                }
                                                // Each non-OK element adds one line built from the
                                                // response's top-level status and errorMessage.
                                                invalidRows.append(result.status).append(": ").append(result.errorMessage).append('\n');
                                            }
                                        }
                                    }
                                }

                                // Gives 3008 only when no element is OK. A partial result is
                                // delivered with no error.
                                if (elementCount <= 0 || validRowCount <= 0) {
                                    if(invalidRows != null) {
                                        error = new MIError(3008, invalidRows.toString());
                                    }else {
                                        error = new MIError(3008);
                                    }
                                }
                            }
                        }
                    }
                }

                if(matrixListener != null){
                    // When there is an error, the result is withheld, so the listener gets a
                    // result, an error, or two nulls when the request failed.
                    matrixListener.onOnDirectionMatrixResult(error == null ? result : null, error);
                }
            }
        }.readUrl(urlBuilder.toString());
    }

    /**
     * Pipe-joins the points, for example two points give "A|B". With external, lat and lng are
     * formatted through Utils.CoordToString; otherwise each Point's own coordinate string is used.
     * The list must be non-empty.
     */
    private static String joinPoints(List<Point> points, boolean external){

        StringBuilder sb = new StringBuilder();
        if(external){

            Point p = points.get(0);
            sb.append(Utils.CoordToString(p.getLat(), p.getLng()));
            for(int i = 1, size = points.size(); i < size; i++){
                p = points.get(i);
                sb.append('|');
                sb.append(Utils.CoordToString(p.getLat(), p.getLng()));
            }

        }else {

            sb.append(points.get(0).getCoordinatesAsString());
            for (int i = 1, size = points.size(); i < size; i++) {
                Point p = points.get(i);
                sb.append('|');
                sb.append(p.getCoordinatesAsString());
            }
        }
        return sb.toString();
    }

    /**
     * Sends every point as a repeated point= parameter to the QuadaRix contains endpoint and
     * passes the decoded string array to containsListener.
     */
    @Override
    public final void contains(List<Point> points) {

        if(dbglog.isDeveloperMode()) {
            dbglog.Assert(points != null, "points == null");
        }

        // With no listener, nothing is requested.
        if(points == null || containsListener == null){
            return;
        }

        URITemplate uriTemplate = new URITemplate("https://api.quadarix.com/{solutionId}/api/directions/contains?");

        params.clear();
        params.put("solutionId", QuadaRix.getApiKeyInternal());
        this.urlBuilder.setLength(0);

        StringBuilder  sb = this.urlBuilder;
        // The template ends in '?', so the first point needs no '&'. For example, two points give
        // ?point=A&point=B.
        sb.append(uriTemplate.generate(params));

        sb.append("point="); sb.append(points.get(0).getCoordinatesAsString());
        for (int i = 1, size = points.size(); i < size; i++) {
            sb.append("&point="); sb.append(points.get(i).getCoordinatesAsString());
        }

        new UrlLoader(){

            @Override
            public void onResult(String text, int status) {

                String[] result = null;
                // A status of 300 or more, other than 403, reaches the listener as a null array
                // with no error.
                if ( status < 300 && text != null ) {
                    result = new Gson().fromJson(text, String[].class);
                }

                if(containsListener != null){
                    if(status == 403){
                        QuadaRix.notifyApiKeyError();
                        containsListener.onContainsResult(null, new MIError(100, status));
                    }else {
                        containsListener.onContainsResult(result, null);
                    }
                }
            }
        }.readUrl(this.urlBuilder.toString());
    }

    /**
     * Delivers the first route between the two points through routeListener. It comes from the
     * cache when possible, otherwise from QuadaRix when graphId is set, or from Google when it is
     * null.
     */
    @Override
    public final void query(final Point from, final Point to, String graphId) {

        if(dbglog.isDeveloperMode()) {
            dbglog.Assert(from != null, "from != null");
            dbglog.Assert(to != null, "to != null");
        }

        // Missing endpoints report 3007 without sending any request.
        if(from == null || to == null){
            if(routeListener != null) {
                routeListener.onRouteResult(null, new MIError(3007));
            }
            return;
        }

        // Check cached route
        CachedRoute  cachedRoute = this.cachedRoute;
        // A cached route is reused when both endpoints and the graph id are equal. Only Google
        // routes (graphId null) in TRANSIT mode expire, after 60 000 ms. Other entries stay until
        // setTravelMode, a restriction change or setDateTime clears them.
        if( cachedRoute != null && from.equals(cachedRoute.from) && to.equals(cachedRoute.to) && Objects.equals(graphId, cachedRoute.graphId) ){

            boolean isGoogleProvider = cachedRoute.graphId == null;
            boolean isTransit = (isGoogleProvider &&  cachedRoute.travelMode.equalsIgnoreCase("TRANSIT"));
            boolean isExpired = isTransit && (System.currentTimeMillis() - cachedRoute.timestamp) >= 60000L;
            if(!isExpired){

                if(dbglog.isDeveloperMode()) {
                    dbglog.Log(TAG, "Routing query(): Returning a cached value");
                }

                RouteResult result = cachedRoute.routeResult;
                // A cached result with no routes reports 3006.
                if(result != null && result.getRoutes() != null && result.getRoutes().size() > 0){

                    Route route = result.getRoutes().get(0);
                    if(routeListener != null && route != null) {
                        // Overwrites the cached route's restrictions with a copy of the current
                        // list each time it is returned.
                        route.restrictions = routeRestrictions.toArray(new String[0]);
                        routeListener.onRouteResult(route, null);
                    }
                }else{
                    if(routeListener != null) {
                        routeListener.onRouteResult(null, new MIError(3006));
                    }
                }
                return;
            }
        }

        String url;
        // Stores the argument in the field and tests it in one step. Null selects the Google
        // endpoint, non-null the QuadaRix one. The stored value goes into the cache entry,
        // where null marks a Google route.
        final boolean useGraph = (this.graphId = graphId) != null;

        if (useGraph) {

            URITemplate uriTemplate = new URITemplate("https://api.quadarix.com/{solutionId}/api/directions/{graphId}?origin={fromLat},{fromLng},{fromLevel}&destination={toLat},{toLng},{toLevel}&mode={mode}&language={language}");

            params.clear();
            params.put("solutionId", QuadaRix.getApiKeyInternal());
            params.put("graphId", graphId);
            params.put("fromLat", Utils.CoordToString(from.getLat()));
            params.put("fromLng", Utils.CoordToString(from.getLng()));
            // The level is z rounded to the nearest int. For example, 2.6 gives 3 and -0.5 gives
            // 0.
            params.put("fromLevel", Integer.toString((int) Math.round(from.getZ())));
            params.put("toLat", Utils.CoordToString(to.getLat()));
            params.put("toLng", Utils.CoordToString(to.getLng()));
            params.put("toLevel", Integer.toString((int) Math.round(to.getZ())));
            params.put("mode", travelMode.toLowerCase(Locale.ROOT));
            params.put("language", language);

            url = uriTemplate.generate(params);


        } else {

            // The Google URL has no levels and no solution id. Restrictions and roles are also
            // left off below.
            URITemplate uriTemplate = new URITemplate("https://maps.googleapis.com/maps/api/directions/json?origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}&language={language}");

            params.clear();
            params.put("fromLat", Utils.CoordToString(from.getLat()));
            params.put("fromLng", Utils.CoordToString(from.getLng()));
            params.put("toLat", Utils.CoordToString(to.getLat()));
            params.put("toLng", Utils.CoordToString(to.getLng()));
            params.put("mode", travelMode.toLowerCase(Locale.ROOT));
            params.put("language", language);

            url = uriTemplate.generate(params);
        }

        this.urlBuilder.setLength(0);

        StringBuilder  sb = this.urlBuilder;
        sb.append(url);

        if( useGraph ) {

            // Restrictions and user roles are sent only to the QuadaRix endpoint, e.g.
            // ["stairs","elevators"] gives "&avoid=stairs,elevators".
            if(routeRestrictions.size() > 0){

                StringBuilder avoided = new StringBuilder();
                avoided.append(routeRestrictions.get(0));
                for (int i = 1, size =  routeRestrictions.size(); i < size; i++) {
                    avoided.append(',');
                    avoided.append(routeRestrictions.get(i));
                }
                sb.append("&avoid=");
                sb.append(avoided.toString());
            }

            if(userRoles != null && userRoles.size() > 0){

                StringBuilder roleIds = new StringBuilder();
                roleIds.append(userRoles.get(0).getKey());
                for (int i = 1, size =  userRoles.size(); i < size; i++) {
                    roleIds.append(',');
                    roleIds.append(userRoles.get(i).getKey());
                }
                sb.append("&appUserRoleIds=");
                sb.append(roleIds.toString());
            }
        }

        // transit options
        if(travelMode.equalsIgnoreCase("TRANSIT")){
            // Zero or negative means no time parameter. isDeparture chooses departure_time,
            // otherwise arrival_time. For example, setDateTime(1700, true) adds &arrival_time=1700
            // to either endpoint.
            if(this.dateTime > 0){
                String param = Integer.toString(this.dateTime);
                if(this.isDeparture){
                    sb.append("&departure_time=");
                    sb.append(param);
                }else{
                    sb.append("&arrival_time=");
                    sb.append(param);
                }
            }
        }

        if( !useGraph && this.apiKey != null) { //Only Google provider
            sb.append("&key=");
            sb.append(apiKey);
        }

        // The callback reads travelMode, graphId and routeRestrictions from the fields when the
        // response arrives. from, to and useGraph are captured at call time.
        new UrlLoader().readUrl(sb.toString(), "", ( rawData, status ) -> {

            RouteResult result = null;
            // Only exactly 200 counts as success here, while the matrix methods accept any status
            // below 300.
            if ( status == 200 && rawData != null && !rawData.isEmpty() ) {

                try{
                    result = new Gson().fromJson(rawData, RouteResult.class);
                }catch(JsonSyntaxException e){

                    if(routeListener != null){
                        routeListener.onRouteResult(null, new MIError(3009, e.getMessage()));
                    }
                    return;
                }

                String resultStatus = result.getStatus();
                // A non-OK service status reports 3001 with the status and error_message.
                if(resultStatus.equalsIgnoreCase("OK")){

                    List<Route> routes = result.getRoutes();
                    if(routes.size() > 0){

                        Route route = routes.get(0);
                        // Google steps have their geometry replaced through
                        // replaceGeometryWithPolyline. QuadaRix routes are kept as returned.
                        if(!useGraph){

                            List<RouteLeg> legs = route.getLegs();
                            for(RouteLeg leg : legs){

                                List<RouteStep> steps = leg.getSteps();
                                for(RouteStep step : steps){
                                    step.replaceGeometryWithPolyline();
                                }
                            }
                        }

                        // Only OK results with at least one route are cached. The timestamp drives
                        // the 60 000 ms TRANSIT expiry.
                        this.cachedRoute = new CachedRoute(result, from, to, System.currentTimeMillis(), travelMode, this.graphId);

                        // The route is cached even when no listener is set.
                        if(routeListener != null){
                            if(route != null) {
                                route.restrictions = routeRestrictions.toArray(new String[0]);
                            }
                            // Marks every leg with whether it came from the QuadaRix graph.
                            setLegsQuadaRix(route,useGraph);
                            routeListener.onRouteResult(route, null);
                        }

                    }else{
                        
                        if(routeListener != null) {
                            routeListener.onRouteResult(null, new MIError(3006));
                        }
                    }

                }else{

                    if(routeListener != null) {
                        String msg = resultStatus + ": " + result.error_message;
                        routeListener.onRouteResult(null, new MIError(3001, msg));
                    }
                }

            } else {

                if (dbglog.isDeveloperMode()) {
                    dbglog.LogE(TAG, "query() - ERROR -> result: " + rawData + ", status: " + status);
                }

                // A non-200 status or an empty body reports 3001 carrying the HTTP status.
                if(routeListener != null) {
                    routeListener.onRouteResult(null, new MIError(3001, status));
                }
            }
        });
    }

    @Override
    public final void queryMultipleDestinations(Point startPoint, List<Point> destinationPoints) {
        if(dbglog.isDeveloperMode()) {
            dbglog.Assert(false, TAG + "Method not implemented");
        }
    }

    /**
     * A null mode, or the same mode in any letter case, changes nothing and keeps the cache. A
     * real change drops the cached route.
     */
    @Override
    public final void setTravelMode(String mode) {
        if(mode != null && !this.travelMode.equalsIgnoreCase(mode)){
            this.travelMode = mode;
            this.cachedRoute = null;
        }
    }

    @Override
    public final String getTravelMode() {
        return this.travelMode;
    }

    /**
     * Duplicates are kept, so adding the same restriction twice sends it twice in the avoid list.
     */
    @Override
    public final void addRouteRestriction(String mode) {
        this.routeRestrictions.add(mode);
        this.cachedRoute = null;
    }

    /**
     * Clearing an empty list keeps the cached route.
     */
    @Override
    public final void clearRouteRestrictions() {
        if(this.routeRestrictions.size() > 0) {
            this.routeRestrictions.clear();
            this.cachedRoute = null;
        }
    }

    /**
     * Roles are read when each URL is built. Unlike the other setters, this one leaves the cached
     * route in place.
     */
    @Override
    public final void setUserRoles(List<UserRole> userRoles) {
        this.userRoles = userRoles;
    }

    /**
     * arriveBy true stores isDeparture false, so TRANSIT requests then send arrival_time. The
     * cached route is always dropped.
     */
    @Override
    public final void setDateTime(int dateTime, boolean arriveBy) {
        this.dateTime    = dateTime;
        this.isDeparture = !arriveBy;
        this.cachedRoute = null;
    }

    /**
     * Sets the same isQuadaRix flag on every leg of the route.
     */
    private static void setLegsQuadaRix(Route route, boolean isQuadaRix) {
        List<RouteLeg> legs = route.getLegs();
        for (RouteLeg leg : legs) {
            leg.isQuadaRix = isQuadaRix;
        }
    }
}
