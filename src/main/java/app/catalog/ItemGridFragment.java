/*
 * Grid variant of the shared catalog list: it inflates a grid layout, reuses the cached view
 * across onCreateView calls, and shows the loaded items with an image-cell adapter and a
 * placeholder drawable. usesListView returning false tells the base class's list builder to
 * produce grid items, and taps go to the shared openItem.
 */
package app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melvovio.app.utils.Attendee;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

/**
 * Fragment that displays catalog items as a grid.
 */
public class ItemGridFragment extends ItemListFragment {

    @Override
    void showItems(List<Object> items) {
        Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), items, R.drawable.placeholder_image, false, false);
        adapter.setCellLayout(R.layout.cell_image_list);
        setGridAdapter(adapter);
    }

    @Override
    boolean usesListView() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_gridview, container, false);
        } else {
            // Marking reuse lets the base class skip reloading when a load already finished or is
            // still running; the cached view is detached first since it can have only one parent.
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onGridItemClick(GridView grid, View view, int position, long parentID) {
        openItem(grid.getItemAtPosition(position));
    }

}
