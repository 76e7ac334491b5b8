/*
 * Shows places as map markers inside a fragment whose map lives in a retained child holder
 * fragment. When the holder is created it calls setupMap; once the map is ready, setupMap
 * configures it and starts a background task that reads places from the local database and builds
 * marker options and a bounds box. Back on the UI thread the task moves the camera, adds the
 * markers and records each marker's place id in markerIds, which a marker click uses to open the
 * place detail screen. The map field is shared state: the ready callback sets it, the holder
 * clears it when its view is destroyed, and load tasks wait until it is set.
 */
package app.places;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.utils.ClusterIconFactory;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.sisglobalforum20197935.R;
import androidx.core.content.PermissionChecker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import mapview.MapController;
import mapview.MapHolderFragment;
import mapview.MapMarker;
import mapview.OverlayOptions;
import mapwrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;

public class MapFragment extends Fragment implements MapController.OnMarkerClickListener {
	/**
	 * Used both as the id of the FrameLayout built in onCreateView and as the slot the holder
	 * fragment is added to and looked up from in onCreate.
	 */
	public static int containerId = 5232813;
	/**
	 * When selectedPlaceId is non-null, a marker for it is added at latitude/longitude and the
	 * camera centers there instead of fitting all markers.
	 */
	private String parentId, selectedPlaceId;
	private double latitude, longitude;
	/**
	 * Null means all places under parentId; otherwise only places in the named groups.
	 */
	private ArrayList<String> groupNames;

	private MapController map;
	private LoadMarkersTask markerLoader;
	private MapHolderFragment mapHolder;
	/**
	 * Filled in onPostExecute, emptied in onPreExecute and read by onMarkerClick.
	 */
	private HashMap<MapMarker, String> markerIds = new HashMap<>();
	private FrameLayout container;
	/**
	 * Set once onCreateView hands back a container built earlier, so a later onCreate on this same
	 * instance skips the holder lookup and creation.
	 */
	private boolean restored;

	/**
	 * Values are assigned to fields rather than put in an arguments Bundle, so they exist only on
	 * this instance.
	 */
	public static MapFragment newInstance(String parentId, String selectedPlaceId, double latitude, double longitude, ArrayList<String> groupNames) {
		MapFragment mapsFragment = new MapFragment();
		mapsFragment.parentId = parentId;
		mapsFragment.selectedPlaceId = selectedPlaceId;
		mapsFragment.latitude = latitude;
		mapsFragment.longitude = longitude;
		mapsFragment.groupNames = groupNames;

		return mapsFragment;
	}

	/**
	 * Called from RetainedMapFragment.onCreate; the callback stores the map, enables the location
	 * layer, adds a cluster overlay and zoom controls, sets a fixed starting camera at zoom 7,
	 * registers this fragment for marker clicks and starts the first load.
	 */
	private void setupMap() {
		mapHolder.getMapAsync(new MapHolderFragment.OnMapReadyCallback() {

			@Override
			public void onMapReady(MapWrapper googleMap) {
				// With a null map nothing is set and no load starts, so map stays null and any
				// later load task keeps waiting.
				if (googleMap == null)
					return; 

				map = googleMap;

				
				// Either coarse or fine permission is enough; if one is granted later,
				// onRequestPermissionsResult enables the layer instead.
				if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					googleMap.setMyLocationEnabled(true);
				}

				googleMap.addOverlay(new OverlayOptions()
						.setBearing(180)
						.setVisible(true)
						.setIconFactory(new ClusterIconFactory(getActivity()))
						);

				//UI settings
				googleMap.getUiSettings().setZoomControlsEnabled(true);

				//Move camera
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.7225468336323, 4.5263671875), 7));

				//Set click listener
				googleMap.setOnMarkerClickListener(MapFragment.this);

