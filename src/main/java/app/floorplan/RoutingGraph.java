/*
 * Finds shortest routes between the indoor routing points of one event. loadRoutes reads the paths
 * of the event's maps into an undirected edge list on a background thread, then reports completion
 * on the UI thread. Only after that, when isLoaded is true, can computeShortestPaths run
 * Dijkstra's algorithm from a source point. The search fills a distance map and a predecessor map,
 * and pathTo walks the predecessors back from a target. This search state lives in fields and is
 * rebuilt on every computeShortestPaths call, so one graph serves many sources but keeps results
 * only for the last one.
 */
package app.floorplan;

import android.app.Activity;
import android.database.Cursor;

import app.database.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutingGraph {

    /**
     * Null until the loader thread finishes, then assigned once from that thread.
     */
    private List<Edge> edges;
    private String eventId;
    /**
     * Predecessor of each reached point, keyed by the point's id; the source has no entry.
     */
    private Map<String, RoutePoint> previous;
    /**
     * Best known distance for each point; a missing entry counts as Float.MAX_VALUE.
     */
    private Map<RoutePoint, Float> distances;
    private Set<RoutePoint> visited;
    /**
     * Points that have been reached but not yet settled.
     */
    private Set<RoutePoint> queue;

    public static class Edge {
        public RoutePoint start;
        public RoutePoint end;
        public float length;

        /**
         * The column names match the aliases in the loader's query.
         */
        public Edge(Cursor cursor) {
            this.start = new RoutePoint(cursor, "id1", "mapid1", "x1", "y1");
            this.end = new RoutePoint(cursor, "id2", "mapid2", "x2", "y2");
            this.length = cursor.getFloat(cursor.getColumnIndex("length"));
        }

        @Override
        public String toString() {
            return start + " " + end;
        }
    }

    public interface OnRoutesLoadedListener {
        void onRoutesLoaded();
    }

    public static class RoutePoint {
        public String id;
        public int x;
        public int y;
        public String mapId;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            // Integer.valueOf throws NumberFormatException on non-integer text.
            this.x = Integer.valueOf(x);
            this.y = Integer.valueOf(y);
        }

        public RoutePoint(Cursor cursor, String id, String mapId, String x, String y) {
            this.id = cursor.getString(cursor.getColumnIndex(id));
            this.mapId = cursor.getString(cursor.getColumnIndex(mapId));
            this.x = cursor.getInt(cursor.getColumnIndex(x));
            this.y = cursor.getInt(cursor.getColumnIndex(y));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || RoutePoint.class != o.getClass()) return false;

            RoutePoint that = (RoutePoint) o;

            // Identity is the id alone, so points with the same id but different coordinates or
            // maps are equal and share one map entry.
            return id != null ? id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode() {
            return 31 + (id == null ? 0 : id.hashCode());
        }

        @Override
        public String toString() {
            return id + " x:" + x + " y:" + y;
        }
    }

    public RoutingGraph(String mapId, String eventId) {
        this.eventId = eventId;
    }

    private boolean isVisited(RoutePoint rp) {
        return visited.contains(rp);
    }

    /**
     * Linear scan over the set; on ties, the first point the set yields wins, and an empty set
     * gives null.
     */
    private RoutePoint nearest(Set<RoutePoint> rps) {
        RoutePoint nearest = null;
        for (RoutePoint rp : rps) {
            if (nearest == null || distanceTo(rp) < distanceTo(nearest)) {
                nearest = rp;
            }
        }
        return nearest;
    }

    /**
     * Edges are undirected, so either orientation matches. When several edges join the same pair,
     * the first one in list order is used.
     */
    private float edgeLength(RoutePoint a, RoutePoint b) {
        for (Edge edge : edges) {
            if ((edge.start.equals(a) && edge.end.equals(b) ||
                    (edge.start.equals(b) && edge.end.equals(a)))
            ) {
                return edge.length;
            }
        }
        // Reached only if a and b share no edge; relax asks only about pairs that
        // unvisitedNeighbors found through an edge.
        throw new RuntimeException("Should not happen");
    }

    private List<RoutePoint> unvisitedNeighbors(RoutePoint rp) {
        // A neighbor is added once per connecting edge, so parallel edges produce duplicates. A
        // repeat is harmless because the distance check fails the second time.
        List<RoutePoint> nbs = new ArrayList<RoutePoint>();
        for (Edge edge : edges) {
            if (edge.start.equals(rp) && !isVisited(edge.end)) {
                nbs.add(edge.end);
            } else if (edge.end.equals(rp) && !isVisited(edge.start)) {
                nbs.add(edge.start);
            }
        }
        return nbs;
    }

    private void relax(RoutePoint rp) {
        List<RoutePoint> unvisitedNeighbors = unvisitedNeighbors(rp);
        for (RoutePoint neighbor : unvisitedNeighbors) {
            // For example, if rp is at 5, the edge is 3 and the neighbor is unknown (MAX_VALUE),
            // the neighbor becomes 8 with rp as predecessor. A later route through a point at 4
            // with an edge of 2 lowers it to 6.
            if (distanceTo(neighbor) > (distanceTo(rp) + edgeLength(rp, neighbor))) {
                distances.put(neighbor, distanceTo(rp) + edgeLength(rp, neighbor));
                previous.put(neighbor.id, rp);
                queue.add(neighbor);
            }
        }
    }

    private float distanceTo(RoutePoint rp) {
        Float distance = distances.get(rp);
        return distance == null ? Float.MAX_VALUE : distance;
    }

    /**
     * Returns null before any search, when the target was never reached, and for the source
     * itself, which has no predecessor. Otherwise the list runs from source to target, both
     * included.
     */
    public LinkedList<RoutePoint> pathTo(RoutePoint rp) {
        LinkedList<RoutePoint> path = new LinkedList<>();
        if (previous == null)
            return null;
        if (previous.get(rp.id) == null) {
            return null;
        }
        path.add(rp);
        // Follows predecessors until it reaches the source, which has no entry.
        while (previous.get(rp.id) != null) {
            rp = previous.get(rp.id);
            path.add(rp);
        }
        Collections.reverse(path);
        return path;
    }

    public void loadRoutes(Activity activity, OnRoutesLoadedListener listener) {
        new LoadRoutesThread(activity, listener).start();
    }

    public boolean isLoaded() {
        // True only once the loader thread has assigned the full list.
        return edges != null;
    }

    private class LoadRoutesThread extends Thread {

        private Activity activity;
        private OnRoutesLoadedListener listener;

        public LoadRoutesThread(Activity activity, OnRoutesLoadedListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();

            // Joins each path with its two end points and its map, keeping only the maps of this
            // event.
            String sql = "SELECT mrp.length, " +
                    "mrp1.id AS id1, mrp1.x AS x1, mrp1.y AS y1, mrp1.mapid AS mapid1, " +
                    "mrp2.id AS id2, mrp2.x AS x2, mrp2.y AS y2, mrp2.mapid AS mapid2 " +
                    "FROM indoor_routing_paths mrp " +
                    "INNER JOIN map ON mrp.mapid = map.id " +
                    "INNER JOIN indoor_routing_points mrp1 ON mrp.map_routingpointid_start = mrp1.id " +
                    "INNER JOIN indoor_routing_points mrp2 ON mrp.map_routingpointid_end = mrp2.id " +
                    "WHERE map.eventid = ?";
            List<Edge> edges = new ArrayList<>();
            Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, new String[]{eventId});
            // An empty result still produces an empty list, so the graph counts as loaded.
            if (cursor.moveToFirst()) {
                do {
                    edges.add(new Edge(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The list is built locally and published in one assignment, so isLoaded never sees a
            // partial graph.
            RoutingGraph.this.edges = edges;
            // The listener runs on the UI thread, so it can safely touch views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRoutesLoaded();
                }
            });
        }
    }

    // Dijkstra's algorithm over the loaded edges, starting at source
    public void computeShortestPaths(RoutePoint source) {
        // Requires isLoaded, because relax iterates edges. Fresh state on each call keeps results
        // from an earlier source out of this search.
        visited = new HashSet<>();
        queue = new HashSet<>();
        distances = new HashMap<>();
        previous = new HashMap<>();
        // If the source lies on no edge, it settles alone and no paths exist.
        distances.put(source, 0.0f);
        queue.add(source);

        while (queue.size() > 0) {
            queue.removeAll(visited);
            // The queue is non-empty here, so nearest returns a point. That point is settled
            // before its neighbors are relaxed, so relax never re-adds it.
            RoutePoint u = nearest(queue);
            visited.add(u);
            queue.remove(u);
            relax(u);
        }
    }

}
