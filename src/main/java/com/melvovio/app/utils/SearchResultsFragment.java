/*
 * Shows search results as a list built from the "query" argument and handles menu and list clicks.
 * onCreateView keeps one root view across view recreation and sets viewReused, which
 * onActivityCreated reads to avoid rebuilding the adapter. A click on an Attendee row sets the
 * activity result and closes the screen through the back action.
 */
package com.melvovio.app.utils;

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
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;

/**
 * Lists the results of a search query and returns the id of the picked item.
 */
public class SearchResultsFragment extends GridListFragment {


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips the rebuild when the view was reused, so the list keeps its adapter and state.
		if (viewReused) return;

		// Rows are built from the query in the arguments, mapping only the "name" column; a
		// missing arguments bundle would fail here.
		ArrayList<Object> data = ListBuilder.buildList(getArguments().getString("query"), new ListBuilder.ColumnMapping("name", null, null));
		setListAdapter(new Attendee.FilterableAdapter(getActivity(), data));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The options menu flag is set before super.onCreate, so the search menu is inflated in
		// onCreateOptionsMenu.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new SearchMenuHelper(this).inflateMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//concept, don't make duplicates
		if (rootView == null)
			rootView = inflater.inflate(R.layout.listview, container, false);
		else {
			// A reused view that is still attached to its old parent must be removed before it is
			// returned, since a view can have only one parent.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
			viewReused = true;
		}

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object object = l.getItemAtPosition(position);

		// Rows that are not Attendee objects are ignored and the screen stays open.
		if (object instanceof Attendee){
			Attendee actAttendee = (Attendee) object;
			Intent intent = new Intent();
			// The picked attendee's id is returned under the key "id" with RESULT_OK.
			intent.putExtra("id", actAttendee.getId());
			getActivity().setResult(Activity.RESULT_OK, intent);
			// Going back only after setting the result lets the previous screen receive the chosen
			// id.
			getActivity().onBackPressed();

		}


	}
}
