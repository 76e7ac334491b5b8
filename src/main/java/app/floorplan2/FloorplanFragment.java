/*
 * Shows a floorplan image with tappable markers, highlighted exhibitor groups and an optional
 * indoor route between two picked bravano. Setup in onActivityCreated reads the map row, wires
 * the buttons, scales the marker bitmaps, starts route loading and requests the floorplan bitmap.
 * Once that bitmap arrives, onBitmapLoaded fixes scale, starts the marker loader and captures the
 * image matrix. Every marker is then placed through that shared matrix. The matrix callback
 * repositions the path and all four marker containers whenever the image is panned or zoomed. Zoom
 * changes swap in higher-resolution images, and onPause/onResume release and reload the image
 * unless the location picker is open.
 */
package app.floorplan2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.database.AppDatabase;
import app.drawables.BitmapDrawableWrapper;
import app.floorplan.ExhibitorMarker;
import app.floorplan.MapLinkMarker;
import app.floorplan.MapMarkerLoader;
import app.floorplan.MapMarkerLoader.OnMarkersLoadedListener;
import app.floorplan.Marker;
import app.floorplan.NextFloorMarker;
import app.floorplan.RoutingGraph;
import app.floorplan.RoutingGraph.OnRoutesLoadedListener;
import app.floorplan.RoutingGraph.RoutePoint;
import app.floorplan.SessionMarker;
import app.floorplan.SubfloorMarker;
import app.floorplan.ValueLabel;
import appsettings.AppPrefs;
import appsettings.AppearanceUpdater;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import image.ImageUtil.BitmapCallback;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NavigationUtils.NavigationTarget;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.InfoDialog.PositiveListener;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives taps and clicks from its own views, matrix changes through onMatrixChanged, zoom
 * changes through onZoomChanged, and route-graph completion through onRoutesLoaded. As the BitmapCallback it
 * also receives the first floorplan bitmap.
 */
