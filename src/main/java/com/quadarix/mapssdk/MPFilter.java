/*
 * Gathers search restrictions in a Builder and, on build(), copies them into a package-private
 * MIFilter that the SDK reads. MPFilter itself only carries that MIFilter.
 */
package com.quadarix.mapssdk;

/**
 * Restricts a location search: by floor and map area, and to a page of the results. By default
 * nothing is restricted and only searchable locations are found.
 */
public class MPFilter {
    final MIFilter miFilter;

    public MPFilter() {
        this(new Builder());
    }

    MPFilter(Builder builder) {
        miFilter = new MIFilter();
        miFilter.floor = builder.floorIndex;
        if (builder.mapExtend != null) {
            final MapExtend e = builder.mapExtend;
            // The extent array is ordered west, south, east, north. Without a MapExtend, extent
            // keeps MIFilter's own default.
            miFilter.extent = new double[] {e.west, e.south, e.east, e.north};
        }
        miFilter.ignoreSearchableStatus = builder.ignoreSearchableStatus;
        miFilter.skip = builder.skip;
        miFilter.take = builder.take;
    }

    public static class Builder {
        int floorIndex = MIFilter.ANY_FLOOR;
        MapExtend mapExtend;
        boolean ignoreSearchableStatus;
        int skip;
        /**
         * Integer.MAX_VALUE as the default take leaves the page size unlimited.
         */
        int take = Integer.MAX_VALUE;

        public Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        public Builder setMapExtend(MapExtend mapExtend) {
            this.mapExtend = mapExtend;
            return this;
        }

        public Builder setIgnoreLocationSearchableStatus(boolean ignore) {
            this.ignoreSearchableStatus = ignore;
            return this;
        }

        public Builder setSkip(int skip) {
            // Negative values are clamped, so setSkip(-5) stores 0.
            this.skip = Math.max(0, skip);
            return this;
        }

        public Builder setTake(int take) {
            // Negative values are clamped to 0 in the same way.
            this.take = Math.max(0, take);
            return this;
        }

        public MPFilter build() {
            return new MPFilter(this);
        }
    }
}
