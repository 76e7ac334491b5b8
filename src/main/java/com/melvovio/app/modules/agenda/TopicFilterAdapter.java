/*
 * Shows a list of id/name rows as toggles and tracks the chosen ones in an insertion-ordered
 * id-to-name map, which starts with every item selected. The Topic filter type uses a Switch
 * layout (view type 0), and every other filter type uses a CheckBox layout (view type 1). A click
 * updates the map and refuses to clear the last remaining selection, showing a toast. After a
 * change it passes the adapter's own map to the SelectionListener with fromUser true and rebinds
 * all rows, so checked state and transparency follow the map.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TopicFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private View itemView;

	/**
	 * Listeners receive the adapter's live map, not a copy, so later clicks change the map they
	 * were given.
	 */
	interface SelectionListener {
		void onSelectionChanged(LinkedHashMap<String, String> selected, boolean fromUser);
	}

	/**
	 * Instance field initializers run before this body, so selected already exists even though it
	 * is declared below. Items are keyed by "id", so rows with ids a, b, a give two entries: a
	 * keeps its first position and takes the last name.
	 */
	public TopicFilterAdapter(ArrayList<DataRow> items, SelectionListener selectionListener, AgendaFragment2.FilterType filterType) {
		this.items = items;
		this.selectionListener = selectionListener;
		this.filterType = filterType;

		// Every item starts out selected
		for (DataRow item : items) {
			selected.put(item.getString("id"), item.getString("name"));
		}
	}

	/**
	 * Taken from the parent in onCreateViewHolder and used only for the toasts.
	 */
	private Context context;
	private AgendaFragment2.FilterType filterType;
	private ArrayList<DataRow> items = new ArrayList<>();
	private SelectionListener selectionListener;
	private LinkedHashMap<String , String> selected = new LinkedHashMap<>();

	@Override
	public int getItemViewType(int position) {
		int viewType;

		if (filterType == AgendaFragment2.FilterType.Topic) {
			viewType = 0;
		} else {
			viewType = 1;
		}

		return viewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case 0:
				itemView = inflater.inflate(R.layout.agenda_topic_item,  parent, false);
				viewHolder = new SwitchHolder(itemView);
				break;

			case 1:
				itemView = inflater.inflate(R.layout.agenda_timeline_topic_item,  parent, false);
				viewHolder = new CheckBoxHolder(itemView);
				break;
		}
		return viewHolder;
	}

	@Override
	public void onClick(View v) {
		// CompoundButton toggles itself before calling its click listener, so isChecked here is
		// the new state.
		switch (v.getId()) {
			case R.id.check_box_session_group:
				toggleSessionGroup(v);
				break;
			case R.id.switch_topic:
				Switch aSwitch = null;
				boolean isChecked = false;
				if (v instanceof Switch) {
					aSwitch = ((Switch) v);
					isChecked = aSwitch.isChecked();
				}

				// The tag is the row's DataRow, set during binding.
				DataRow tag = (DataRow) v.getTag();
				String id = tag.getString("id");
				if (isChecked) {
					if (selected.get(id) == null) {
						selected.put(id, tag.getString("name"));
					}
				} else {
					if (selected.get(id) != null) {
						// At least one item has to stay selected
						if (selected.size() <= 1) {
							// Example: if selected holds only {a} and a is switched off, the size
							// is 1, so the switch is turned back on, the toast is shown and the
							// listener is not called.
							aSwitch.setChecked(true);
							Toast.makeText(context, AppPrefs.getRawString("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
							return;
						} else {
							selected.remove(id);
						}
					}
				}

				// Reached after any change, and also when checking an id that is already present,
				// so the listener can fire with an unchanged map.
				selectionListener.onSelectionChanged(selected, true);
				notifyDataSetChanged();

				break;
		}
	}

	/**
	 * Same rules as the switch branch of onClick, but for check boxes. It is reached from the
	 * box's own click and from CheckBoxHolder's row click.
	 */
	private void toggleSessionGroup(View v) {

        boolean isChecked = false;
        if(v instanceof  CheckBox) {
            isChecked = ((CheckBox) v).isChecked();
        }

        final DataRow tag = (DataRow) v.getTag();
        final String id = tag.getString("id");
        if (isChecked) {
            if (selected.get(id) == null) {
                selected.put(id, tag.getString("name"));
            }
        } else {
            if (selected.get(id) != null) {
                // At least one item has to stay selected
                if (selected.size() <= 1) {
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked(true);
                    }
                    Toast.makeText(context, AppPrefs.getRawString("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    selected.remove(id);
                }
            }
        }

        selectionListener.onSelectionChanged(selected, true);
        notifyDataSetChanged();
    }

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case 0:
				SwitchHolder switchHolder = (SwitchHolder) holder;
				switchHolder.switchView.setTag(items.get(position));
				switchHolder.switchView.setOnClickListener(this);
				switchHolder.textView.setText(items.get(position).getString("name"));
				if (selected.get(items.get(position).getString("id")) != null) {
					switchHolder.switchView.setChecked(true);


					switchHolder.textView.setAlpha(1f);
				} else {
					switchHolder.switchView.setChecked(false);


					switchHolder.textView.setAlpha(0.5f);
				}
				break;
			case 1:
			    CheckBoxHolder checkBoxHolder = (CheckBoxHolder) holder;
				checkBoxHolder.checkBox.setText(items.get(position).getString("name"));
				checkBoxHolder.checkBox.setTag(items.get(position));
				checkBoxHolder.checkBox.setOnClickListener(this);
				if (selected.get(items.get(position).getString("id")) != null) {
					checkBoxHolder.checkBox.setChecked(true);


					checkBoxHolder.checkBox.setAlpha(1f);
				} else {
					checkBoxHolder.checkBox.setChecked(false);


					checkBoxHolder.checkBox.setAlpha(0.5f);
				}
				break;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class SwitchHolder extends RecyclerView.ViewHolder {

		private TextView textView;
		private Switch switchView;
		public SwitchHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text_view_topic_name);
			switchView = (Switch) itemView.findViewById(R.id.switch_topic);
			// Only the Switch layout colours its header_text view with the separatorTextColor
			// preference.
			ViewUtils.setTextColorById(R.id.header_text, AppPrefs.getInt("separatorTextColor"), itemView);
		}
	}

    class CheckBoxHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        public CheckBoxHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box_session_group);
            checkBox.setTextColor(AppPrefs.getInt("textcolor"));
            // A click on the row toggles the item of this row
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is refreshed from the holder's current adapter position. The box is
                    // toggled before toggleSessionGroup runs, because that method reads the
                    // already-changed checked state.
                    checkBox.setTag(items.get(getAdapterPosition()));
                    checkBox.toggle();
                    toggleSessionGroup(checkBox);
                }
            });
        }
    }

}
