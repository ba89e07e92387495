/*
 * Gson model of a distance matrix answer: a status, an error message read from the error_message
 * key, and the rows. Each element carries its own status, distance and duration. Of the top-level
 * fields, only rows has a getter.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Distances and durations between origins (rows) and destinations (elements of a row).
 */
public class DistanceMatrixResponse {
    String status;
    @SerializedName("error_message") String errorMessage;
    List<Row> rows;

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        List<DistanceMatrixElement> elements;

        public List<DistanceMatrixElement> getElements() {
            return elements;
        }
    }

    public static class DistanceMatrixElement {
        String status;
        RouteProperty distance;
        RouteProperty duration;

        public String getStatus() {
            return status;
        }

        public RouteProperty getDistance() {
            return distance;
        }

        public RouteProperty getDuration() {
            return duration;
        }
    }
}