public class FloorplanFragment extends BaseFragment implements BitmapCallback,
		ImageViewTouchBase.OnMatrixChangedListener, OnClickListener, OnRoutesLoadedListener,
		ImageViewTouchBase.OnZoomChangedListener {

	/**
	 * Edge length, before the 1.5 factor, used for the requested bitmap on devices that
	 * isLowMemoryDevice reports as low on memory: 600 becomes a 900 px request.
	 */
	private int baseSize = 600;

	private ImageViewTouch imageView;
	private PathDrawer pathDrawer;
	private ViewGroup groupContainer,
			markersContainer,
			routeAContainer,
			routeBContainer;

	private TextView startText,
			endText;
		
	/**
	 * Exhibitor ids of the route ends, forwarded as startId/endId when the route has to continue
	 * on another floorplan.
	 */
	private String startId,
			endId;

	private Bitmap markerBitmap,
			pinABitmap,
			pinBBitmap,
			arrowBitmap;

	private String mapId,
			eventId;

	private View routePicker;
	
	private DataRow mapRow;

	private Matrix matrix;

	/**
	 * Non-null only when that route end lies on the map shown here; otherwise calculateRoute draws
	 * a floor-change arrow instead of a pin.
	 */
	private Marker startMarker,
			endMarker;

	private RoutingGraph router;

	private RoutePoint startPoint,
			endPoint;

	/**
	 * Ratio of the stored map height to the loaded bitmap height. It stays at -1 until the first
	 * bitmap arrives, which is how onRoutesLoaded tells whether the image is ready.
	 */
	private float scale = -1;

	/**
	 * Replaced wholesale by the marker loader's list; handleTap searches this list for the nearest
	 * marker.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	
	/**
	 * True from onPause until a reloaded image arrives; while set, matrix callbacks are ignored so
	 * markers are not moved against a released image.
	 */
	private boolean reloadPending;
	
	private List<DataRow> reload;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// title
        String title = AppInfo.getAppTitle(getActivity());
        if (!title.isEmpty()) {
            getArguments().putString("title", title);
        }

		super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen(this, Analytics.buildScreenName("72", "detail", null));

		if (viewReused) {
			return;
		}

		ViewTextHelper.setTextHtml((TextView) getView().findViewById(R.id.fromTxt), "floorplan_label_from");
		ViewTextHelper.setTextHtml((TextView) getView().findViewById(R.id.toTxt), "floorplan_label_to");
		ViewTextHelper.setTextHtml((TextView) getView().findViewById(R.id.openSearch), "floorplan_action_categories");
		
		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// The multiple-choice selection is kept only when this screen was opened with
		// doNotRemoveSelection, as calculateRoute does when it continues a route onto another map.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
		}

		// Without a map id the event's top-level map (parentId '0') is shown, and its id becomes
		// mapId for every later query.
		if (mapId == null) {
			mapRow = AppDatabase.getRowWhere("map", "parentId == '0' AND eventid", eventId);
			mapId = mapRow.getHtml("id");
		} else {
			mapRow = AppDatabase.getRowWhere("map", "id", mapId);
		}

		imageView = (ImageViewTouch) getView().findViewById(R.id.floorplan);
		
		imageView.setOnTouchListener(touchListener);
		imageView.setOnMatrixChangedListener(this);
		imageView.setOnZoomChangedListener(this);
		imageView.setFitToScreen(true);
		
		imageView.setContentDescription(getTitle() + " " + AppPrefs.getRawString("general_label_image"));
		pathDrawer = (PathDrawer) getView().findViewById(R.id.pathdrawer);
		markersContainer = (ViewGroup) getView().findViewById(R.id.markerscontainer);
		groupContainer = (ViewGroup) getView().findViewById(R.id.groupcontainer);
		routeAContainer = (ViewGroup) getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup) getView().findViewById(R.id.routebcontainer);

		routePicker = getView().findViewById(R.id.routepicker);
		startText = (TextView) getView().findViewById(R.id.start);
		endText = (TextView) getView().findViewById(R.id.end);

		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);

		getView().findViewById(R.id.bottombar).setBackgroundColor(AppPrefs.getInt("actionbarBackgroundColor"));
		
		TextView openSearch = (TextView) getView().findViewById(R.id.openSearch);
		openSearch.setTextColor(AppPrefs.getInt("actionbarContentColor"));
		openSearch.setOnClickListener(this);
		

		TextView clearFilter = (TextView) getView().findViewById(R.id.clearFilter);
		clearFilter.setTextColor(AppPrefs.getInt("actionbarContentColor"));
		clearFilter.setOnClickListener(this);
		ViewTextHelper.setTextHtml(clearFilter, "general_alert_button_cancel");
		
		
		// A configured navigation marker image loads asynchronously through setMarkerBitmap, so
		// markerBitmap stays null until that callback runs; otherwise the bundled marker is scaled
		// right away.
		String s = AppPrefs.getString("navigationMarker");
		if (StringUtil.isBlankOrNull(s)) {
			markerBitmap = scaleMarkerBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		}
		else {
			ImageUtil.loadBitmap(s, bitmap -> setMarkerBitmap(bitmap));
        }

		pinABitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		pinABitmap = scaleMarkerBitmap(pinABitmap);

		pinBBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		pinBBitmap = scaleMarkerBitmap(pinBBitmap);

		arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		// The floor-change arrow is fitted to a 40 by 40 dp box, larger than the 30 by 20 dp box
		// used for the pins.
		arrowBitmap = scaleBitmapTo(arrowBitmap, 40, 40);

		// Routes load asynchronously. Whichever finishes last, the routes or the first bitmap,
		// starts a route requested through the arguments.
		router = new RoutingGraph(mapId, eventId);
		router.loadRoutes(getActivity(), this);
		
		// Collects the categories that have at least one exhibitor with coordinates on some map.
		// If there are none, the category search button is hidden.
		List<DataRow> locs = AppDatabase.rawQueryRows("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN bravano ON groupitems.itemid == bravano.id " +
				"WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND bravano.eventid == " + sqlLiteral(eventId) + " AND bravano.mapid != '0') ORDER BY name COLLATE NOCASE");
		

		if (locs.size() == 0) {
			this.getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		}
		
		// The navigate button is only shown when at least one routing path is stored.
		int nodes = AppDatabase.countAll("indoor_routing_paths");
		if (nodes == 0) this.getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		else {
			ViewUtils.setupTidyUpButton(this, R.id.openNavigate, R.drawable.navigate, AppPrefs.getRawString("floorplan_action_navigate"), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});
		}
		

		// Builds the zoom-level list whose first entry is the base image, so currentZoomLevel is
		// set before onResume reads it.
		loadZoomLevels();

		loadFloorplan();
		
		// Restores the stored group selection. For example, ",group:5,group:7" loses the leading
		// comma, becomes "'5','7'", splits into "'5'" and "'7'", and each is highlighted as "5"
		// and "7".
		if (!title.isEmpty()) {
			String vars = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
			
			if (vars.startsWith(",")) {
				vars = vars.replaceFirst(",", "");
			}
			if (!vars.equals("")) {
				vars = "'" +  vars.replaceAll("group:", "").replaceAll(",", "','") +"'";
			}

			ArrayList<String> groups = new ArrayList<String>();
			for (String id : vars.split(",")) {
				
				// Highlighting is delayed 300 ms for each id, so it runs after this method
				// returns; a selection that onResume or the markers' loader drew is left to them.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (scale != -1 && selectedids == null) highlightGroup(id.replaceAll("'", ""));
					}
				}, 300);
				
				groups.add(id.replaceAll("'", ""));
			}
			reload = null;

		}

	}
	
	/**
	 * Group ids currently highlighted; handleTap passes them to a map link so the linked map can
	 * show the same selection.
	 */
	private ArrayList<String> selectedids;
	private void showGroupCounts(ArrayList<String> groupsIds) {
		
		// Stored before the empty check, so a null or empty list also clears the remembered
		// selection.
		selectedids = groupsIds;
		
		if (groupsIds == null || groupsIds.size() == 0) return;
		
		StringBuilder sb = new StringBuilder();
		for (String id : groupsIds) {
			if (sb.length() > 0) sb.append(","); 
			sb.append(sqlLiteral(id));
		}
		

		// Runs one count query per map-link marker, counting bravano on the linked map that
		// belong to any selected group.
		for (Marker m : markers) {
			if (m instanceof MapLinkMarker) {
				MapLinkMarker am = (MapLinkMarker)m;
				String sql = String.format("SELECT COUNT(bravano.id) AS count FROM bravano "
						+ "INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == bravano.id "
						+ "WHERE bravano.mapid = %1$s AND groupitems.groupid IN (%2$s)", sqlLiteral(am.mapId), sb.toString());
				
				List<DataRow> r = AppDatabase.rawQueryRows(sql);
					
				int c = Integer.parseInt(r.get(0).getHtml("count"));
					
				// Links whose map has no matching exhibitor get no badge.
				if (c == 0) continue;
				
					SubfloorMarker q;
					// The badge sits at the link marker's position multiplied by scale and shows
					// the count c.
					q = new SubfloorMarker(this, am.relX * scale, am.relY * scale, scale ,c);
					q.addTo(groupContainer, null, matrix);
			
			}
		
		}
		
		
	}
	
	private void toggleRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			hideRoutePicker();
		} else {
			showRoutePicker();
		}

	}

	private void showRoutePicker() {
		
		// A GONE view has no usable measured height, so the picker is measured first: exact width
		// of the markers container, unbounded height. Both animations then use that height h, the
		// picker sliding up from h below and the navigate button rising by h.
		if (routePicker.getVisibility() == View.GONE) {
			int widthMeasureSpec = MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), MeasureSpec.EXACTLY);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			routePicker.measure(widthMeasureSpec, heightMeasureSpec);
			
			int h = routePicker.getMeasuredHeight();
			Animation b = new TranslateAnimation(0, 0, h, 0);
			b.setDuration(200);
			
			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(b);
			
			View x = rootView.findViewById(R.id.openNavigate);
			x.animate()
				.translationY(-h)
				.setDuration(200);
		}
		
	}

	private void hideRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			// Uses the height measured when the picker was shown. Visibility becomes GONE right
			// after the slide-down starts, and the navigate button returns to its resting
			// position.
			int h = routePicker.getMeasuredHeight();
			Animation b = new TranslateAnimation(0, 0, 0, h);
			b.setDuration(200);
			
			routePicker.startAnimation(b);
			routePicker.setVisibility(View.GONE);
			
			View x = rootView.findViewById(R.id.openNavigate);
			x.animate()
				.translationY(0)
				.setDuration(200);
		}
		
	}

	/**
	 * A failed load (null bitmap) falls back to the bundled marker image.
	 */
	private void setMarkerBitmap(Bitmap b) {
		if (b == null) {
			b = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
			markerBitmap = scaleMarkerBitmap(b);
		}
		else {
			markerBitmap = scaleMarkerBitmap(b);
		}
	}

	private Bitmap scaleMarkerBitmap(Bitmap b) {
		return scaleBitmapTo(b, 30, 20);
	}

	/**
	 * Scales with a single factor, so the aspect ratio is kept. For targets of 60 by 40 px: a
	 * 100x200 image has ratio 0.5 < 60/40, so scale = 40/200 = 0.2, giving 20x40. A 200x100 image
	 * has ratio 2, so scale = 60/200 = 0.3, giving 60x30.
	 */
	private Bitmap scaleBitmapTo(Bitmap bitmap, int width, int height) {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		
		int targetHeight = MiscUtils.dpToPxSystem(height);
		int targetWidth = MiscUtils.dpToPxSystem(width);

		double originalRatio = originalWidth / (double)originalHeight;
		double targetRatio = targetWidth / (double)targetHeight;

		float scale;
		if (originalRatio < targetRatio) {
			scale = (float) (targetHeight / (double)originalHeight);
		}
		else {
			scale = (float) (targetWidth / (double)originalWidth);
		}
		
		int newW = (int) (originalWidth * scale);
		int newH = (int) (originalHeight * scale);
		
		return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// The inflated view is kept in rootView and returned again on later calls. Detaching it
		// from its old parent sets viewReused, which makes onActivityCreated skip its setup.
		if (this.rootView == null) {
		 v = inflater.inflate(R.layout.fragment_map, container, false);
		 this.rootView = v;
		}
		else {
			v = this.rootView;
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
				this.viewReused = true;
			}
		}

		return v;
	}

	/**
	 * Sizes the request from the GL maximum texture size. For example, 4096 gives 2048, and the
	 * request is 1.5 times that, 3072 px square.
	 */
	private void loadFloorplan() {
	int[] maxSize = new int[1];
	GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

	int bitmapSize = maxSize[0] / 2;

	// No GL value is available here. The size is then the display height minus 45 dp, minus 100
	// more when the event has ads, but at least the display width minus 300 (landscape) or minus
	// 120 (portrait).
	if (bitmapSize == 0) {
		bitmapSize = getActivity().getWindowManager().getDefaultDisplay().getHeight()  - MiscUtils.dpToPx(45, getActivity());

		int c = AppDatabase.countWhere("ad", "eventid", EventManager.getInstance().getEventId());
			
		if (c > 0) bitmapSize -= 100;

		int mm = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mm -= 300;
		}
		else mm -= 120;

		if (bitmapSize <= mm)  bitmapSize = mm;
	}

	// On a low-memory device baseSize overrides every size computed above.
	if (isLowMemoryDevice())  {
		bitmapSize = baseSize;
	}

	String url = mapRow.getHtml("imageurl");
	int s = (int) (bitmapSize * 1.5);
	ImageUtil.loadScaledBitmap(url, s, s, this);
}

	/**
	 * Detects taps without consuming events. Returning false lets ImageViewTouch still handle pans
	 * and zooms.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		private float startX,
				startY;

		private int touchSlop = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The scaled touch slop is read once, on the first event.
			if (touchSlop == 0) {
				ViewConfiguration vc = ViewConfiguration.get(getActivity());
				touchSlop = vc.getScaledTouchSlop();
			}
			
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
			}
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				float endX = event.getX();
				float endY = event.getY();

				double dist = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
				// Lift or cancel within the touch slop of the press point counts as a tap. For
				// example, a 5 px move with a slop of 8 px is a tap.
				if ((int)dist <= touchSlop) handleTap(endX, endY);
			}

			return false;
		}
		
	};

	// maps the tap from view to image coordinates and acts on the closest marker
	private void handleTap(float tapX, float tapY) {
		// Inverts the image matrix translation and scale. With zoom 2, translation (-100, -50) and
		// a tap at (300, 250), the image point is ((300+100)/2, (250+50)/2) = (200, 150).
		float zoom = matrixValue(Matrix.MSCALE_X);
		float transX = matrixValue(Matrix.MTRANS_X);
		float transY = matrixValue(Matrix.MTRANS_Y);

		float imageX = (tapX - transX) / zoom;
		float imageY = (tapY - transY) / zoom;

		Marker nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		// The first marker seeds the search, so any non-empty list yields a nearest marker however
		// far the tap is.
		for (Marker m : markers) {
			if (nearest == null) {
				nearestDistance = m.distanceTo(imageX, imageY);
				nearest = m;
				continue;
			}
			float distance = m.distanceTo(imageX, imageY);
			if (distance < nearestDistance) {
				nearest = m;
				nearestDistance = distance;
			}
		}

		if (nearest != null) {
			// A map-link marker opens its map with the current group selection; any other marker
			// is tapped, shown as the single placed marker and centred.
			if (nearest instanceof MapLinkMarker) {
				((MapLinkMarker) nearest).openMap(selectedids);
			} else {
				nearest.onTapped();
				placeMarker(nearest);
				centerOnMarker(nearest);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored. Request 103 returns without any change.
		if (resultCode != Activity.RESULT_OK) return;

		if (requestCode == 103) {
			return;
		}

		// Requests 101 and 102 come from the From and To pickers. Any earlier marker, path and
		// route pins are cleared before the new end is set.
		if (requestCode == 101 || requestCode == 102) {

			clearContainer(markersContainer);
			
			pathDrawer.setPoints(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);

			String id = data.getExtras().getString("id");
			DataRow exhibitor = AppDatabase.getRowWhere("bravano", "id", id);

			// Picks the routing point on the exhibitor's map with the smallest squared distance to
			// the exhibitor's x1/y1. When the map has no routing points, p stays null and
			// calculateRoute later reports that no route exists.
			String q = String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance "
					+ "FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1", sqlLiteral(exhibitor.getHtml("x1")), sqlLiteral(exhibitor.getHtml("y1")), sqlLiteral(exhibitor.getHtml("mapid")));

			List<DataRow> r = AppDatabase.rawQueryRows(q);
			RoutePoint p = null;
			if (r.size() > 0) {
				DataRow point = r.get(0);
				p = new RoutePoint(point.getHtml("id"), point.getHtml("mapid"), point.getHtml("x"), point.getHtml("y"));
		
			}

			if (requestCode == 101)  {

				startText.setText(exhibitor.getHtml("name"));
				startPoint = p;
				startMarker = null;
				startId = exhibitor.getHtml("id");


				// A pin is created only when the exhibitor is on the shown map; otherwise the
				// marker stays null from the line above.
				if (exhibitor.getHtml("mapid").equals(mapId)) {
					startMarker = new Marker(this, exhibitor, "x1", "y1", "name", scale);
				
				}

			}
			else {
				endText.setText(exhibitor.getHtml("name"));
				endPoint = p;
				endMarker = null;

				endId = exhibitor.getHtml("id");

				if (exhibitor.getHtml("mapid").equals(mapId)) {
					endMarker = new Marker(this, exhibitor, "x1", "y1", "name", scale);
				
				}
			}
		}
	}
	
	private boolean routeRequested;
	
	/**
	 * Simulates the two picker results from the startId/endId arguments, then opens the picker and
	 * draws the route. routeRequested skips calculateRoute's prompt to switch maps.
	 */
	private void startRouteFromExtras() {
		Bundle args = getArguments();
		if (args.containsKey("startId") && args.containsKey("endId")) {
			routeRequested = true;

			Intent intent = new Intent();

			intent.putExtra("id", args.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, intent);
			// The same Intent is reused; the start result has already been processed, so
			// overwriting "id" only affects the end request.
			intent.putExtra("id", args.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, intent);
			showRoutePicker();
			
			calculateRoute();
		}
	}
	
	/**
	 * Computes the extra translation that puts the marker at the view centre. With relX 200, zoom
	 * 2, width 1000 and translation -100: x = -400 + 500 + 100 = 200. The offsets and 1000 are
	 * passed to scrollBy.
	 */
	public void centerOnMarker(Marker marker) {

        float zoom = matrixValue(Matrix.MSCALE_X);
        float x = matrixValue(Matrix.MTRANS_X);
        float y = matrixValue(Matrix.MTRANS_Y);

        int containerHeight = imageView.getMeasuredHeight();
        int containerWidth = imageView.getMeasuredWidth();

        x = -(marker.relX * zoom) + (containerWidth / 2) - x;
        y = -(marker.relY * zoom) + (containerHeight / 2) - y;
        
        imageView.scrollBy(x, y, 1000);
        imageView.invalidate();

    }
	
	/**
	 * Only one placed marker exists at a time, because the container is emptied first.
	 */
	public void placeMarker(Marker m) {
		clearContainer(markersContainer);

		m.addTo(markersContainer, markerBitmap, matrix);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		if (bitmap == null) return;

		// For example, a stored map height of 3000 and a bitmap height of 1500 give scale 2. A
		// zero result is replaced by 1 so later multiplications keep positions.
		scale = (Math.round(Float.parseFloat(mapRow.getHtml("height"))) / (float) bitmap.getHeight());

		if (scale == 0) scale = 1;

		pathDrawer.setinitScale(scale);

		// The loader runs on its own start(). Its callback can arrive off the UI thread, so group
		// badges and highlights are redone on the UI thread once the markers list is replaced.
		MapMarkerLoader l = new MapMarkerLoader(this, new OnMarkersLoadedListener() {

			@Override
			public void onMarkersLoaded(ArrayList<Marker> markers) {
				FloorplanFragment.this.markers = markers;

				Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							clearContainer(groupContainer);
							showGroupCounts(selectedids);
							
							if (selectedids != null) {
								for (String id : selectedids) {
									highlightGroup(id);
								}
							}
						}
					});
				}
			}
		}, mapId, eventId, scale);

		l.start();

		imageView.setImageDrawable(new BitmapDrawableWrapper(bitmap));

		// The matrix is read after the drawable is set, so markers and path use the view's
		// transform for this bitmap.
		matrix = imageView.getImageViewMatrix();
		pathDrawer.setMatrix(matrix);

		// The view background takes the image's top-left pixel colour so the area around the image
		// blends in.
		int c = bitmap.getPixel(0, 0);
		imageView.setBackgroundColor(c);

		// If routes are not loaded yet, onRoutesLoaded starts the requested route later.
		if (router.isLoaded()) {
			startRouteFromExtras();
			
		}
		
		Bundle args = getArguments();

		// An exhibitor or session passed in the arguments is placed and centred straight away.
		if (args.containsKey("exhibitorid")) {
			String exhibitorId = args.getString("exhibitorid");
			DataRow exhibitor = AppDatabase.getRowWhere("bravano", "id", exhibitorId);
			ExhibitorMarker m = new ExhibitorMarker(FloorplanFragment.this, exhibitor, "x1", "y1", scale);
			placeMarker(m);
			centerOnMarker(m);
		}

		if (args.containsKey("sessionid")) {
			String sessionid = args.getString("sessionid");
			DataRow session = AppDatabase.getRowWhere("sessions", "id", sessionid);
			SessionMarker m = new SessionMarker(FloorplanFragment.this, session, "xpos", "ypos", scale);
			placeMarker(m);
			centerOnMarker(m);
		}

		// Group ids from the arguments are highlighted and also become the selection used for the
		// map-link badges.
		if (args.containsKey("groupid")) {
			ArrayList<String> groupIds = args.getStringArrayList("groupid");
			for (String groupId : groupIds) {
				highlightGroup(groupId);
			}
			
			showGroupCounts(groupIds);
			
		}
		
	}
	
	private boolean pickingLocation;

	/**
	 * pickingLocation keeps onPause from releasing the image and onResume from reloading it while
	 * the picker is open. A missing map width or height is sent as 0.
	 */
	private void openLocationPicker(int requestCode) {
		pickingLocation = true;

		Intent intent = new Intent();

		intent.putExtra("mapwidth", Integer.valueOf(mapRow.getHtmlOrDefault("width", "0")));
		intent.putExtra("mapheight", Integer.valueOf(mapRow.getHtmlOrDefault("height", "0")));
		intent.putExtra("eventid", eventId);

		NavigationUtils.startForResult(getActivity(), intent, NavigationUtils.fragmentNameLocationPicker,"", requestCode);
	}
	
	/**
	 * Opens the category list below the event's "exhibitorcategories" group, filtered to this map.
	 */
	private void openCategorySearch() {

		Intent intent = new Intent();

		intent.putExtra("eventid", eventId);
		intent.putExtra("callerClazz", NavigationUtils.fragmentNameFloorplan);
		intent.putExtra("type", "parentid");

		DataRow group = AppDatabase.getRowWhere("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories");
		intent.putExtra("typeid", group.getHtml("id"));
		intent.putExtra("mapid", mapId);

		NavigationUtils.startWithTarget(getActivity(), intent, NavigationUtils.fragmentNameCategories, AppPrefs.getRawString("floorplan_action_categories"), NavigationTarget.Activity, false);
	}
	
	public void calculateRoute() {

		// Both ends need a routing point; a missing one shows the could-not-calculate alert.
		if (startPoint == null || endPoint == null) {

			 String title = AppPrefs.getRawString("floorplan_alert_title_route_calculation");
			 DialogFactory.showAlert(getActivity(), false, title, AppPrefs.getRawString("floorplan_alert_message_route_could_not_be_calculated"));
			
			return;
		}

		// When neither end is on this map and the route was not requested through arguments, the
		// user is offered the start point's map instead. That screen gets the exhibitor ids and
		// keeps the group selection.
		if (startMarker == null && endMarker == null && !routeRequested) {

			PositiveListener positiveListener = new PositiveListener() {
				
				@Override
				public void onPositiveClick(View dialogView, InfoDialog dialog) {
					
					dialog.dismiss();

					pickingLocation = false;
					imageView.setImageDrawable(null);

					Intent intent = new Intent();
					intent.putExtra("eventid", eventId);
					intent.putExtra("mapid", startPoint.mapId);
					intent.putExtra("startId", startId);
					intent.putExtra("endId", endId);
					intent.putExtra("doNotRemoveSelection", true);

					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameFloorplan, AppDatabase.getRowWhere("map", "id", startPoint.mapId).getHtml("title"));
				}
			};
			
			String format = AppPrefs.getRawString("floorplan_alert_message_go_to_android");
			String message = String.format(format, AppDatabase.getRowWhere("map", "id", startPoint.mapId).getHtml("title"));
			
			DialogFactory.showDialog(getActivity(), false, "", message,AppPrefs.getRawString("general_alert_button_ok"), AppPrefs.getRawString("general_alert_button_cancel"), positiveListener, null);

			return;
		}
		

		// Analytics
        AnalyticsTracker.instance.trackActionWithExtra("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId +";"+ endId);

		clearContainer(routeAContainer);
		clearContainer(routeBContainer);

		// Shortest paths are computed from the start point; pathTo returns null when the end
		// cannot be reached.
		router.computeShortestPaths(startPoint);

		List<RoutePoint> pathPoints = router.pathTo(endPoint);

		if (pathPoints == null) {

			String title = AppPrefs.getRawString("floorplan_alert_title_route_calculation");

			DialogFactory.showAlert(getActivity(), false, title, AppPrefs.getRawString("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// Exact pin positions are added at the ends of the path, multiplied by scale into the same
		// units as the stored route points.
		if (startMarker != null) {
			pathPoints.add(0, new RoutePoint(startId, mapId, ((int)(startMarker.relX * scale)) + "", ((int)(startMarker.relY * scale)) + ""));
		}

		if (endMarker != null) {
			pathPoints.add(new RoutePoint(endId, mapId, ((int)(endMarker.relX * scale)) + "", ((int)(endMarker.relY * scale)) + ""));
		}
		
		pathDrawer.setPoints(pathPoints, mapId);

		// Without a start pin, an arrow is placed on the first path point on this map, pointing to
		// the map of the point before it.
		if (startMarker == null) {
			for (int i = 0, size = pathPoints.size(); i < size; i++) {
				RoutePoint P = pathPoints.get(i);
				if (P.mapId.equals(mapId)) {
					new NextFloorMarker(FloorplanFragment.this, P.x, P.y, scale,pathPoints.get(i - 1).mapId,eventId,startId, endId)
							.addTo(routeAContainer, arrowBitmap, matrix);
					break;
				}
			}
		} else {
			startMarker.addTo(routeAContainer, pinABitmap, matrix);
		}

		// Likewise, without an end pin, an arrow is placed on the last path point on this map,
		// pointing to the map of the point after it.
		if (endMarker == null) {
			for(int i = pathPoints.size() - 1; i >= 0; i--) {
				RoutePoint P = pathPoints.get(i);
				if (P.mapId.equals(mapId)) {
					new NextFloorMarker(FloorplanFragment.this, P.x, P.y, scale,pathPoints.get(i + 1).mapId,eventId,startId, endId)
							.addTo(routeBContainer, arrowBitmap, matrix);
					break;
				}
			}
		} else {
			endMarker.addTo(routeBContainer, pinBBitmap, matrix);
		}
	}
	

	/**
	 * Markers are found through view tags; each recomputes its layout from the current matrix.
	 */
	private void updateMarkerPositions(ViewGroup container) {
		for (int i = 0, childCount = container.getChildCount(); i < childCount; i++) {
			View child = container.getChildAt(i);
			if (child != null && child.getTag() != null && child.getTag() instanceof Marker) {
				((Marker) child.getTag()).updateLayout(matrix);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Unless the location picker is open, the image is handed a null drawable after one second
		// and reloadPending freezes marker updates until onResume reloads it.
		if (!pickingLocation)  {
			reloadPending = true;

			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!reloadPending) return;
					imageView.setImageDrawable(null, false, matrix, -1);
				}
			}, 1000);

		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Analytics
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

		// Reloads the image of the current zoom level; its callback clears reloadPending.
		if (reloadPending) {
			if (!pickingLocation)  {
				loadFloorplanImage(currentZoomLevel.label);
			}

		}
		
		pickingLocation = false;

        String title = AppInfo.getAppTitle(getActivity());

        if (!title.isEmpty()) {
            ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
            bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new AppearanceUpdater().createNavBarBitmap(getActivity())));
            // Rebuilds the selection from the stored multiple-choice ids, parsed the same way as
            // in onActivityCreated, and shows the clear-filter button.
            selectedids = null;
            clearContainer(groupContainer);

            String vars = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
			
			if (vars.startsWith(",")) {
				vars = vars.replaceFirst(",", "");
			}
			if (!vars.equals("")) {
				vars = "'" +  vars.replaceAll("group:", "").replaceAll(",", "','") +"'";
			}

			ArrayList<String> groups = new ArrayList<String>();
			for (String id : vars.split(",")) {
				highlightGroup(id.replaceAll("'", ""));

				groups.add(id.replaceAll("'", ""));
			}
			
			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
            showGroupCounts(groups);
			reload = null;
		}
		else {
            rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
			// Without an app title, the action bar shows the map title, or the title of the
			// launcher with module type "72" when there is no map id, and group highlights and the
			// placed marker are cleared.
			String t = mapId == null ? AppDatabase.getRowWhere("launchers", "moduletypeid", "72").getHtmlOrDefault("title", "") 
            : (mapRow = AppDatabase.getRowWhere("map", "id", mapId)).getHtmlOrDefault("title", "");
			
			clearContainer(markersContainer);
			clearContainer(groupContainer);

            ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
            bar.setTitle(t);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new AppearanceUpdater().createNavBarBitmap(getActivity())));
		}

	}
	@Override
	public void onRoutesLoaded() {
		// Starts a requested route only when the bitmap has already set scale; otherwise
		// onBitmapLoaded does it.
		if (scale != -1) {
			startRouteFromExtras();
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clearing the filter empties the stored selection and the groupid argument and extra,
		// then reloads the fragment.
		case R.id.clearFilter: {
			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();

			getArguments().remove("groupid");
			getArguments().remove("groupid");
			getActivity().getIntent().removeExtra("groupid");

			selectedids = null;
			NavigationUtils.refreshFragment(getActivity(), this);
        } break;
		case R.id.openSearch: openCategorySearch(); break;
		case R.id.from: openLocationPicker(101); break;
		case R.id.to: openLocationPicker(102); break;
		case R.id.navigate: calculateRoute(); break;

		// Clearing either end removes the drawn path and both route pins, but startPoint and
		// endPoint stay set.
		case R.id.clearStart:{
			pathDrawer.setPoints(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			startText.setText("");
		}break;

		case R.id.clearEnd:{
			pathDrawer.setPoints(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			endText.setText("");
		}break;
		}
	}

	// image matrix changed: keep the path and all markers aligned with the image
	@Override
	public void onMatrixChanged(Matrix matrix) {
		// While a reload is pending the released image's matrix is not applied.
		if (reloadPending) return;

		this.matrix = matrix;
		pathDrawer.setMatrix(matrix);

		updateMarkerPositions(markersContainer);
		updateMarkerPositions(groupContainer);
		updateMarkerPositions(routeAContainer);
		updateMarkerPositions(routeBContainer);
	}

	/**
	 * Each tagged marker detaches itself first, then any remaining children are removed.
	 */
	private void clearContainer(ViewGroup container) {

		for (int i = 0, childCount = container.getChildCount(); i < childCount; i++) {
			View child = container.getChildAt(i);
			if (child != null && child.getTag() != null && child.getTag() instanceof Marker) {
				((Marker) child.getTag()).removeFromParent();
			}
		}
		container.removeAllViews();

	}
	
	/**
	 * Falls back to the view's own image matrix before any matrix has been captured. The index is
	 * one of the Matrix value constants.
	 */
	private float matrixValue(int which) {
		float[] values = new float[9];
		if (matrix == null) matrix = imageView.getImageMatrix();
		matrix.getValues(values);
		return values[which];
	}
	
	/**
	 * Quotes the value and escapes its quotes for direct use in SQL; a null becomes the quoted
	 * text "null".
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private boolean lowMemory;
	/**
	 * Only a true result is cached. Memory classes of 129 and above are never low; below that,
	 * Samsung devices count as low only under 33, all others always. For example, 64 is low on
	 * other devices but not on Samsung.
	 */
	private boolean isLowMemoryDevice() {

		if (lowMemory) return true;

		ActivityManager mANManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

		int mm = mANManager.getMemoryClass();
		if (mm < 129) {

			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				lowMemory = mm < 33 ? true :  false;
			}
			else {
				lowMemory  = true;
			}

		}
		else {
			lowMemory  = false;
		}

		return lowMemory;
	}

	/**
	 * Uses the same size rule as loadFloorplan but loads the given zoom-level image without
	 * recomputing scale.
	 */
	private void loadFloorplanImage(final String zoomImage) {

		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

		int bitmapSize = maxSize[0] / 2;

		if (bitmapSize == 0) {
			bitmapSize = getActivity().getWindowManager().getDefaultDisplay().getHeight()  - MiscUtils.dpToPx(45, getActivity());

			int c = AppDatabase.countWhere("ad", "eventid", EventManager.getInstance().getEventId());
				
			if (c > 0) bitmapSize -= 100;


			int mm = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mm -= 300;
			}
			else mm -= 120;

			if (bitmapSize <= mm)  bitmapSize = mm;
		}


		if (isLowMemoryDevice())  {
			bitmapSize = baseSize;
		}

		int s = (int) (bitmapSize * 1.5);
		ImageUtil.loadScaledBitmap(zoomImage, s, s, new BitmapCallback() {
			
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				
				if (bitmap == null) return;

				// The current matrix is copied before the swap so the new image keeps the user's
				// pan and zoom.
				Matrix oldMatrix = new Matrix(matrix);

				imageView.setImageDrawable(new BitmapDrawableWrapper(bitmap), false, oldMatrix, -1);

				pathDrawer.setMatrix(matrix);
				
				// Clearing the flag lets matrix callbacks move markers again.
				reloadPending = false;


				// Rows in reload are highlighted and counted once, then dropped.
				if (reload != null) {

					ArrayList<String> amarker = new ArrayList<String>();
					for (DataRow row : reload) {


						highlightGroup(row.getHtml("id"));
						amarker.add(row.getHtml("id"));
					}
					

					showGroupCounts(amarker);
					
					reload = null;
				}
				
				
			}
		});
	}
		
	private ValueLabel currentZoomLevel;

	private ArrayList<ValueLabel> zoomLevels = new ArrayList<ValueLabel>();
	/**
	 * The base image becomes level 1. Stored levels are percentages, so 200 becomes 2.0;
	 * "zoomlevel +0" makes SQLite sort them numerically.
	 */
	private void loadZoomLevels() {
		
		zoomLevels.add(new ValueLabel(1, mapRow.getHtml("imageurl")));

		currentZoomLevel = zoomLevels.get(0);

		
		List<DataRow> zoomLevelImages = AppDatabase.queryList("mapv2", "mapid", mapRow.getHtml("id"), "zoomlevel +0 ASC");
		for (DataRow row : zoomLevelImages) {
			zoomLevels.add(new ValueLabel((Float.valueOf(row.getHtml("zoomlevel")) / 100f), row.getHtml("imageurl")));
		}
	}

	// zoom changed: switch to the last zoom-level image whose level is below the current zoom
	@Override
	public void onZoomChanged(float zoom) {
		// With levels 1, 2 and 4, a zoom of 3 selects 2 and loads its image. A zoom of 0.8 selects
		// nothing and keeps the current image. Nothing changes if only the base image exists.
		if (zoomLevels.size() < 2) return;

		ValueLabel next = null;
		
		for (ValueLabel z : zoomLevels) {
			if (z.value < zoom) {
				next = z;
			}
		}
		
		if (next != null && next.value != currentZoomLevel.value) {
			currentZoomLevel = next;
			loadFloorplanImage(next.label);

		}

	}

	/**
	 * Adds a marker for every exhibitor of the group that is on this map and event, using the
	 * current scale and matrix.
	 */
	private void highlightGroup(String groupId) {
		
		String TABLE2 = "bravano";
		StringBuilder query = new StringBuilder()
			.append("SELECT * FROM groupitems")
			.append(" INNER JOIN ").append("bravano").append(" ON ")
			.append(TABLE2).append(".id").append(" == ")
			.append("groupitems.itemid");
		
		query.append(" WHERE ")
			.append(TABLE2).append(".mapid == ").append(sqlLiteral(mapId))
			.append(" AND ")
			.append("groupid == ").append(sqlLiteral(groupId))
			.append(" AND ")
			.append(TABLE2).append(".eventid ==").append(sqlLiteral(eventId));
		
		List<DataRow> selectedBravano = AppDatabase.rawQueryRows(query.toString());
		
		for (DataRow row : selectedBravano) {
			// Bravano whose x1 and y1 are both "0" have no position and are skipped.
			if (row.getHtmlOrDefault("x1", "").equals("0") && row.getHtmlOrDefault("y1", "").equals("0")) continue;

			new Marker(this, row, "x1", "y1", "name", scale)
						.addTo(groupContainer, markerBitmap, matrix);
		}
		
		
	}
}
