/*
 * List variant of the shared catalog list: it inflates a list layout, reuses the cached view when
 * asked again, shows the loaded items with an image-cell adapter and a placeholder drawable, and
 * passes taps to openItem. Returning true from usesListView makes the base class build list items.
 */
package app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Attendee;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

/**
 * Fragment that displays catalog items as a scrollable list.
 */
public class ItemListViewFragment extends ItemListFragment {

    @Override
    void showItems(List<Object> items) {
        Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), items, R.drawable.placeholder_image, false);
        adapter.setCellLayout(R.layout.cell_image_list);
        setListAdapter(adapter);
    }

    @Override
    boolean usesListView() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Setting viewReused lets the base class keep already loaded items instead of querying
            // again; the cached view is detached from its old parent, since it can have only one.
            viewReused = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        openItem(l.getItemAtPosition(position));
    }

}
