package mapview;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * A marker added through a MapController; removing it also takes it out of the map's list.
 */
public class MapMarker {
    private final Marker marker;
    private final List<MapMarker> owner;

    public MapMarker(Marker marker, List<MapMarker> owner) {
        this.marker = marker;
        this.owner = owner;
    }

    public Marker getMarker() {
        return marker;
    }

    public LatLng getPosition() {
        return marker.getPosition();
    }

    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    public void remove() {
        owner.remove(this);
        marker.remove();
    }
}
