/*
 * Adds a collapsible search action to an options menu and turns typed queries into list filtering.
 * Each constructor chooses a target: a ListFragment, a GridListFragment, or a FilterTarget
 * callback. inflateMenu builds the search item and attaches queryListener. After that, each text
 * change goes either to the FilterTarget, or to the filter of the fragment's current adapter when
 * that adapter is one of the known filterable types.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import appsettings.AppPrefs;
import app.attendee.AttendeeListFragment;
import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.FilterableListAdapter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class SearchMenuHelper {
	
	private MenuItem searchItem;
	private SearchView searchView;
	private GridListFragment listContainer;
	private ListFragment fragment;
	private FilterTarget filterTarget;

	public SearchMenuHelper(ListFragment f) {
		this.fragment =f;
		if (fragment != null) {
			fragment.getContext();
		}
	}

	public SearchMenuHelper(GridListFragment f) {
		this.listContainer =f;
		if (listContainer != null) {
			listContainer.getContext();
		}
	}

	/**
	 * Must be called before getSearchItem or getSearchView, because both fields stay null until
	 * this method runs.
	 */
	public void inflateMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		searchItem = menu.findItem(R.id.search);
		searchItem.setTitle(AppPrefs.getRawString("general_label_search"));
		searchItem.setIcon(ViewUtils.tintDrawable(searchItem.getIcon(), AppPrefs.getInt("navigationColor")));
		// Keeps the search icon in the action bar and lets it expand into the SearchView and
		// collapse back.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}
	
	public void createOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateMenu(menu, inflater);
	}

	public MenuItem getSearchItem() {
		return searchItem;
	}

	public SearchView getSearchView() {
		return searchView;
	}

	public SearchMenuHelper(Context parent, FilterTarget filterTarget) {
		this.filterTarget = filterTarget;
	}

	public SearchView.OnQueryTextListener queryListener=new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {

			// A FilterTarget takes over the query completely, and the adapter path below is
			// skipped. The second argument is the query length, so typing "abc" passes 3.
			if(filterTarget != null){
				filterTarget.applyQuery(newText, newText.length());
				return true;
			}

			ListAdapter f=null;
			if (fragment != null) {
				f = fragment.getListAdapter();
			}
			// If both fragment fields were set, the grid container's adapter would replace the
			// list fragment's adapter.
			if (listContainer != null) {
				f = listContainer.getListAdapter();
			}
			// Having no adapter yet is not an error; the event is still reported as handled.
			if (f==null) return true;
			if (f instanceof Attendee.FilterableAdapter) {
				((Attendee.FilterableAdapter)f).getFilter().filter(newText);
			}
			if (f instanceof FilterableListAdapter) {
				((FilterableListAdapter)f).getFilter().filter(newText);
			}
			if (f instanceof AttendeeListFragment.AttendeeAdapter) {
				((AttendeeListFragment.AttendeeAdapter)f).getFilter().filter(newText);
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if(filterTarget != null){
				filterTarget.onQuerySubmitted(query);
			}
			// Returning false lets the SearchView carry out its default submit behavior after the
			// target is notified.
			return false;
		}
	};

	public interface FilterTarget {
		void applyQuery(CharSequence query, int start);

		void onQuerySubmitted(String query);
	}
}
