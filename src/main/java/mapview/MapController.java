package mapview;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map calls the screens make: markers they can remove, camera moves and a marker tap
 * callback. MapWrapper carries them out on a GoogleMap.
 */
public interface MapController {

    interface OnMarkerClickListener {
        void onMarkerClick(MapMarker marker);
    }

    void setMyLocationEnabled(boolean enabled);

    UiSettings getUiSettings();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    MapMarker addMarker(MarkerOptions options);
}
