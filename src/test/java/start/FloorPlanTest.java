package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.ViewGroup;

import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.floorplan.RoutingGraph;
import app.floorplan.RoutingGraph.RoutePoint;

/**
 * The floor plan (tile Floor Plan, module 72) on the stand-in's data: the ground floor's plan
 * (600 by 600 units) with Acme Corp at 120,80, Globex at 340,210, the Main hall's sessions at
 * 480,460 and the link to the Upper Floor at 540,60; its routing points and paths.
 */
public class FloorPlanTest extends AppTest {

    /** A finger's tap on the plan at a point given in the plan's units (the plan's height / the image's). */
    private static void touchPlan(Host host, float x, float y) {
        ImageViewTouch plan = host.root().findViewById(R.id.floorplan);
        float scale = 600f / plan.getDrawable().getIntrinsicHeight();
        float[] point = {x / scale, y / scale};
        Matrix matrix = new Matrix(plan.getImageViewMatrix());
        matrix.mapPoints(point);
        int[] at = new int[2];
        plan.getLocationInWindow(at);
        host.touch(at[0] + point[0], at[1] + point[1]);
    }

    /** Taps on the markers: an exhibitor, the sessions of a hall, the link to another floor; and the category filter. */
    @Test
    public void theMarkersOpenWhatTheyStandForAndTheFilterShowsItsExhibitors() throws Exception {
        Host host = startedHost();
        host.tap("Floor Plan");
        host.settle();
        touchPlan(host, 125, 85);
        host.settle();
        host.tap("Acme Corp");
        host.settle();
        assertTrue(host.showing("Tools for everything."));
        host.stack.peek().onBackPressed();
        host.settle();

        touchPlan(host, 470, 450);
        host.settle();
        assertTrue(host.showing("Opening keynote") && host.showing("Closing"));
        host.tap("Closing");
        host.settle();
        assertTrue(host.showing("Wrap-up."));
        host.stack.peek().onBackPressed();
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        touchPlan(host, 540, 60);
        host.settle();
        assertEquals("Upper Floor", host.stack.peek().getTitle().toString());
        host.stack.peek().onBackPressed();
        host.settle();

        host.tap("Categories");
        host.settle();
        // the category's check box in its row
        android.view.View row = Host.find(host.root(), "Trade");
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (android.view.View) row.getParent();
        viewOf(row, android.widget.CheckBox.class).performClick();
        host.tap("Done");
        host.settle();
        // the category's exhibitor on this floor is drawn, the one upstairs is counted on the floor's link
        ViewGroup groups = host.root().findViewById(R.id.groupcontainer);
        assertTrue(host.showing("Globex") && !host.showing("Acme Corp"));
        assertTrue(host.showing("1") && groups.getChildCount() >= 2);
        // each once: the plan's reload on her return draws them again, not beside the first ones
        assertEquals(2, groups.getChildCount());
    }

    /** From and To picked from the exhibitors, the route between them runs over the shorter side. */
    @Test
    public void theRouteBetweenTwoExhibitorsIsDrawn() throws Exception {
        Host host = startedHost();
        host.tap("Floor Plan");
        host.settle();
        host.tap("Navigate");
        host.tap("From");
        host.settle();
        host.tap("Acme Corp");
        host.settle();
        host.tap("To");
        host.settle();
        host.tap("Globex");
        host.settle();
        assertTrue(host.showing("Acme Corp") && host.showing("Globex"));
        host.tap("Show route");
        host.settle();
        PathDrawer path = host.root().findViewById(R.id.pathdrawer);
        Field points = PathDrawer.class.getDeclaredField("points");
        points.setAccessible(true);
        List<String> ids = new ArrayList<>();
        for (Object p : (List<?>) points.get(path)) ids.add(((RoutePoint) p).id);
        assertEquals(List.of("5001", "8550", "8551", "8552", "5002"), ids);
        assertEquals(1, ((ViewGroup) host.root().findViewById(R.id.routeacontainer)).getChildCount());
        assertEquals(1, ((ViewGroup) host.root().findViewById(R.id.routebcontainer)).getChildCount());
    }

    /** The routing rules: the shortest of two ways, and no way to a point without paths. */
    @Test
    public void theRouterTakesTheShortestWayAndFindsNoneToAnUnlinkedPoint() throws Exception {
        Host host = startedHost();
        RoutingGraph graph = new RoutingGraph("8500", "100");
        boolean[] loaded = {false};
        graph.loadRoutes(host.stack.peek(), () -> loaded[0] = true);
        for (int i = 0; i < 20 && !loaded[0]; i++) host.settle();
        RoutePoint start = new RoutePoint("8553", "8500", "120", "230");
        graph.computeShortestPaths(start);
        List<String> ids = new ArrayList<>();
        for (RoutePoint p : graph.pathTo(new RoutePoint("8551", "8500", "340", "100"))) ids.add(p.id);
        // 8553 -> 8550 -> 8551 (130 + 220) beats 8553 -> 8552 -> 8551 (400 + 130)
        assertEquals(List.of("8553", "8550", "8551"), ids);
        assertNull(graph.pathTo(new RoutePoint("8554", "8501", "200", "320")));
    }
}
