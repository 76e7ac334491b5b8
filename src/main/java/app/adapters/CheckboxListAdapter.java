/*
 * Shows each CheckboxItem as one CheckBox and writes the user's tick back into the item before
 * reporting it to onItemCheckedChanged, a no-op hook that subclasses override.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.List;

/** A list of labelled check boxes; a change is reported through onItemCheckedChanged. */
public class CheckboxListAdapter extends ArrayAdapter<CheckboxListAdapter.CheckboxItem> {
    public static class CheckboxItem {
        public String id;
        public String name;
        public boolean checked;

        public CheckboxItem(String id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }
    }

    public CheckboxListAdapter(Context context, List<CheckboxItem> items) {
        // Resource id 0 is never inflated, because getView builds the CheckBox itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckboxItem item = getItem(position);
        CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(getContext());
        // The old listener is removed first: setChecked below would otherwise fire it and report
        // the new item's state as a change to the item this recycled row last showed.
        box.setOnCheckedChangeListener(null);
        box.setText(item.name);
        box.setChecked(item.checked);
        box.setOnCheckedChangeListener((v, checked) -> {
            // The item keeps the state so a recycled row redraws it correctly.
            item.checked = checked;
            onItemCheckedChanged(v, item.id, checked);
        });
        return box;
    }

    protected void onItemCheckedChanged(View view, String itemId, boolean checked) {
    }
}
