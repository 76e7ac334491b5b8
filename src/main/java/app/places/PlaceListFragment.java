package app.places;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * The list page of the places tabs: the places under a parent, or only those of the selected
 * groups, sorted by title. A tap opens the place detail.
 */
public class PlaceListFragment extends GridListFragment {
	private String parentId;
	private ArrayList<String> groupNames;

	public static PlaceListFragment newInstance(String parentId, ArrayList<String> groupNames) {
		PlaceListFragment fragment = new PlaceListFragment();
		fragment.parentId = parentId;
		fragment.groupNames = groupNames;
		Bundle args = new Bundle();
		args.putString("parentId", parentId);
		args.putStringArrayList("groupNames", groupNames);
		fragment.setArguments(args);
		return fragment;
	}

	public void setGroups(ArrayList<String> groups) {
		groupNames = groups;
		if (getArguments() != null) getArguments().putStringArrayList("groupNames", groups);
		loadPlaces();
	}

	private void loadPlaces() {
		if (getActivity() == null) return;

		List<DataRow> places = new ArrayList<>();
		if (groupNames == null) {
			places.addAll(AppDatabase.rawQueryList("SELECT id, title, addr FROM places WHERE parentId == ? ORDER BY title", new String[] { String.valueOf(parentId) }));
		} else {
			HashSet<String> seenIds = new HashSet<>();
			for (String name : groupNames) {
				for (DataRow row : AppDatabase.rawQueryList("SELECT id, title, addr FROM places WHERE id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) ORDER BY title", new String[] { name })) {
					if (seenIds.add(row.getValue("id", false))) places.add(row);
				}
			}
			Collections.sort(places, new Comparator<DataRow>() {
				@Override
				public int compare(DataRow a, DataRow b) {
					return a.getValueOrDefault("title", "", false).compareTo(b.getValueOrDefault("title", "", false));
				}
			});
		}

		setListAdapter(new ArrayAdapter<DataRow>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, places) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				DataRow place = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(Html.fromHtml(place.getValueOrDefault("title", "", false)));
				((TextView) view.findViewById(android.R.id.text2)).setText(Html.fromHtml(place.getValueOrDefault("addr", "", false)));
				return view;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			parentId = args.getString("parentId");
			groupNames = args.getStringArrayList("groupNames");
		}
		loadPlaces();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DataRow place = (DataRow) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("id", place.getValue("id", false));
		NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.placeDetailFragmentName, AppPrefs.getRawString("place_title_detail"));
	}
}
