/*
 * Swaps in, by reflection, the creator that the served maps classes ask for their services-side
 * objects, so each fragment delegate, camera update and bitmap descriptor they get is a dynamic
 * proxy from this class. Each fragment delegate makes a StandInMap, kept in the static list that
 * install clears. GoogleMap calls reach its onMapCall, camera updates come back as CameraMove
 * records read by move, and marker calls change a StandInMarker and rebuild the list view.
 * Map-ready and camera-idle callbacks are posted to the main looper, while marker taps reach the
 * listener at once.
 */
package mapservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps part of Google Play services, which draws Google Maps on a device and is
 * not here. The served play-services-maps classes (SupportMapFragment, GoogleMap, Marker,
 * CameraUpdateFactory, BitmapDescriptorFactory) run as they are; {@link #install()} hands them
 * this plain implementation of the services' side instead of the one they load from the device.
 * A map keeps the markers the app adds (position, title, icon, visibility) and its camera (moved by
 * the app's camera updates, on a Web Mercator projection). Its view lists the visible markers, by
 * title or else by icon, and tapping one hands the tap to the map's marker click listener as a tap
 * on the map does. Tests read {@link #maps()}.
 */
public final class MapServices {

    /** The maps made, the newest last. */
    private static final List<StandInMap> maps = new ArrayList<>();

    private MapServices() {
    }

    /** Makes the served maps classes use this stand-in (before a map is made). */
    public static void install() throws Exception {
        maps.clear();
        Class<?> creatorType = Class.forName("com.google.android.gms.maps.internal.zze");
        Field creator = Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredField("zzcl");
        creator.setAccessible(true);
        creator.set(null, proxy(creatorType, (p, m, a) -> {
            switch (m.getName()) {
                case "zzc": // a map fragment's delegate
                    return new StandInMap().fragmentDelegate();
                case "zze": // the camera update factory
                    return proxy(Class.forName("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate"),
                            (p2, m2, a2) -> ObjectWrapper.wrap(new CameraMove(m2.getName(), a2)));
                case "zzf": // the bitmap descriptor factory: a descriptor wraps its bitmap (or asset name)
                    return proxy(Class.forName("com.google.android.gms.internal.maps.zze"),
                            (p2, m2, a2) -> ObjectWrapper.wrap(a2 == null || a2.length == 0 ? "default" : a2[0]));
                default:
                    return null;
            }
        }));
    }

    public static List<StandInMap> maps() {
        return maps;
    }

    /** A camera update as CameraUpdateFactory makes it: the factory method and its arguments. */
    static final class CameraMove {
        final String kind;
        final Object[] args;

        CameraMove(String kind, Object[] args) {
            this.kind = kind;
            this.args = args == null ? new Object[0] : args;
        }
    }

    /** One map: its markers, camera and listeners, and the view it shows. */
    public static final class StandInMap {
        public final List<StandInMarker> markers = new ArrayList<>();
        public LatLng target = new LatLng(0, 0);
        public float zoom = 2;
        public boolean myLocationEnabled;
        /** The camera moves the app made, in turn ("newLatLngZoom", "newLatLngBounds", ...). */
        public final List<String> moves = new ArrayList<>();
        private Object markerClickListener, cameraIdleListener, mapClickListener;
        private LinearLayout list;
        private final Object delegate;

        StandInMap() {
            delegate = proxy(type("com.google.android.gms.maps.internal.IGoogleMapDelegate"), this::onMapCall);
            maps.add(this);
        }

        Object fragmentDelegate() {
            return proxy(type("com.google.android.gms.maps.internal.IMapFragmentDelegate"), (p, m, a) -> {
                switch (m.getName()) {
                    case "getMap":
                        return delegate;
                    case "isReady":
                        return true;
                    case "onCreateView":
                        return ObjectWrapper.wrap(makeView(((android.view.LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext()));
                    case "getMapAsync":
                        Object callback = a[0];
                        new Handler(Looper.getMainLooper()).post(() -> call("com.google.android.gms.maps.internal.zzap", callback, delegate));
                        return null;
                    default:
                        return defaultValue(m);
                }
            });
        }

        private View makeView(Context context) {
            FrameLayout frame = new FrameLayout(context);
            list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            refreshView();
            return frame;
        }

        /** The visible markers, each by its title or else by its icon; a tap is a tap on the marker. */
        void refreshView() {
            if (list == null) return;
            list.removeAllViews();
            for (StandInMarker marker : markers) {
                if (!marker.visible) continue;
                View v;
                if (marker.title != null && !marker.title.isEmpty()) {
                    TextView text = new TextView(list.getContext());
                    text.setText(marker.title);
                    v = text;
                } else {
                    ImageView image = new ImageView(list.getContext());
                    if (marker.icon instanceof Bitmap) image.setImageBitmap((Bitmap) marker.icon);
                    v = image;
                }
                v.setOnClickListener(view -> tap(marker));
                list.addView(v);
            }
        }

        /** A tap on the marker: the click listener gets it first, as on the map. */
        public void tap(StandInMarker marker) {
            // The listener's answer is ignored here; with GoogleMap, a false answer or no listener
            // also centres the camera on the marker and opens its info window, if it has one.
            if (markerClickListener != null) call("com.google.android.gms.maps.internal.zzar", markerClickListener, marker.delegate);
        }

        public List<StandInMarker> visibleMarkers() {
            List<StandInMarker> visible = new ArrayList<>();
            for (StandInMarker m : markers) if (m.visible) visible.add(m);
            return visible;
        }

        private Object onMapCall(Object p, Method m, Object[] a) {
            switch (m.getName()) {
                case "addMarker":
                    StandInMarker marker = new StandInMarker(this, (MarkerOptions) a[0]);
                    markers.add(marker);
                    refreshView();
                    return marker.delegate;
                case "moveCamera":
                case "animateCamera":
                // Only the camera update is read: the duration and CancelableCallback are ignored,
                // so onFinish is never called, unlike GoogleMap, which calls it when the animation
                // ends.
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    move((CameraMove) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "getCameraPosition":
                    return new CameraPosition(target, zoom, 0, 0);
                case "setMyLocationEnabled":
                    myLocationEnabled = (Boolean) a[0];
                    return null;
                case "isMyLocationEnabled":
                    return myLocationEnabled;
                case "setOnMarkerClickListener":
                    markerClickListener = a[0];
                    return null;
                case "setOnCameraIdleListener":
                    cameraIdleListener = a[0];
                    return null;
                case "setOnMapClickListener":
                    mapClickListener = a[0];
                    return null;
                case "getUiSettings":
                    return proxy(type("com.google.android.gms.maps.internal.IUiSettingsDelegate"), (p2, m2, a2) -> defaultValue(m2));
                case "getProjection":
                    return proxy(type("com.google.android.gms.maps.internal.IProjectionDelegate"), (p2, m2, a2) ->
                            "toScreenLocation".equals(m2.getName()) ? ObjectWrapper.wrap(toScreen((LatLng) a2[0])) : defaultValue(m2));
                case "clear":
                    markers.clear();
                    refreshView();
                    return null;
                default:
                    return defaultValue(m);
            }
        }

        private void move(CameraMove move) {
            moves.add(move.kind);
            switch (move.kind) {
                case "newLatLngZoom":
                    target = (LatLng) move.args[0];
                    zoom = (Float) move.args[1];
                    break;
                case "newLatLng":
                    target = (LatLng) move.args[0];
                    break;
                case "newCameraPosition":
                    target = ((CameraPosition) move.args[0]).target;
                    zoom = ((CameraPosition) move.args[0]).zoom;
                    break;
                case "zoomTo":
                    zoom = (Float) move.args[0];
                    break;
                case "zoomIn":
                    zoom += 1;
                    break;
                case "zoomOut":
                    zoom -= 1;
                    break;
                case "newLatLngBounds":
                case "newLatLngBoundsWithSize":
                    LatLngBounds bounds = (LatLngBounds) move.args[0];
                    target = bounds.getCenter();
                    int padding = (Integer) move.args[move.args.length - 1];
                    double spanX = Math.max(1e-9, worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude));
                    double spanY = Math.max(1e-9, worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude));
                    // Both bounds updates fit the whole view: the width and height passed to
                    // newLatLngBounds(bounds, width, height, padding) are not read here.
                    double fit = Math.min((width() - 2 * padding) / spanX, (height() - 2 * padding) / spanY);
                    zoom = (float) Math.max(0, Math.min(21, Math.log(Math.max(1, fit) / 256) / Math.log(2)));
                    break;
                // Other updates, such as scrollBy and zoomBy, leave the camera as it was here,
                // though they are still added to moves and still fire the idle listener.
                default:
                    break;
            }
            if (cameraIdleListener != null) {
                Object listener = cameraIdleListener;
                new Handler(Looper.getMainLooper()).post(() -> call("com.google.android.gms.maps.internal.zzn", listener));
            }
        }

        private int width() {
            // Before layout a 1080 by 1920 view is assumed, whereas GoogleMap throws
            // IllegalStateException for newLatLngBounds until the map has been laid out.
            return list != null && list.getRootView().getWidth() > 0 ? list.getRootView().getWidth() : 1080;
        }

        private int height() {
            return list != null && list.getRootView().getHeight() > 0 ? list.getRootView().getHeight() : 1920;
        }

        /** Web Mercator: the world is 256 * 2^zoom pixels wide. */
        private Point toScreen(LatLng position) {
            double scale = 256 * Math.pow(2, zoom);
            int x = (int) Math.round((worldX(position.longitude) - worldX(target.longitude)) * scale + width() / 2.0);
            int y = (int) Math.round((worldY(position.latitude) - worldY(target.latitude)) * scale + height() / 2.0);
            return new Point(x, y);
        }

        private static double worldX(double longitude) {
            return (longitude + 180) / 360;
        }

        private static double worldY(double latitude) {
            double sin = Math.sin(Math.toRadians(latitude));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
    }

    /** A marker on a stand-in map. */
    public static final class StandInMarker {
        public LatLng position;
        public String title;
        public boolean visible;
        public Object icon;
        final Object delegate;

        StandInMarker(StandInMap map, MarkerOptions options) {
            position = options.getPosition();
            title = options.getTitle();
            visible = options.isVisible();
            icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
            delegate = proxy(type("com.google.android.gms.internal.maps.zzt"), (p, m, a) -> {
                switch (m.getName()) {
                    case "remove":
                        map.markers.remove(this);
                        map.refreshView();
                        return null;
                    case "getPosition":
                        return position;
                    case "setPosition":
                        position = (LatLng) a[0];
                        return null;
                    case "getTitle":
                        return title;
                    case "setTitle":
                        title = (String) a[0];
                        map.refreshView();
                        return null;
                    case "isVisible":
                        return visible;
                    case "setVisible":
                        visible = (Boolean) a[0];
                        map.refreshView();
                        return null;
                    case "getId":
                        return "m" + System.identityHashCode(p);
                    case "zzj": // equals (another marker's delegate) and hashCode
                        return a == null || a.length == 0 ? (Object) System.identityHashCode(p) : (Object) (a[0] == p);
                    default:
                        return defaultValue(m);
                }
            });
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return p == a[0];
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return type.getName() + " stand-in";
                }
            }
            if ("asBinder".equals(m.getName())) return null;
            return handler.invoke(p, m, a);
        });
    }

    /** Calls the one method of a services callback interface on the app's side. */
    private static void call(String callbackType, Object target, Object... args) {
        try {
            type(callbackType).getDeclaredMethods()[0].invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object defaultValue(Method m) {
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == long.class) return 0L;
        if (r == double.class) return 0d;
        return null;
    }
}
