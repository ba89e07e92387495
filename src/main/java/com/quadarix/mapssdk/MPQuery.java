package com.quadarix.mapssdk;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * A query object for specifying search criteria when searching for locations.
 *
 */
public class MPQuery {
    static final String TAG = "MPQuery";

    String queryText;
    List<String> queryProperties;
    Point nearPoint;

    MIQuery miQuery;

    /**
     * Empty properties and text, with coordinate (0,0), meaning no near point.
     */
    MPQuery() {
        miQuery = new MIQuery(new ArrayList<>(0), "", new MICoordinate(0,0), new ArrayList<>(0));
    }

    MPQuery(Builder builder) {
        final String roughQuery = (!TextUtils.isEmpty(builder.queryText)) ? builder.queryText : "";
        // The properties are copied so that later changes to the builder's list do not reach
        // miQuery. When none are set, the query searches "name" and "externalId".
        final List<String> _queryProperties = (builder.queryProperties != null) ? new ArrayList<>(builder.queryProperties) : new ArrayList<>(Arrays.asList("name", "externalId"));
        final MICoordinate miCoordinate = (builder.nearPoint != null) ? builder.nearPoint.toMICoordinate() : new MICoordinate(0,0);
        final List<MIOrdering> ordering = new ArrayList<>(0);

        // These fields keep the builder's raw values, including nulls. Only miQuery gets the
        // defaults.
        queryText = builder.queryText;
        nearPoint = builder.nearPoint;
        queryProperties = builder.queryProperties;

        miQuery = new MIQuery(_queryProperties, roughQuery, miCoordinate, ordering);
    }

    /**
     * Set the query string.
     * @param queryText
     */
    public void setQuery(String queryText) {
        // Normalised as the builder does, and searched from now on.
        this.queryText = new Builder().setQuery(queryText).queryText;
        miQuery = new MIQuery(miQuery.properties, (this.queryText != null) ? this.queryText : "", miQuery.near, miQuery.orderings);
    }

    /**
     * MPQuery builder class used for creating query instances
     */
    public static class Builder {
        String queryText;
        List<String> queryProperties;
        Point nearPoint;

        /**
         * Sets the raw query string.
         *
         * @param query the raw query string.
         */
        public Builder setQuery(String query) {
            // A null query clears the text. Otherwise the text is trimmed and lowercased with
            // Locale.ROOT. commaPattern matches become spaces, then whitespacePattern matches
            // become single spaces before a final trim.
            queryText = null;

            if (query != null) {

                queryText =
                        ValidationPatterns.whitespacePattern.matcher(
                                ValidationPatterns.commaPattern.matcher(
                                        query.trim().toLowerCase(Locale.ROOT)
                                ).replaceAll(Matcher.quoteReplacement(" "))
                        ).replaceAll(" ").trim();
            }

            return this;
        }

        /**
         * When the near parameter is set the returned locations will be sorted
         * from nearest to farthest away from the provided point.
         *
         * This parameter is optional.
         *
         * @param point
         * @return this MPQuery Builder object.
         */
        public Builder setNear(Point point) {
            if (point != null) {
                // Copied so that later changes to the caller's point do not affect this builder.
                nearPoint = new Point(point.getLat(), point.getLng());
            } else {
                nearPoint = null;
            }
            return this;
        }

        /**
         * When the near parameter is set the returned locations will be sorted
         * from nearest to farthest away from the provided point.
         *
         * This parameter is optional.
         *
         * @param latLng
         * @return this MPQuery Builder object.
         */
        public Builder setNear(LatLng latLng) {
            if (latLng != null) {
                nearPoint = new Point(latLng);
            } else {
                nearPoint = null;
            }
            return this;
        }

        /**
         * When the near parameter is set the returned locations will be sorted
         * from nearest to farthest away from the provided point.
         *
         * This parameter is optional.
         *
         * @param lat Latitude
         * @param lng Longitude
         * @return this MPQuery Builder object.
         */
        public Builder setNear(double lat, double lng) {
            nearPoint = new Point(lat, lng);
            return this;
        }

        /**
         * <p>When the queryProperties parameter is set the search will be restricted to
         * the names of the list's properties.</p>
         *
         * @param _queryProperties
         * @return this MPQuery Builder object.
         */
        public Builder setQueryProperties(List<String> _queryProperties) {
            if (_queryProperties != null) {
                // Edits the caller's list in place. Only the exact string "roomId" is mapped
                // before lowercasing, so "ROOMID" becomes "roomid", not "externalid".
                Collections.replaceAll(_queryProperties, "roomId", "externalId");
                for (int i = _queryProperties.size(); --i >= 0;) {
                    _queryProperties.set(i, _queryProperties.get(i).toLowerCase(Locale.ROOT));
                }
            }
            queryProperties = _queryProperties;
            return this;
        }

        /**
         * When the queryProperties parameter is set the search will be restricted to
         * the names of the list's properties.
         *
         * Add a query property. This method is convenient when only a single property shall
         * be added; the property list starts with an initial capacity of 4 items.
         *
         * @see #setQueryProperties(List)
         *
         * @param property
         * @return this MPQuery Builder object.
         */
        public Builder addQueryProperty(String property) {
            if (property != null) {
                // Same case-sensitive mapping as setQueryProperties.
                if (property.equals("roomId")) property = "externalId";
                if (queryProperties == null) {
                    queryProperties = new ArrayList<>(4);
                }
                queryProperties.add(property.toLowerCase(Locale.ROOT));
            }

            return this;
        }

        /**
         * Creates an MPQuery object with the current query parameter settings.
         *
         * @return a query object this can be used when searching for MPLocations.
         */
        public MPQuery build() {
            return new MPQuery(this);
        }
    }
}
