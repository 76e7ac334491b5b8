/*
 * Shows a searchable list of Attendee rows mixed with String section separators, with optional
 * initials, images and checkboxes, and keeps a list of selected attendee ids. The constructor
 * copies the given objects into items, and getFilter searches that copy while publishResults
 * refills the adapter's own list, so the full set survives every search. getView picks a layout
 * per row, and CheckChangeListener updates selectedItems and the row background, then reports the
 * whole list to the SelectionListener. setSelectedItems swaps in a caller's list and redraws,
 * after which checkbox changes edit that same list in place.
 */
package com.melvovio.app.utils;

import image.ImageUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import appsettings.AppPrefs;

public class FilterableListAdapter extends ArrayAdapter<Object> {

    protected int layoutResId;
    /**
     * Read once per adapter from AppPrefs and applied to the title and both subtitles of every
     * attendee row.
     */
    protected int textColor = AppPrefs.getInt("textcolor");
    // 0 hides the icon; any other value shows the initials instead
    protected int iconMode = 0;
    /**
     * Holds attendee ids, not positions, so a selection survives filtering; setSelectedItems
     * replaces this reference with the caller's list, which checkbox changes then edit directly.
     */
    protected List<String> selectedItems = new ArrayList<>();
    /**
     * Full, unfiltered copy of the constructor's objects, and the source every search reads from,
     * because publishResults clears and refills the adapter's own list.
     */
    List<Object> items = new ArrayList<>();
    protected SelectionListener selectionListener;
    protected boolean compactMode;

    public void setSelectedItems(List<String> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    /**
     * Null hides the view with GONE so it takes no space; an empty string still shows the view,
     * just with no text.
     */
    protected void bindText(TextView textview, String text) {
        if (text == null) {
            textview.setVisibility(View.GONE);
        } else {
            textview.setVisibility(View.VISIBLE);
            textview.setText(text);
        }
    }

    @Override
    public Filter getFilter() {

        // performFiltering builds a new result list from items, then publishResults swaps it into
        // the adapter, so each search starts from the full set rather than the last result.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                List<Object> filtered = (List<Object>) results.values;
                // clear then addAll replaces the adapter's contents in one pass; items is a
                // separate list, so it is left untouched.
                clear();
                addAll(filtered);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence contraint) {

                // Lowercasing here and lowercasing the name and extraInfo below make the match
                // case-insensitive.
                contraint = contraint.toString().toLowerCase();

                FilterResults results = new FilterResults();
                List<Object> nfl = new ArrayList<>();
                List<Object> src = new ArrayList<>();
                // An empty query returns items itself, which restores the full list, separators
                // included.
                if (contraint != null && contraint.toString().length() > 0) {
                    // A query with any character above 127 turns normalization off, so it is
                    // compared against the lowercased raw name; an all-ASCII query is compared
                    // against the name after StringNormalizer.normalize.
                    boolean nonascii = false;
                    int l = contraint.length();
                    for (int si = 0; si < l; si++) {
                        char c = contraint.charAt(si);
                        if ((int) c > 127) {
                            nonascii = true;
                        }
                    }
                    l = items.size();
                    for (int i = 0; i < l; i++) {
                        // The exact class is compared, so an Attendee subclass takes the else
                        // branch and is kept without being searched.
                        if (items.get(i).getClass() == Attendee.class) {
                            Attendee a = (Attendee) items.get(i);
                            String name = a.getName().toLowerCase();
                            if (!nonascii)
                                name = StringNormalizer.normalize(name);

                            // A row matches when the query is a substring of the name or of
                            // extraInfo; a null extraInfo counts as no match on that part.
                            if (name.contains(contraint) || (a.getExtraInfo() != null && a.getExtraInfo().toLowerCase().contains(contraint))) {
                                src.add(a);
                            }
                        } else {
                            // Separators and other entries are kept for now, and the next pass
                            // decides which separators stay.
                            src.add(items.get(i));
                        }
                    }
                    l = src.size();
                    // keep a separator only when an item follows it
                    for (int i = 0; i < l; i++) {
                        Object o = src.get(i);
                        // Example: src ["A", x, "B", "C", y, "D"] with x and y attendees gives
                        // ["A", x, "C", y]. "B" is dropped because a String follows it, and "D"
                        // because nothing follows it.
                        if (o.getClass() == String.class) {
                            if (i + 1 < l) {
                                if (src.get(i + 1).getClass() == Attendee.class) {
                                    nfl.add(o);
                                }
                            }
                        } else {
                            nfl.add(o);
                        }
                    }
                    results.count = nfl.size();
                    results.values = nfl;
                } else {
                    results.count = items.size();
                    results.values = items;
                }
                return results;

            }
        };

