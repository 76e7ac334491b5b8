/*
 * Gives a fragment a ListView at android.R.id.list and a GridView at R.id.grid, both looked up
 * from the current view on every call. Item clicks go to the overridable onListItemClick and
 * onGridItemClick hooks. A list adapter set before the view exists is kept and applied in
 * onViewCreated, while a grid adapter set at that point is dropped.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.sisglobalforum20197935.R;

public abstract class GridListFragment extends BaseFragment {
	
	/**
	 * Returns null while there is no view or no list in it.
	 */
	public ListAdapter getListAdapter() {
		if (getListView() != null) {
			return getListView().getAdapter();
		} else {
			return null;
		}
	}
	
	public ListView getListView() {
		if (getView() == null) {
			return null;
		}
		
		return (ListView) getView().findViewById(android.R.id.list);
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

    private GridView getGridView() {
        if (getView() == null) {
            return null;
        }

        return (GridView) getView().findViewById(R.id.grid);
    }

    public void onGridItemClick(GridView gridView, View v, int position, long id) {
    }
	

	// an adapter set before the view exists (as ListFragment keeps it) goes on the list once it is there
	private ListAdapter pendingAdapter;

	/**
	 * The click listener calls getListView() when the click happens, so it passes the list present
	 * at that moment.
	 */
	public void setListAdapter(ListAdapter adapter) {
		if (getListView() == null) {
			pendingAdapter = adapter;
			return;
		} 
		
		getListView().setAdapter(adapter);
		
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(getListView(), view, position, id);
			}
		});
	}

    /**
     * Without a grid view the adapter is discarded, not kept for later.
     */
    public void setGridAdapter(ListAdapter adapter) {
        if (getGridView() == null) {
            return;
        }

        getGridView().setAdapter(adapter);

        getGridView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onGridItemClick(getGridView(), view, position, id);
            }
        });
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the list listener is cleared; the grid listener stays.
		if (getListView() != null) {
			getListView().setOnItemClickListener(null);
		}
	}
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		EditText searchBox = (EditText)view.findViewById(R.id.search_box);
		if (searchBox != null) {
			ViewTextHelper.setEditHint(searchBox, "general_label_search");
		}
		// Runs after super.onViewCreated so the list can be found; clearing the field stops a
		// later view recreation from applying the same adapter again.
		if (pendingAdapter != null && getListView() != null) {
			setListAdapter(pendingAdapter);
			pendingAdapter = null;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
