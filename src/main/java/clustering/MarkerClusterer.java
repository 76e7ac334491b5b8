package clustering;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Marker clustering on the map (carried out by mapwrapper.MapWrapper): markers that lie close
 * together on screen are shown as one cluster marker.
 */
public final class MarkerClusterer {

    /**
     * Supplies the cluster marker for a group of markers; the map sets its position.
     */
    public interface MarkerIconProvider {
        MarkerOptions createMarker(int count);
    }

    private MarkerClusterer() {
    }
}
