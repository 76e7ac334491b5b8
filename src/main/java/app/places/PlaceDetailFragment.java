/*
 * Shows one place, looked up in the local database by the "id" fragment argument: a coloured
 * header with title and address, an optional images cell that opens a gallery, the HTML info text,
 * meta fields, and a small embedded map. The nested map fragment calls back into showMarker once
 * its activity exists. showMarker picks a marker bitmap and hands it to addMarker, which waits for
 * the map asynchronously, adds the marker and routes map taps to the viewMap button. That button
 * asks for confirmation before opening a navigation app. A share menu item appears only when
 * sharing is enabled for the place's event, and the place id is saved in the instance state.
 */
package app.places;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Shows the detail page for a place.
 */

public class PlaceDetailFragment extends BaseFragment {

    /**
     * Child map fragment that holds a back-reference to the detail fragment plus the marker
     * position and title. These are set by newInstance as plain fields, not as arguments, so they
     * survive recreation only because the instance is retained (see setRetainInstance in
     * onCreateView).
     */
    public static class PlaceMapFragment extends SupportMapFragment {
        PlaceDetailFragment fragment;

        LatLng position;
        String title;

        public static PlaceMapFragment newInstance(PlaceDetailFragment fragment, LatLng position, String title) {
            PlaceMapFragment f = new PlaceMapFragment();
            f.fragment = fragment;
            f.position = position;
            f.title = title;
            return f;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The back-reference is null only if newInstance was bypassed; in that case no marker
            // is drawn.
            if (fragment != null) {
                fragment.showMarker(position, title);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Returns the parent's view, or null when there is no parent or its view is gone;
         * onViewCreated uses this to decide whether to wire the map click.
         */
        public View getDetailView() {
            return fragment != null ? fragment.getView() : null;
        }
    }

    /**
     * The loaded place row; imageUrls is a comma-joined list built in onCreateView and read later
     * by the gallery click listener.
     */
    DataRow place;
    View rootView6;
    PlaceMapFragment mapFragment;
    String imageUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super so the host knows from the start that this fragment contributes menu
        // items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The row is loaded here on its own, so this method works whether or not onCreateView has
        // already filled the field.
        place = AppDatabase.getRowWhere("places", "id", getArguments().getString("id"));

        // Item id 5782 is the same id matched in onOptionsItemSelected.
        if (LauncherModules.isSocialShareEnabled("54", place.get("eventid"))) {
            MenuItem item = menu.add(0, 5782, 0, AppPrefs.getLabel("place_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_share,
                    AppPrefs.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.infovenue, container, false);

        place = AppDatabase.getRowWhere("places", "id", getArguments().getString("id"));
        Analytics.trackScreen(this, Analytics.buildScreenName("54", "detail", place.get("id")));

        // When the argument lookup finds nothing, the id stored by onSaveInstanceState is tried
        // instead.
        if (savedInstanceState != null && place == null) {
            place = AppDatabase.getRowWhere("places", "id", savedInstanceState.getString("id"));
        }

        ((ImageView) rootView6.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon)).setVisibility(View.GONE);

        ViewUtils.setTextViewText(R.id.naamEvent, place.getOrDefault("title", ""), rootView6);
        ViewUtils.setTextViewText(R.id.address, place.getOrDefault("addr", ""), rootView6);

        rootView6.findViewById(R.id.header).setBackgroundColor(AppPrefs.getColor("titleBackgroundColor"));
        ((TextView) rootView6.findViewById(R.id.naamEvent)).setTextColor(AppPrefs.getColor("titleFontColor"));
        ((TextView) rootView6.findViewById(R.id.address)).setTextColor(AppPrefs.getColor("titleFontColor"));

        // Attach Image optional button
        imageUrls = "";
        // Example: imageurl "a.jpg" and meta values "b.jpg" and "c.jpg" give "a.jpg,b.jpg,c.jpg,",
        // with a trailing comma. With no images the string stays empty and the check below skips
        // the button.
        if (place.has("imageurl"))
            imageUrls += place.get("imageurl") +",";

        // Selects the value column of every image meta row attached to this place's id.
        List<DataRow> metaImages = AppDatabase.query("SELECT value FROM metavalues WHERE type == 'image' AND " +
                " parentType == 'place' AND parentId == '" + place.get("id") + "'");

        for(DataRow image : metaImages)
            imageUrls += image.get("value") + ",";

        if (imageUrls.length() > 0) {
            View imagesButton = ViewUtils.addClickableCellToContainer(rootView6,
                    AppPrefs.getLabel("place_action_images"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), Gallery.class);
                            i.putExtra("urls", imageUrls);
                            startActivity(i);

                            // The photos action is tracked after the gallery activity is started.
                            AnalyticsTracker.instance.trackAction("photos", "place", PlaceDetailFragment.this.place.get("id"));
                        }
                    },
                    ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_images, AppPrefs.getColor("actionImageOverlayColor")));
            imagesButton.setBackgroundDrawable(ViewUtils.getDefaultBackground());
        }

        // Attach Content
        if(place.has("info")) {
            // The info field is rendered as HTML into a spanned cell. The raw text is then passed
            // to setLinkifiedTextIfValid, and link colour is forced to blue.
            Cell cell = ViewUtils.addSpannedTextCell(rootView6, Html.fromHtml(place.getText("info", false)));
            ViewUtils.setLinkifiedTextIfValid(cell.text, place.getText("info", false));
            cell.text.setLinkTextColor(Color.BLUE);
        }

        // Add meta views
        ViewUtils.populateMetaFields(this, "place", place.get("id"), rootView6);

        // Add map Fragment
        mapFragment = (PlaceMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The child is looked up by container id first, so a restored map fragment is reused
        // rather than added twice. Double.parseDouble throws if lat or lng is missing or not
        // numeric.
        if (mapFragment == null) {
            mapFragment = PlaceMapFragment.newInstance(
                    this,
                    new LatLng(Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lng"))),
                    place.get("title"));
            // Keeps the child and its plain fields across configuration changes.
            mapFragment.setRetainInstance(true);

            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map, mapFragment)
                    .commit();
        } else {
            // A reused child still points at the previous detail fragment, so its back-reference
            // is rebound to this instance.
            mapFragment.fragment = this;
        }

        return rootView6;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share runs for the menu id, and the superclass result is still returned for every item.
        if(item.getItemId() == 5782) share();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page view is recorded on every resume, not only on the first display.
        AnalyticsTracker.instance.trackPageView("place", place.get("id"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so onCreateView can fall back to it after recreation.
        outState.putString("id", place.get("id"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached only when the map child exists and its back-reference currently
        // has a view; otherwise only an error is logged.
        if (mapFragment != null && mapFragment.getDetailView() != null) {
            view.findViewById(R.id.viewMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InfoDialog.PositiveListener listener = new InfoDialog.PositiveListener() {
                        @Override
                        public void onPositiveClick(View v, InfoDialog d) {
                            d.dismiss();

                            PrefsHelper.LoginStore.setSkipNextLogout(getContext(), true);
                            // The encoded address becomes a google.navigation query, and a chooser
                            // lets the user pick the app that handles it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(place.get("addr"))));
                            intent = Intent.createChooser(intent, AppPrefs.getLabel("place_alert_message_open_with_maps"));
                            startActivity(intent);
                        }
                    };

                    // The "no" button has a null listener, so choosing it only closes the dialog.
                    DialogFactory.showDialog(getActivity(), false, "",
                            AppPrefs.getLabel("place_alert_message_open_with_maps"),
                            AppPrefs.getLabel("general_alert_button_yes"),
                            AppPrefs.getLabel("general_alert_button_no"),
                            listener,
                            null);
                }
            });
        } else {
            AppConstants.Logger.error("Place Detail", "Failed to set map click listener");
        }
    }

    /**
     * A null position draws nothing. A blank navigationMarker preference uses the bundled marker.
     * Otherwise the image is loaded asynchronously, and a null result falls back to the bundled
     * marker. Both paths cast to BitmapDrawable to get the bitmap.
     */
    public void showMarker(LatLng position, final String title) {
        if (position != null) {
            String markerUrl = AppPrefs.getValue("navigationMarker");

            if(StringUtil.isBlankOrNull(markerUrl)) {
                Bitmap defaultMarker = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                addMarker(position, title, defaultMarker);
            } else {
                ImageUtil.loadDrawable(
                        markerUrl,
                        new ImageUtil.DrawableCallback() {
                            @Override
                            public void onLoaded(Drawable drawable) {
                                if(drawable == null) {
                                    Bitmap defaultMarker = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                                    addMarker(position, title, defaultMarker);
                                } else {
                                    addMarker(position, title, ((BitmapDrawable) drawable).getBitmap());
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Makes two separate getMapAsync requests: one adds the marker and tap handling, and a second,
     * posted to the map container's message queue, centres the camera.
     */
    private void addMarker(final LatLng position, final String title, final Bitmap icon) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // With all gestures disabled the map acts as a static preview, but taps still
                // reach the click listener below.
                map.getUiSettings().setAllGesturesEnabled(false);

                map.addMarker(
                        new MarkerOptions()
                                .position(position)
                                .title(Html.fromHtml(title).toString())
                                .icon(BitmapDescriptorFactory.fromBitmap(icon)));

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The view can be gone by the time a tap arrives; a tap is then ignored
                        // instead of forwarded.
                        if (getView() != null) {
                            getView().findViewById(R.id.viewMap).performClick();
                        }
                    }
                });
            }

        });

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .tilt(50f)
                .build();

        rootView6.findViewById(R.id.map).post(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(new OnMapReadyCallback(){
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // Centres on the place at zoom level 12.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                    }
                });
            }
        });
    }

    public void share(){
        String text = place.getOrDefault("title", "");
        String link = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(place.get("addr"));

        text += "\n" + link;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getEventName(getActivity()));
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // The text passed to ShareUtils has its markup stripped, and the link is passed separately
        // along with the share label as title.
        ShareUtils.shareWithTitle(getActivity(), Html.fromHtml(text).toString(), null, AppPrefs.getLabel("place_action_share"), link);
        AnalyticsTracker.instance.trackAction("share", "place", place.get("id"));
    }
}