				//Load markers
				markerLoader = new LoadMarkersTask();
				// map is already set here, so the task's waiting loop ends on its first check.
				markerLoader.execute();
			}
		});
	}
	
	/**
	 * Three cases: groups null with a filter active reloads all places; both null does nothing;
	 * otherwise the list is stored, sorted and reloaded. Example: passing ["C","A"] leaves
	 * groupNames as ["A","C"] and the task queries group A, then C.
	 */
	public void setGroups(ArrayList<String> groups) {
		//Deselected all groups: reload all places
		if (groupNames != null && groups == null) {
			// groups is null here, so this clears the filter and the new task queries all places
			// under parentId.
			groupNames = groups;

			//If still loading, cancel it
			if (markerLoader != null)
				if (markerLoader.getStatus() == AsyncTask.Status.RUNNING)
					markerLoader.cancel(true);

			//Load new markers
			markerLoader = new LoadMarkersTask();
			markerLoader.execute();
			return;
		}
		//Nothing selected before or now, stop
		if (groupNames == null && groups == null) return;
		
		groupNames = groups;
		// Sorts the caller's list in place; groupNames refers to the same list, so the per-group
		// queries run in alphabetical order.
		Collections.sort(groups);
		
		//If still loading, cancel it
		if (markerLoader != null)
			if (markerLoader.getStatus() == AsyncTask.Status.RUNNING)
				markerLoader.cancel(true);
		
		//Load new markers
		markerLoader = new LoadMarkersTask();
		// The new task's onPreExecute removes the current markers before any background work.
		markerLoader.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(restored ) return;
		// Reuses a holder already registered under containerId; otherwise a new one is added
		// through the child fragment manager, and its onCreate then calls setupMap.
		mapHolder = (MapHolderFragment) getActivity().getSupportFragmentManager().findFragmentById(containerId);
		if (mapHolder == null) {
			mapHolder = RetainedMapFragment.create(MapFragment.this);
			// Keeps the holder instance, and with it the map, across configuration changes.
			mapHolder.setRetainInstance(true);
			getChildFragmentManager().beginTransaction().add(containerId, mapHolder).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is kept across view recreation; it must be detached from its old parent
		// first, because a view with a parent cannot be added to another one.
		if(this.container == null){
			this.container = new FrameLayout(getActivity());
			this.container.setId(containerId);
		} else {
			ViewGroup parent = (ViewGroup) this.container.getParent();
			if (parent != null) parent.removeView(this.container);
			restored = true;
		}
		return this.container;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Rechecks the permissions whatever the requestCode, and only acts if the map is already
		// set.
		if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (map != null)
				map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onMarkerClick(MapMarker marker) {
		// A click on the marker of the place this map was opened for is ignored, so its detail
		// screen is not opened again.
		String id = markerIds.get(marker);
		//If we already opened this page, stop
		if (selectedPlaceId != null)
			if (id.equals(selectedPlaceId))
				return;

		Intent i = new Intent();
		// The detail screen receives the place id under the "id" extra.
		i.putExtra("id", markerIds.get(marker));

		NavigationUtils.openActivity(getActivity(), i, NavigationUtils.placeDetailFragmentName, AppPrefs.getRawString("place_title_detail"));
	}

	/**
	 * Each task has its own seenIds, shared across all readMarkers calls of that run, so a place
	 * that is in several groups yields one marker.
	 */
	private class LoadMarkersTask extends AsyncTask<Void, Void, Void> {
		private List<MarkerItem> markers;
		private LatLngBounds.Builder bounds;
		private HashSet<String> seenIds = new HashSet<>();

		@Override
		protected Void doInBackground(Void... args) {
			// Polls every 100 ms until the map is set; an interrupt, such as cancel(true), ends
			// the background work at once.
			while (map == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				}
			}

			//Precache marker icons
			for (DataRow r : AppDatabase.rawQueryRows("SELECT value FROM metavalues WHERE parentType == 'place' AND type == 'markericon'")) {
				if (r.hasColumn("value"))
					ImageUtil.loadBitmap(r.getValue("value", false));
			}
			
			Cursor c;
			//All places
			if (groupNames == null) {
				// The left outer join keeps places with no marker icon, giving them a null marker
				// column; rows whose lat or lon equals '0.000000' are left out.
				final String query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker "
						+ "FROM places "
						+ "LEFT OUTER JOIN metavalues "
						+ "ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' "
						+ "WHERE places.parentId == ? AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";

				c = AppDatabase.getDatabase().rawQuery(query, new String[] { String.valueOf(parentId) });
				this.markers = readMarkers(c);
				c.close();
			} else {

				//Places in selected groups
				this.markers = new ArrayList<>();
				// One query per group name; results are appended in group order and sorted by
				// title within each group.
				for (String s : groupNames) {
					final String query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker "
						+ "FROM places "
						+ "LEFT OUTER JOIN metavalues "
						+ "ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' "
						+ "WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";

					c = AppDatabase.getDatabase().rawQuery(query, new String[] { String.valueOf(s) });
					this.markers.addAll(readMarkers(c));
					c.close();
				}
			}
			//If we selected a marker, also add it in case it wasn't in the list
			if (selectedPlaceId != null) {
				Bitmap bmp;

				String navMarker = AppPrefs.getString("navigationMarker");
				// A blank preference or a null drawable falls back to the bundled default marker
				// image.
				if (StringUtil.isBlankOrNull(navMarker)) {
					bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
				} else {
					Drawable drawable = ImageUtil.createDrawable(navMarker);
					if (drawable == null) {
						bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
					} else {
						bmp = ((BitmapDrawable)drawable).getBitmap();
					}
				}

				markers.add(
						new MarkerItem(selectedPlaceId, 
								new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(bmp))
								.position(new LatLng(latitude, longitude))
								.title(Html.fromHtml(AppDatabase.getRowWhere("bravano", "id", selectedPlaceId.replace("ex:", "")).getString("name")).toString()), 
								new LatLng(latitude, longitude)));
			}
			
			//Calculate bounds
			bounds = new LatLngBounds.Builder();
			for (MarkerItem mi : markers) {
				bounds.include(mi.position);
			}

			return null;
		}

		/**
		 * Pairs a place id with its marker options; position is kept separately for the bounds
		 * calculation.
		 */
		public class MarkerItem {
			public MarkerOptions options;
			public LatLng position;
			public String id;

			public MarkerItem(String id, MarkerOptions options, LatLng position) {
				this.id = id;
				this.options = options;
				this.position = position;
			}
		}

		/**
		 * Picks the standard icon once per call (the preferred marker if it is a valid URL and
		 * loads, else the bundled default), then turns each unseen row into a marker with its own
		 * icon or the standard one.
		 */
		public List<MarkerItem> readMarkers(android.database.Cursor c) {
			List<MarkerItem> markers = new ArrayList<>();
			
			int index_ID = c.getColumnIndex("id");
			int index_LAT = c.getColumnIndex("lat");
			int index_LON = c.getColumnIndex("lon");
			int index_NAME = c.getColumnIndex("title");
			int index_IMG = c.getColumnIndex("marker");
			
			Bitmap standardBmp;

			String navMarker = AppPrefs.getString("navigationMarker");
			if (!ServerUrls.isValidUrl(navMarker)) {
				standardBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
			} else {
				Drawable drawable = ImageUtil.createDrawable(navMarker);
				if (drawable == null) {
					standardBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
				} else {
					standardBmp = ((BitmapDrawable)drawable).getBitmap();
				}
			}

			if (c.moveToFirst()) {
				do {
					//If we have seen the id, skip
					if (seenIds.contains(c.getString(index_ID))) continue;
					double poiLat = c.getDouble(index_LAT);
					double poiLon = c.getDouble(index_LON);
					// A null bitmap, from a missing marker value or a failed load, selects
					// standardBmp below.
					Bitmap icon = ImageUtil.loadBitmap(c.getString(index_IMG));
					LatLng location = new LatLng(poiLat, poiLon);
					if (icon == null) {
						markers.add(new MarkerItem(c.getString(index_ID), 
								new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(standardBmp))
								.position(location)
								.title(MiscUtils.nullToEmpty(Html.fromHtml(c.getString(index_NAME)).toString())), 
								location));
					} else {
						markers.add(new MarkerItem(c.getString(index_ID), 
								new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(icon))
								.position(location)
								.title(MiscUtils.nullToEmpty(Html.fromHtml(c.getString(index_NAME)).toString())), 
								location));
					}

					//Add id to seen
					seenIds.add(c.getString(index_ID));
				} while (c.moveToNext());
			}
			return markers;
		}

		/**
		 * Runs on the UI thread before doInBackground; removing the old markers and clearing
		 * markerIds keeps clicks from resolving markers of an earlier load.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Clear all previous markers
			for (Map.Entry<MapMarker, String> s : markerIds.entrySet()) {
				s.getKey().remove();
			}
			markerIds.clear();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Fragment already detached >> stop
			if (getActivity() == null) return;
			
			//If selected a marker, animate to it
			if (selectedPlaceId != null) {
				if (map != null) map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
			} 
			else if (markers.size() > 0){
				
				//If there are markers, animate to them
				CameraUpdate zoom = CameraUpdateFactory.newLatLngBounds(bounds.build(), 70);
				if (map != null) map.animateCamera(zoom);
			}

			for (MarkerItem mi : markers) {
				// With map null, for example after the holder's view was destroyed, no markers are
				// added and markerIds stays empty.
				if (map != null) markerIds.put(map.addMarker(mi.options), mi.id);
			}
		}
	}

	/**
	 * Holder that links its lifecycle to its owner; when owner is null, both hooks below do
	 * nothing.
	 */
	public static class RetainedMapFragment extends MapHolderFragment {
		MapFragment owner;

		public static RetainedMapFragment create(MapFragment owner) {
			RetainedMapFragment mapFragment = new RetainedMapFragment();
			mapFragment.owner = owner;
			return mapFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (owner != null) owner.setupMap();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Clearing the map makes later load tasks wait in doInBackground and add no markers in
			// onPostExecute.
			if (owner != null) owner.map = null;
		}
	}
}
