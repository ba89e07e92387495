/*
 * Holds one leg of a route: total distance and duration as RouteProperty, start and end
 * coordinates, and the ordered steps, mapped by Gson with snake_case keys. Legs come either from
 * JSON through the public constructor or are assembled by the client through the package
 * constructor.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a route within one context, e.g. inside one building.
 */
public class RouteLeg {
    RouteProperty distance;
    RouteProperty duration;
    @SerializedName("start_location") RouteCoordinate startLocation;
    @SerializedName("end_location") RouteCoordinate endLocation;
    /**
     * Starts empty, so a leg built with the no-argument constructor has a list to add to.
     */
    List<RouteStep> steps = new ArrayList<>();
    /** Set by the client: whether the leg was routed on the QuadaRix graph. */
    transient boolean isQuadaRix;

    public RouteLeg() {
    }

    /**
     * Wraps distance and duration as RouteProperty with no text, rounds the points' levels through
     * RouteCoordinate, and copies the steps list.
     */
    RouteLeg(float distanceMeters, float durationSeconds, Point start, Point end, List<RouteStep> steps) {
        this.distance = new RouteProperty(distanceMeters, null, null);
        this.duration = new RouteProperty(durationSeconds, null, null);
        this.startLocation = new RouteCoordinate(start);
        this.endLocation = new RouteCoordinate(end);
        this.steps = new ArrayList<>(steps);
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public void setDistance(RouteProperty distance) {
        this.distance = distance;
    }

    public void setDuration(RouteProperty duration) {
        this.duration = duration;
    }

    /** Metres. */
    public float getDistance() {
        // A missing distance reads as 0 metres, and the same holds for duration below.
        return (distance != null) ? distance.value : 0;
    }

    /** Seconds. */
    public float getDuration() {
        return (duration != null) ? duration.value : 0;
    }

    public boolean isQuadaRix() {
        return isQuadaRix;
    }
}
