/*
 * Resolves a map click to indoor locations: a square hit box around the clicked screen point is
 * projected back to a geographic rectangle, and QuadaRix is asked for the locations in it on the
 * given floor. The candidates that pass the filters are sorted and offered to the
 * OnMapClickListener. Unless that listener consumes the click, the first candidate goes to the
 * OnLocationSelectedListener.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocationSelectRunnable implements Runnable {

    Projection projection;
    LatLng center;
    OnLocationSelectedListener listener;
    Context context;
    int floorIndex;
    /**
     * Keyed by each location's numericId; a location the rectangle query returns but that is
     * absent here is never a candidate.
     */
    SparseArray<MPLocation> locationMap;
    OnMapClickListener mapClickListener;

    LocationSelectRunnable(LatLng clickCoordinate, Projection projection, OnLocationSelectedListener listener,
                                  Context context, int floorIndex, SparseArray<MPLocation> locationMap, OnMapClickListener mapClickListener) {
        this.center = clickCoordinate;
        this.projection = projection;
        this.listener = listener;
        this.context = context;
        this.floorIndex = floorIndex;
        this.locationMap = locationMap;
        this.mapClickListener = mapClickListener;
    }

    @Override
    public void run() {
        // With no context the click is dropped and neither listener is called.
        if(context == null) {
            return;
        }

        Point point = projection.toScreenLocation(center);

        // Half the side of a 48 dp hit box; for example, if dpToPx(48) gives 144 px, delta is 72
        // and the box spans 144 by 144 px centred on the click.
        int delta = DensityHelper.dpToPx(48) >> 1;

        // Screen y grows downward, so north-east is right and up (y minus delta) and south-west is
        // left and down.
        Point ne = new Point((point.x + delta), (point.y - delta));
        Point sw = new Point((point.x - delta), (point.y + delta));

        LatLng neLatLng = projection.fromScreenLocation(ne);
        LatLng swLatLng = projection.fromScreenLocation(sw);

        if (neLatLng == null || swLatLng == null) {
            return;
        }

        MapExtend extend = new MapExtend(swLatLng, neLatLng);

        MPLocation tmpLocation;
        List<MPLocation> locations = QuadaRix.getInstance().getLocationsInRect(extend, floorIndex);

        // A location whose geometry area is not above this fixed fraction of the hit rectangle's
        // area is skipped, even when it contains the click.
        float areaThreshold = (float) extend.area() * 0.3402778F;

        List<MPLocation> clickedLocations = new ArrayList<>(locations.size());

        if(!locations.isEmpty()) {
            int index = locations.size();
            // Walks from last to first, so before sorting the candidates are in reverse query
            // order; Collections.sort is stable, so equal entries keep that reversed order.
            while(--index >= 0) {
                tmpLocation =  locations.get(index);
                if( locationMap.get(tmpLocation.numericId) != null  ){
                    if( tmpLocation.getGeometryArea() > areaThreshold && tmpLocation.getGeometry().isInside(center) ) {
                        clickedLocations.add(tmpLocation);
                    }
                }
            }
        }

        // Sort polygons containing the point first, then by distance
        if( !clickedLocations.isEmpty() ) Collections.sort(clickedLocations, (l1, l2) -> {
            PolygonGeometry geometry1 = (PolygonGeometry) l1.getGeometry();
            PolygonGeometry geometry2 = (PolygonGeometry) l2.getGeometry();
            // Always sort the polygon that the point is inside to the top
            boolean isInside1 = geometry1.isInside(center);
            boolean isInside2 = geometry2.isInside(center);
            if (isInside1 != isInside2) return isInside1 ? -1 : 1;
            // Sort by the distance to the clicked point
            float dist1 = geometry1.distanceTo(center);
            float dist2 = geometry2.distanceTo(center);
            return (dist1 < dist2) ? -1 : (dist1 > dist2) ? 1 : 0;
        });

        // First call any click listeners set by the developer
        if (mapClickListener != null) {
            // The listener gets null rather than an empty list when nothing was hit; returning
            // true consumes the click and stops selection.
            List<MPLocation> clicked = clickedLocations.isEmpty() ? null : clickedLocations;
            if (mapClickListener.onMapClick(center, clicked)) {
                return;
            }
        }

        if(clickedLocations.isEmpty()) {
            return;
        }

        // If no one else consumed the event, select the first location
        MPLocation selected = clickedLocations.get(0);
        if (selected != null) {
            listener.onLocationSelected(selected);
        }
    }
}
