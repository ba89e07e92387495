package com.quadarix.mapssdk;

import java.util.List;

/**
 * A route from an origin to a destination, in legs.
 */
public class Route {
    List<RouteLeg> legs;
    /** Set by the client: the route restrictions the route was asked with. */
    transient String[] restrictions;

    Route(List<RouteLeg> legs) {
        this.legs = legs;
    }

    public List<RouteLeg> getLegs() {
        return legs;
    }
}
