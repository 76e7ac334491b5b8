/*
 * Binds each filter row to a name and, for tracks, a coloured dot, and highlights the row matching
 * the value given when the adapter was built. Taps hand the row to the listener. selectedValue is
 * final, so showing a different selection needs a new adapter.
 */
package com.melvovio.app.modules.agenda;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DataRow;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;

import appsettings.AppPrefs;

/**
 * Drop-down list of the location or track filter values; the selected one is marked.
 * Locations are matched by locationid, tracks by name.
 */
public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.FilterHolder> {

    public interface OnItemClickListener {
        void onItemClick(DataRow row);
    }

    private final OnItemClickListener listener;
    private final ArrayList<DataRow> items;
    private final AgendaFragment2.FilterType filterType;
    private final String selectedValue;

    public FilterItemAdapter(OnItemClickListener listener, ArrayList<DataRow> items,
                             AgendaFragment2.FilterType filterType, String selectedValue) {
        this.listener = listener;
        this.items = items;
        this.filterType = filterType;
        this.selectedValue = selectedValue;
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_filter_item, parent, false);
        return new FilterHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        final DataRow row = items.get(position);
        boolean isLocation = filterType == AgendaFragment2.FilterType.Location;
        // Locations show locationname and match on locationid; tracks show name and also match on
        // that name.
        String name = row.getHtml(isLocation ? "locationname" : "name");
        String value = isLocation ? row.getHtml("locationid") : name;
        holder.name.setText(name);
        // The match ignores case, and a null selectedValue marks no row.
        boolean selected = selectedValue != null && selectedValue.equalsIgnoreCase(value);
        // The selected row uses the navigation colour; every other row uses the text colour.
        holder.name.setTextColor(selected ? AppPrefs.getInt("navigationColor") : AppPrefs.getInt("textcolor"));

        if (isLocation) {
            holder.color.setVisibility(View.GONE);
        } else {
            holder.color.setVisibility(View.VISIBLE);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            String color = row.getHtml("color");
            // A missing or empty colour falls back to black; any other value goes to
            // Color.parseColor, which takes forms such as #RRGGBB and throws on text it cannot
            // parse.
            dot.setColor(color != null && !color.isEmpty() ? Color.parseColor(color) : Color.BLACK);
            holder.color.setImageDrawable(dot);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is captured at bind time, so the listener gets the row that was shown.
                listener.onItemClick(row);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView color;

        FilterHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
            color = (ImageView) itemView.findViewById(R.id.iv_filter_item_color);
        }
    }
}
