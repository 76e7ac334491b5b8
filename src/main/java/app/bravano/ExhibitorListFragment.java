/*
 * Lists the event's exhibitors from the local bravano table and lets the user pick one. Only rows
 * placed on a map are shown, and the user can filter them through the search menu. Tapping a row
 * sends that exhibitor's id back to the calling screen and closes this one. The root view is kept
 * across view recreation, and viewReused2 makes sure the list is queried only the first time.
 */
package app.bravano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;

public class ExhibitorListFragment extends GridListFragment {
	private String eventId;
	private View rootView7;
	private boolean viewReused2;

	/**
	 * Puts the id under the key "id" and forwards it with RESULT_OK before navigating back, so the
	 * caller receives it when it resumes.
	 */
	private void returnSelectedExhibitor(String exhibitorId) {
		Bundle results = new Bundle();
		results.putString("id", exhibitorId);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(results);
		forwardResult(Activity.RESULT_OK, resultIntent);
		NavigationUtils.goBack(this);
	}

	/**
	 * Keeps only rows for this event that have nonzero x1 and y1 and a mapid other than '0'. GROUP
	 * BY id returns one row per exhibitor, sorted by name. A null eventId becomes the literal text
	 * "null" through String.valueOf.
	 */
	private void loadBravano() {
		// quotes are doubled so the event id cannot end the SQL literal early
		String sql = "SELECT id, name, booth, imageurl, order_value FROM bravano " +
				"WHERE bravano.eventid == '" + String.valueOf(eventId).replace("'", "''") + "' AND x1 != 0 AND y1 != 0 AND mapid != '0' GROUP BY bravano.id ORDER BY " +
				"name";
		ListBuilder.ColumnMapping columnMapping =
				new ListBuilder.ColumnMapping("name", "booth", "imageurl");
		final ArrayList<Object> attendees = ListBuilder.buildList(sql, columnMapping);
		setListAdapter(new Attendee.FilterableAdapter(getActivity(), attendees, R.drawable.l_def_bravano));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads the arguments on every call, including when the view is reused, so eventId always
		// matches the current arguments; it fails if there are no arguments.
		eventId = getArguments().getString("eventid");
		// A reused view still holds its adapter, so running the query again would only duplicate
		// work.
		if (!viewReused2) {
			loadBravano();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is never invoked and the search item does not
		// appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final SearchMenuHelper searchMenuHelper = new SearchMenuHelper(this);
		searchMenuHelper.inflateMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the check passes, a new layout is inflated. Otherwise the held view is detached
		// from its previous parent, because a view can have only one parent, and it is marked as
		// reused.
		if (NetworkState.isNotPlainGroupChild(rootView7)) {
			rootView7 = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView7.getParent()).removeView(rootView7);
			viewReused2 = true;
		}
		return rootView7;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);

		// Rows that are not Attendee objects are ignored, but the superclass still receives every
		// click.
		if (o instanceof Attendee) {
			Attendee data = (Attendee) o;
			returnSelectedExhibitor(data.getId());
		}

		super.onListItemClick(l, v, position, id);
	}
}