        return filter;
    }

    /**
     * Uses iconMode 0, so image rows show neither icon nor initials.
     */
    public FilterableListAdapter(Context context, List<Object> objects, SelectionListener selectionListener, boolean compactMode) {
        this(context, objects, 0, selectionListener, compactMode);
    }

    public FilterableListAdapter(Context context, List<Object> objects, int iconMode, SelectionListener selectionListener, boolean compactMode) {
        super(context, 0, objects);
        this.iconMode = iconMode;
        this.selectionListener = selectionListener;
        this.compactMode = compactMode;
        // The copy keeps the full set even after filtering clears the list passed to super.
        items.addAll(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object obj = getItem(position);

        // An extraInfo containing "childcount:0" selects the checkbox layout, and any other value
        // selects the plain one.
        if (obj instanceof Attendee) {
            Attendee a = (Attendee) obj;
            if (a.extraInfo.contains("childcount:0")) {
                layoutResId = R.layout.cell_tcobject_checkbox;
            } else {
                layoutResId = R.layout.cell_tcobject;
            }
            // The tag records which layout a view holds, so a recycled view is reused only for the
            // same layout; separators carry the tag "sep" and never match, so they are inflated
            // anew. Fonts are applied only on inflation.
            String viewTag = "tlo" + layoutResId;
            if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(viewTag)) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
                ViewUtils.applyFont((TextView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text));
                ViewUtils.applyFont((TextView) convertView.findViewById(R.id.initial));
                ViewUtils.applyFont((TextView) convertView.findViewById(R.id.sub1));
                ViewUtils.applyFont((TextView) convertView.findViewById(R.id.sub2));
                convertView.setTag(viewTag);
            }

            // A fresh holder is filled on every call, because the view's tag stores the layout key
            // rather than a holder.
            final ItemViewHolder holder = new ItemViewHolder();
            holder.text = (TextView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
            holder.initial = (TextView) convertView.findViewById(R.id.initial);
            holder.subtitle1 = (TextView) convertView.findViewById(R.id.sub1);
            holder.subtitle2 = (TextView) convertView.findViewById(R.id.sub2);
            holder.icon = (ImageView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
            holder.checkBox = (CheckBox) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.checkbox);

            if (compactMode) {
                holder.initial.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.subtitle1.setVisibility(View.GONE);
                holder.subtitle2.setVisibility(View.GONE);
            }

            holder.text.setTextColor(textColor);
            holder.subtitle1.setTextColor(textColor);
            holder.subtitle2.setTextColor(textColor);
            // Resets any highlight a recycled row carried from its earlier item before selection
            // state is applied below.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            bindText(holder.text, a.getName());
            bindText(holder.subtitle1, compactMode ? null : a.getSubtitle());
            bindText(holder.subtitle2, compactMode ? null : a.getSubtitle2());
            // The icon starts hidden and stays hidden whatever iconMode is, because both branches
            // below hide it again.
            holder.icon.setVisibility(View.GONE);

            if (a.getImageUrl() != null) {
                holder.icon.setVisibility(View.VISIBLE);
                if (holder.initial != null)
                    holder.initial.setVisibility(View.GONE);

                // When iconMode is nonzero, initials show only for attendees whose image URL is
                // non-null; otherwise the initials view keeps its last visibility.
                if (iconMode == 0) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.initial.setVisibility(View.VISIBLE);
                    // Example: "alpha beta gamma" splits into three words, giving "a" plus "b",
                    // which uppercases to "AB"; a single word gives one letter.
                    String[] name = a.getName().trim().split("\\s+");
                    String init = name[0].charAt(0) + "";
                    if (name.length > 1)
                        init += name[1].substring(0, 1);
                    init = init.toUpperCase();

                    holder.initial.setText(init);

                }
                // An empty URL skips loading, and a non-empty one is drawn into the icon at the
                // size set in its layout params.
                if (!a.getImageUrl().equals("")) {
                    int height = holder.icon.getLayoutParams().height;
                    int width = holder.icon.getLayoutParams().width;
                    ImageUtil.showImageResized(holder.icon, a.getImageUrl(),
                            height, width);
                }
            }
            // Only the checkbox layout has a checkbox, so plain rows skip selection handling and
            // stay transparent.
            if (holder.checkBox != null) {
                // The new listener is attached before setChecked, so any callback fired by
                // setChecked uses this row's id and view. Because it checks contains, it leaves
                // selectedItems unchanged when the state already matches.
                holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(a.getId(), convertView));
                if (selectedItems.contains(a.getId())) {
                    convertView.setBackgroundColor(Color.parseColor("#ff00ddff"));
                    holder.checkBox.setChecked(true);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    holder.checkBox.setChecked(false);
                }
            }
            return convertView;
        } else if (obj.getClass() == String.class) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
            TextView tv = (TextView) v.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
            v.setTag("sep");
            ViewUtils.applyFont(tv);

            tv.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
            tv.setTextColor(AppPrefs.getInt("separatorTextColor"));
            tv.setText((String) obj);
            return v;

        }

        // Any entry that is neither an Attendee nor a String is drawn as an empty view.
        return new View(getContext());
    }

    /**
     * Receives the adapter's own selectedItems list, not a copy, after every checkbox change.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedIds);
    }

    private static class ItemViewHolder {
        TextView text;
        TextView subtitle1;
        ImageView icon;
        TextView subtitle2;
        TextView initial;
        CheckBox checkBox;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();


    }

    /**
     * Each instance is bound to one attendee id and the row view it highlights.
     */
    protected class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        String itemId;
        View itemView;

        public CheckChangeListener(String itemId, View itemView) {
            this.itemId = itemId;
            this.itemView = itemView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The contains checks prevent duplicate ids and ignore callbacks that match the
            // current state, but the listener below is still notified on every callback.
            if (isChecked && !selectedItems.contains(itemId)) {
                selectedItems.add(itemId);
                itemView.setBackgroundColor(Color.parseColor("#ff00ddff"));
            } else if (!isChecked && selectedItems.contains(itemId)) {
                selectedItems.remove(itemId);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedItems);
            }
        }
    }
}
