/*
 * Shortens a route by grouping its edges by the room each node lies in and passing those groups to
 * the native MIPathOptimization. Edges and nodes must be index-aligned: edge i leaves node i. The
 * rooms returned by LocationLookup are used in that same order. Edges without a native MIEdge get
 * one built and cached on the edge. The handler receives the edge list unchanged when optimize is
 * false. Otherwise it receives new EdgeData built from the optimized native edges, inside the
 * lookup callback.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

final class PathOptimizer {

	static {
		// Loads the native library when the class is first used, before any native optimization
		// runs.
		NativeLibraryLoader.loadLibrary("micommon");
	}

	public static void optimizePath(List<EdgeData> edges, List<NodeData> nodes, boolean optimize, OnPathOptimizationDoneHandler handler) {
		if ( !optimize ) {
			handler.onPathOptimizationDone(edges);
			return;
		}
		// The lookup error is not checked. The callback works only with the rooms list.
		LocationLookup.getLocationsForNodes(nodes, (rooms, error) -> {
			// Orient every edge so that it starts at the path node with the same index
			List<EdgeData> orientedEdges = new ArrayList<>();
			for (int i = 0; i < edges.size(); i++) {
				EdgeData edge = edges.get(i);
				NodeData node = nodes.get(i);
				// An edge stored backwards is copied with its two nodes swapped, so the original
				// edge is left untouched.
				if ( edge.getEndNode().equals(node) ) {
					EdgeData reversedEdge = new EdgeData(edge);
					reversedEdge.nodes = new NodeData[]{reversedEdge.getEndNode(), reversedEdge.getStartNode()};
					orientedEdges.add(reversedEdge);
				} else {
					orientedEdges.add(edge);
				}
			}

			List<PolygonGeometry> geometries = new ArrayList<>();
			for (Object item : rooms) {
				MPLocation location = (MPLocation) item;
				geometries.add((PolygonGeometry) location.getGeometry());
			}

			List<MIPolygon> polygons = new ArrayList<>();
			for (PolygonGeometry geometry : geometries) {
				MIPolygon polygon;
				// A room without geometry becomes an empty polygon, so indexes stay aligned with
				// the nodes.
				if ( null == geometry ) {
					ArrayList<MICoordinate> coordinates = new ArrayList<>();
					MIPath path = new MIPath(coordinates);
					ArrayList<MIPath> holes = new ArrayList<>();
					polygon = new MIPolygon(path, holes);
				} else {
					polygon = geometry.getMIPolygon();
				}
				polygons.add(polygon);
			}

			// Group consecutive edges by the room they pass through
			ArrayList<MIRoomPathSegment> segments = new ArrayList<>();
			ArrayList<MIEdge> segmentEdges = new ArrayList<>();
			// Walks the pairs of neighbouring rooms. Edge i-1 joins room i-1 to room i, so there
			// is one edge fewer than rooms.
			for (int i = 1; i < polygons.size(); i++) {
				int previous = i - 1;
				MIPolygon polygon = polygons.get(previous);
				MIPolygon nextPolygon = polygons.get(i);
				EdgeData edge = orientedEdges.get(previous);
				nodes.get(previous);
				nodes.get(i);
				if ( null == edge.miEdge ) {
					// Distance is scaled by 1000 and truncated, e.g. 2.5 becomes 2500.
					int distance = (int) (edge.distance * 1000.0);
					MINode startNode = edge.getStartNode().getMINode();
					MINode endNode = edge.getEndNode().getMINode();
					// Highway names are matched without regard to case. A name not listed stays
					// UNCLASSIFIED.
					MIHighwayType type = MIHighwayType.UNCLASSIFIED;
					if ( edge.highway.equalsIgnoreCase("unclassified") ) {
						type = MIHighwayType.UNCLASSIFIED;
					}
					if ( edge.highway.equalsIgnoreCase("footway") ) {
						type = MIHighwayType.FOOTWAY;
					}
					if ( edge.highway.equalsIgnoreCase("residential") ) {
						type = MIHighwayType.RESIDENTIAL;
					}
					if ( edge.highway.equalsIgnoreCase("service") ) {
						type = MIHighwayType.SERVICE;
					}
					if ( edge.highway.equalsIgnoreCase("ramp") ) {
						type = MIHighwayType.RAMP;
					}
					if ( edge.highway.equalsIgnoreCase("steps") ) {
						type = MIHighwayType.STEPS;
					}
					if ( edge.highway.equalsIgnoreCase("escalator") ) {
						type = MIHighwayType.ESCALATOR;
					}
					if ( edge.highway.equalsIgnoreCase("travelator") ) {
						type = MIHighwayType.TRAVELATOR;
					}
					if ( edge.highway.equalsIgnoreCase("elevator") ) {
						type = MIHighwayType.ELEVATOR;
					}
					if ( edge.highway.equalsIgnoreCase("wheelchairramp") ) {
						type = MIHighwayType.WHEELCHAIRRAMP;
					}
					MIHighwayType highwayType = edge.highway.equalsIgnoreCase("wheelchairlift") ? MIHighwayType.WHEELCHAIRLIFT
							: type;
					String edgeContext = edge.context;
					int waittime = edge.waittime;
					// The built MIEdge is cached on the EdgeData, so later optimizations of the
					// same edge reuse it.
					edge.miEdge = new MIEdge(startNode, endNode, highwayType, distance, edgeContext, waittime);
				}
				segmentEdges.add(edge.miEdge);
				// Compares by reference: a segment closes when the next node lies in a different
				// polygon object. The final run is closed at the last pair.
				if ( polygon != nextPolygon ) {
					segments.add(new MIRoomPathSegment(polygon, segmentEdges));
					segmentEdges = new ArrayList<>();
				} else if ( i == polygons.size() - 1 ) {
					segments.add(new MIRoomPathSegment(polygon, segmentEdges));
				}
			}

			// The segments carry the room polygons, which the native optimizer uses to shorten the
			// path inside each room.
			List<MIEdge> optimizedEdges = MIPathOptimization.create().optimizePath(segments);
			int size = optimizedEdges.size();
			List<EdgeData> result = new ArrayList<>(size);
			for (MIEdge optimizedEdge : optimizedEdges) {
				result.add(new EdgeData(optimizedEdge));
			}
			handler.onPathOptimizationDone(result);
		});
	}
}
