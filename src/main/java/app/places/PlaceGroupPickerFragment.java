package app.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;

import appsettings.AppPrefs;
import intents.Extras;

/**
 * The picker of the places filter: the names handed in under Extras.ITEMS, those under
 * Extras.CHECKED_ITEMS ticked. "Done" hands the ticked names back under Extras.CHECKED_ITEMS.
 */
public class PlaceGroupPickerFragment extends GridListFragment {
	private ArrayList<String> names;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		names = getArguments().getStringArrayList(Extras.ITEMS);
		if (names == null) names = new ArrayList<>();
		ArrayList<String> checked = getArguments().getStringArrayList(Extras.CHECKED_ITEMS);

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < names.size(); i++) {
			getListView().setItemChecked(i, checked != null && checked.contains(names.get(i)));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, 64, Menu.NONE, AppPrefs.getRawString("general_action_done"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 64) {
			ArrayList<String> checked = new ArrayList<>();
			SparseBooleanArray positions = getListView().getCheckedItemPositions();
			for (int i = 0; i < names.size(); i++) {
				if (positions.get(i)) checked.add(names.get(i));
			}
			Intent data = new Intent();
			data.putStringArrayListExtra(Extras.CHECKED_ITEMS, checked);
			forwardResult(Activity.RESULT_OK, data);
			NavigationUtils.goBack(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
