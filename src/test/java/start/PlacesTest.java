package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import mapservices.MapServices;
import mapservices.MapServices.StandInMap;
import mapservices.MapServices.StandInMarker;

/**
 * The places (tile Places, module 54) on the stand-in's data: Atomium and Mini-Europe (Sights),
 * 130 m apart, and Hotel Amigo (Hotels), 5 km away in the centre of Brussels; the map runs on the
 * maps stand-in (stubs/mapservices).
 */
public class PlacesTest extends AppTest {

    private static List<String> titles(List<StandInMarker> markers) {
        List<String> titles = new ArrayList<>();
        for (StandInMarker m : markers) titles.add(m.title);
        return titles;
    }

    /** The list, the filter by category (list and map), and a place's detail with its map. */
    @Test
    public void thePlacesAreListedFilteredAndShown() throws Exception {
        Host host = startedHost();
        host.tap("Places");
        host.settle();
        assertTrue(host.showing("Atomium") && host.showing("Hotel Amigo") && host.showing("Mini-Europe"));
        host.tap("Filter");
        host.settle();
        host.tap("Sights");
        host.tap("Done");
        host.settle();
        assertTrue(host.showing("Atomium") && host.showing("Mini-Europe") && !host.showing("Hotel Amigo"));
        StandInMap map = MapServices.maps().get(0);
        host.settle();
        assertEquals(List.of("Atomium", "Mini-Europe"), titles(map.markers));

        host.tap("Atomium");
        host.settle();
        assertTrue(host.showing("Place de l'Atomium 1, Brussels") && host.showing("The landmark of Expo 58."));
        StandInMap detailMap = MapServices.maps().get(MapServices.maps().size() - 1);
        assertEquals(List.of("Atomium"), titles(detailMap.markers));
        assertEquals(12f, detailMap.zoom, 0.01);

        // its Images open the app's gallery on the place's two pictures; no caller of the gallery
        // asks for its share button (extra "share"), so it stays hidden
        host.tap("Images");
        host.settle();
        android.app.Activity gallery = host.stack.peek();
        assertTrue(gallery instanceof com.melvovio.app.modules.Gallery);
        androidx.viewpager.widget.ViewPager pager = gallery.findViewById(com.melvovio.sisglobalforum20197935.R.id.ga);
        assertEquals(2, pager.getAdapter().getCount());
        android.view.View page = pager.getChildAt(0);
        assertTrue(((android.widget.ImageView) page.findViewById(com.melvovio.sisglobalforum20197935.R.id.icon)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(android.view.View.GONE, page.findViewById(com.melvovio.sisglobalforum20197935.R.id.share).getVisibility());
    }

    /**
     * The map tab: the location permission reaches it, its markers are clustered where they lie
     * close on screen, a tap on the cluster zooms in on its places, a tap on a place opens it.
     */
    @Test
    public void theMapClustersNearPlacesAndOpensAPlace() throws Exception {
        Host host = startedHost();
        host.tap("Places");
        host.settle();
        host.allowAskedPermissions();
        host.tap("Map");
        host.settle();
        StandInMap map = MapServices.maps().get(0);
        assertTrue(map.myLocationEnabled);
        assertEquals(List.of("newLatLngZoom", "newLatLngBounds"), map.moves.subList(0, 2));
        List<StandInMarker> visible = map.visibleMarkers();
        assertEquals(2, visible.size());
        StandInMarker cluster = visible.get(0).title == null ? visible.get(0) : visible.get(1);
        assertNull(cluster.title);
        assertTrue(titles(visible).contains("Hotel Amigo"));

        float zoom = map.zoom;
        map.tap(cluster);
        host.settle();
        assertTrue(map.zoom > zoom);
        assertTrue(titles(map.visibleMarkers()).containsAll(List.of("Atomium", "Mini-Europe")));
        assertFalse(titles(map.visibleMarkers()).contains(null));

        host.tap("Mini-Europe");
        host.settle();
        assertTrue(host.showing("Bruparck, Brussels") && host.showing("Europe in miniature."));
    }
}
