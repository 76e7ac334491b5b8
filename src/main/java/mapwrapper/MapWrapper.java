/*
 * Wraps a GoogleMap, keeping its own list of added markers and a map from each cluster marker to
 * the bounds of the markers it stands for. The constructor takes over the map's camera-idle and
 * marker-click listeners. Each camera idle and each addOverlay call rebuilds the clusters from
 * scratch by bucketing marker screen positions into square cells. A click zooms to a cluster's
 * bounds or is passed to the caller's listener. Markers removed through MapMarker leave the shared
 * list, so later rebuilds skip them.
 */
package mapwrapper;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mapview.MapController;
import mapview.MapMarker;
import mapview.OverlayOptions;

/**
 * MapController on a GoogleMap. With a visible cluster overlay, markers that lie close together on
 * screen are hidden behind one cluster marker once the camera stops moving; tapping it zooms in
 * on them.
 */
public class MapWrapper implements MapController {
    private final GoogleMap map;
    private final List<MapMarker> markers = new ArrayList<>();
    /**
     * Holds only the cluster markers made by refreshClusters; they are never in markers, so the
     * caller's listener never sees them.
     */
    private final Map<Marker, LatLngBounds> clusters = new HashMap<>();
    private OverlayOptions overlay;
    private OnMarkerClickListener markerClickListener;

    public MapWrapper(GoogleMap map) {
        this.map = map;
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                refreshClusters();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLngBounds bounds = clusters.get(marker);
                if (bounds != null) {
                    // The 70 is the padding in pixels around the bounds; returning true consumes
                    // the click, so the map skips its default handling.
                    MapWrapper.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
                    return true;
                }
                for (MapMarker m : markers) {
                    if (m.getMarker().equals(marker)) {
                        if (markerClickListener != null) markerClickListener.onMarkerClick(m);
                        break;
                    }
                }
                // Returning false lets the map apply its default handling to ordinary markers.
                return false;
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    @Override
    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        map.moveCamera(update);
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        map.animateCamera(update);
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Override
    public MapMarker addMarker(MarkerOptions options) {
        // The list is passed in so that MapMarker.remove can take the marker out of it; a new
        // marker stays unclustered until the next camera idle or addOverlay.
        MapMarker marker = new MapMarker(map.addMarker(options), markers);
        markers.add(marker);
        return marker;
    }

    public void addOverlay(OverlayOptions options) {
        overlay = options;
        refreshClusters();
    }

    private void refreshClusters() {
        // Every pass starts by removing the previous cluster markers from the map.
        for (Marker cluster : clusters.keySet()) {
            cluster.remove();
        }
        clusters.clear();

        // Without a visible overlay that has an icon factory, every marker is shown and no
        // clusters exist.
        if (overlay == null || !overlay.isVisible() || overlay.getIconFactory() == null) {
            for (MapMarker m : markers) m.setVisible(true);
            return;
        }

        // Group the markers by the screen cell they fall in
        float cell = Math.max(1f, overlay.getBearing() * Resources.getSystem().getDisplayMetrics().density);
        // The cell side is the bearing value in dp turned into pixels, at least 1: the default 180
        // at density 2 gives 360 px cells; positions depend on the current camera.
        Projection projection = map.getProjection();
        Map<String, List<MapMarker>> cells = new HashMap<>();
        for (MapMarker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            // A point at (725, 100) with 360 px cells gets key "2:0"; off-screen points can give
            // negative indexes.
            String key = (int) Math.floor(p.x / cell) + ":" + (int) Math.floor(p.y / cell);
            List<MapMarker> group = cells.get(key);
            if (group == null) {
                group = new ArrayList<>();
                cells.put(key, group);
            }
            group.add(m);
        }

        for (List<MapMarker> group : cells.values()) {
            // A marker alone in its cell is shown as it is, with no cluster.
            if (group.size() == 1) {
                group.get(0).setVisible(true);
                continue;
            }
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            // Positions are summed to place the cluster at their mean: markers at latitudes 10 and
            // 12 give 11.
            double lat = 0, lng = 0;
            for (MapMarker m : group) {
                m.setVisible(false);
                LatLng position = m.getPosition();
                bounds.include(position);
                lat += position.latitude;
                lng += position.longitude;
            }
            // The icon factory gets the member count and returns options; the mean position is set
            // on top of them.
            MarkerOptions clusterOptions = overlay.getIconFactory().createMarker(group.size())
                    .position(new LatLng(lat / group.size(), lng / group.size()));
            // The bounds are kept for the click handler to zoom to.
            clusters.put(map.addMarker(clusterOptions), bounds.build());
        }
    }
}
