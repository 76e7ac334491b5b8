/*
 * Abstract list adapter whose rows each show a description and a switch. A concrete subclass
 * decides what a toggle does by implementing onItemToggled. That method receives the row view, the
 * item name and the new state, and it can call showLoading and showContent on the same row view
 * while work is pending. Row state comes only from the SwitchItem values; the adapter itself never
 * changes them.
 */
package app.switchlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchListAdapter extends ArrayAdapter<SwitchListAdapter.SwitchItem> {

    /**
     * Called on every user toggle with the row's view, the item's name (not its description) and
     * the switch's new checked state.
     */
    protected abstract void onItemToggled(View view, String id, boolean newValue);

    private List<SwitchItem> items;

    public SwitchListAdapter(Context context, List<SwitchItem> items) {
        super(context, R.layout.cell_switchview, items);
        new ArrayList<>();
        this.items = items;
    }

    /**
     * Swaps the switch for the loading indicator and disables clicks on the row. showContent
     * reverses every step.
     */
    public void showLoading(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        v.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
        v.findViewById(R.id.switchView).setVisibility(View.GONE);
    }

    public void showContent(View v) {
        v.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
        v.findViewById(R.id.switchView).setVisibility(View.VISIBLE);
        v.setEnabled(true);
        v.setClickable(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row, so each row gets its own new listener.
        final View item = LayoutInflater.from(getContext()).inflate(R.layout.cell_switchview, null);

        Object o = getItem(position);
        // Any item that is not a SwitchItem gets an empty plain View instead of a row.
        if (o instanceof SwitchItem) {
            SwitchItem rowItem = (SwitchItem) o;

            TextView Description = (TextView) item.findViewById(R.id.text);
            Description.setText(rowItem.getDescription());

            SwitchCompat s = (SwitchCompat) item.findViewById(R.id.switchView);
            // The checked state is set before the listener is attached, so restoring the initial
            // state never calls onItemToggled.
            s.setChecked(rowItem.checked);
            s.setOnCheckedChangeListener(new SwitchListener(item, rowItem.getName()));
        } else {
            /**
             * Empty cell, shouldn't reach here
             */
            return new View(getContext());
        }
        return item;
    }

    public static class SwitchItem {

        private String name, description;
        /**
         * getView reads this directly. The adapter never writes a toggle back, so a re-rendered
         * row shows this stored value.
         */
        private boolean checked;

        public SwitchItem(String name, String description, boolean checked) {
            this.name = name;
            this.description = description;
            this.checked = checked;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * Ties one row view to its item's name, so that onItemToggled knows which entry changed.
     */
    protected class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        private View itemView;

        private String key;

        public SwitchListener(View itemView, String key) {
            this.itemView = itemView;
            this.key = key;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            onItemToggled(itemView, key, isChecked);

        }

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
