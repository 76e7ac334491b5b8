package mapview;

import clustering.MarkerClusterer.MarkerIconProvider;

/**
 * Settings of the cluster overlay: markers closer than the bearing value (in dp on screen) are
 * drawn as one marker whose icon comes from the icon factory.
 */
public class OverlayOptions {
    private float bearing = 180;
    private boolean visible;
    private MarkerIconProvider iconFactory;

    public OverlayOptions setBearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public OverlayOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public OverlayOptions setIconFactory(MarkerIconProvider iconFactory) {
        this.iconFactory = iconFactory;
        return this;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean isVisible() {
        return visible;
    }

    public MarkerIconProvider getIconFactory() {
        return iconFactory;
    }
}
