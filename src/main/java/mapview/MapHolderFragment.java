/*
 * Extends SupportMapFragment with a getMapAsync overload that wraps the ready GoogleMap in a
 * MapWrapper. It reuses that wrapper on later calls while the map instance is unchanged.
 */
package mapview;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import mapwrapper.MapWrapper;

/**
 * A SupportMapFragment that hands its map out as a MapWrapper (one per map).
 */
public class MapHolderFragment extends SupportMapFragment {

    public interface OnMapReadyCallback {
        void onMapReady(MapWrapper map);
    }

    private MapWrapper wrapper;

    public void getMapAsync(final OnMapReadyCallback callback) {
        getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null) {
                    callback.onMapReady(null);
                    return;
                }
                // A new wrapper would reinstall the map's listeners and start with empty marker
                // lists, so one wrapper is kept per GoogleMap instance.
                if (wrapper == null || wrapper.getMap() != googleMap) {
                    wrapper = new MapWrapper(googleMap);
                }
                callback.onMapReady(wrapper);
            }
        });
    }
}
