package com.quadarix.mapssdk;

/**
 * An ordering of query results. Results are ordered by distance when the query has a near point,
 * and otherwise kept in the order the locations were registered.
 */
final class MIOrdering {
}
