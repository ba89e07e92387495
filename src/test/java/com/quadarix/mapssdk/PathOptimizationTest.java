/*
 * Tests how path optimization merges route edges that lie inside a room polygon. The helpers build
 * nodes that allow optimization, build edges with fixed values apart from their ends and highway
 * type, and build polygons from coordinate rings. They wrap the edges in one room segment and pass
 * it to MIPathOptimization. The assertions count the edges that come back: two edges in an open
 * room become one, while edges outside any room, across a level change or around a cut-out corner
 * are kept.
 */
package com.quadarix.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathOptimizationTest {

    /**
     * Built through NodeData so the node carries the allowPathOptimization flag; z is its level.
     */
    private static MINode node(double lat, double lng, int z) {
        final NodeData data = new NodeData();
        data.coordinate = new RouteCoordinate(lat, lng, z, null);
        data.allowPathOptimization = true;
        return data.getMINode();
    }

    private static MIEdge edge(MINode a, MINode b, MIHighwayType type) {
        return new MIEdge(a, b, type, 1000, "InsideBuilding", 0);
    }

    /** A square room from (0, 0) to (10, 10) metres-ish, in degrees near the equator. */
    private static MIPolygon room() {
        // With d = 0.0001, test nodes at 0.00001 and 0.00009 lie just inside each side of the
        // square.
        final double d = 0.0001;
        return new PolygonGeometry(new double[][][] {{{0, 0}, {d, 0}, {d, d}, {0, d}, {0, 0}}}).getMIPolygon();
    }

    /**
     * Puts all the edges into one room segment, in modifiable ArrayLists, and returns the
     * optimized edge list.
     */
    private static List<MIEdge> optimize(MIPolygon polygon, MIEdge... edges) {
        return MIPathOptimization.create().optimizePath(new ArrayList<>(Arrays.asList(
                new MIRoomPathSegment(polygon, new ArrayList<>(Arrays.asList(edges))))));
    }

    @Test
    public void pathsAreStraightenedOnlyInsideTheRoomOnOneLevel() {
        final MINode a = node(0.00001, 0.00001, 0);
        final MINode b = node(0.00009, 0.00001, 0);
        final MINode c = node(0.00009, 0.00009, 0);
        // The straight line from a to c stays inside the square, so the turn at b is removed and
        // the result keeps the same a and c node objects.
        final List<MIEdge> straight = optimize(room(), edge(a, b, MIHighwayType.FOOTWAY), edge(b, c, MIHighwayType.FOOTWAY));
        assertEquals(1, straight.size());
        assertSame(a, straight.get(0).getStart());
        assertSame(c, straight.get(0).getEnd());

        // Outside any room, and across a level change, the path stays as it is.
        final MIPolygon none = new MIPolygon(new MIPath(new ArrayList<>()), new ArrayList<>());
        assertEquals(2, optimize(none, edge(a, b, MIHighwayType.FOOTWAY), edge(b, c, MIHighwayType.FOOTWAY)).size());
        final MINode up = node(0.00009, 0.00001, 1);
        // b is on level 0 and up is on level 1, so the steps edge joins the two levels and all
        // three edges remain.
        assertEquals(3, optimize(room(), edge(a, b, MIHighwayType.FOOTWAY), edge(b, up, MIHighwayType.STEPS),
                edge(up, node(0.00009, 0.00009, 1), MIHighwayType.FOOTWAY)).size());
    }

    @Test
    public void aShortcutLeavingTheRoomIsNotTaken() {
        final double d = 0.0001;
        // An L-shaped room: the corner square at the top right is cut out.
        final MIPolygon lShape = new PolygonGeometry(new double[][][] {{{0, 0}, {d, 0}, {d, d / 2}, {d / 2, d / 2}, {d / 2, d}, {0, d}, {0, 0}}}).getMIPolygon();
        final MINode a = node(0.00009, 0.00002, 0);
        final MINode b = node(0.00002, 0.00002, 0);
        // The straight line from a to c has its midpoint at (0.000055, 0.000055), inside the
        // removed square from d/2 to d, so both edges are kept.
        final MINode c = node(0.00002, 0.00009, 0);
        assertEquals(2, optimize(lShape, edge(a, b, MIHighwayType.FOOTWAY), edge(b, c, MIHighwayType.FOOTWAY)).size());
    }
}
