/*
 * A list-row model, plus an ArrayAdapter that draws these rows together with String section
 * headers. Constructors fill the title, sub-line and image slots; populateFrom copies further
 * attendee columns; with-style setters return the row so list builders can chain them.
 * FilterableAdapter keeps an unfiltered copy of all items next to the adapter's visible list. Its
 * Filter rebuilds the visible list from that copy by normalized substring match and drops headers
 * left without rows. getView binds each slot to the matching view id in whichever cell layout is
 * set; the SectionIndexer methods treat the String headers as fast-scroll sections.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import appsettings.AppPrefs;

/**
 * The generic list row: an id (or "type:id" key), a title, up to three sub lines and an image url.
 * Lists mix these rows with String section headers. When built as an attendee,
 * (id, firstName, name, company, imageUrl), the same slots also answer the attendee getters.
 */
public class Attendee {

    /**
     * May already be a "table:id" key; getKey and getType then use its prefix instead of the type
     * field.
     */
    private String id;
    private String type;
    private String title;
    private String sub1;
    private String sub2;
    private String sub3;
    private String imageUrl;

    /**
     * Filled by the five-argument constructor (first name, name, company) or by populateFrom; the
     * six-argument constructor sets name to the title.
     */
    private String firstName;
    private String name;
    private String company;
    private String function;
    private String email;
    private String country;
    private String phoneNr;
    private String metaData;
    private String color;

    private String tags;
    private String section;
    private String searchText;
    private boolean header;
    private boolean checked;
    /**
     * Status views drawn under the title; bindLabels moves them into whichever cell currently
     * shows this row.
     */
    private final List<StatusLabel> labels = new ArrayList<>();

    public boolean premium;
    public boolean showCheckbox;
    /** Free text set by the list builder, e.g. "childcount:0". */
    public String extraInfo = "";

    public Attendee() {
    }

    /** (id, title, sub1, sub2, imageUrl); as an attendee: (id, firstName, name, company, imageUrl). */
    public Attendee(String id, String title, String sub1, String sub2, String imageUrl) {
        // The chained constructor sets name to the title; it is overwritten here, so ("5", "Ann",
        // "Lee", "Acme", url) answers getFirstName "Ann", getName "Lee" and getCompany "Acme".
        this(id, title, sub1, sub2, null, imageUrl);
        this.firstName = title;
        this.name = sub1;
        this.company = sub2;
    }

    /** A row with a third sub line (shown at the right in cell_tcobject_with_right_text). */
    public Attendee(String id, String title, String sub1, String sub2, String sub3, String imageUrl) {
        this.id = id;
        this.title = title;
        this.sub1 = sub1;
        this.sub2 = sub2;
        this.sub3 = sub3;
        this.imageUrl = imageUrl;
        // Rows built without attendee fields still answer getName with their title.
        this.name = title;
    }

    public Attendee(String id, String title, String sub1, String sub2, boolean showCheckbox) {
        this(id, title, sub1, sub2, null, null);
        this.showCheckbox = showCheckbox;
    }

    public Attendee(String id, String title, String sub1, String sub2, String imageUrl, boolean showCheckbox) {
        this(id, title, sub1, sub2, null, imageUrl);
        this.showCheckbox = showCheckbox;
    }

    /** A message row: key "table:id", sender, message title, date. */
    public Attendee(String key, boolean showCheckbox, String from, String title, String date, String imageUrl) {
        // The sender goes into sub1 and the date into sub2, so the filter also matches on sender
        // and date.
        this(key, title, from, date, null, imageUrl);
        this.showCheckbox = showCheckbox;
    }

    /** Reads the slots from the given columns of a row; a null column leaves the slot empty. */
    public Attendee(DataRow row, String idCol, String titleCol, String sub1Col, String sub2Col, String imageCol) {
        this(column(row, idCol), column(row, titleCol), column(row, sub1Col), column(row, sub2Col), null,
                column(row, imageCol));
    }

    private static String column(DataRow row, String col) {
        // A null column name skips the row read, so a row with no image column gets a null image
        // url and shows no icon.
        return col == null ? null : row.getString(col);
    }

    // ---- identity ----

    public String getId() {
        return id;
    }

    /** "type:id"; ids that already hold a type are returned as they are. */
    public String getKey() {
        // With type "attendee": id "5" gives "attendee:5", but id "push:3" stays "push:3"; without
        // a type the bare id is returned.
        if (type == null || id == null || id.contains(":"))
            return id;
        return type + ":" + id;
    }

    /** The type given by the list builder, else the part of the id before ':' (or the id itself). */
    public String getType() {
        if (type != null)
            return type;
        if (id == null)
            return "";
        // "push:3" gives "push"; an id with no colon is returned whole, for example "5".
        int i = id.indexOf(':');
        return i < 0 ? id : id.substring(0, i);
    }

    public Attendee withType(String type) {
        this.type = type;
        return this;
    }

    // ---- display slots ----

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return sub1;
    }

    public String getSubtitle2() {
        return sub2;
    }

    public String getSubtitle3() {
        return sub3;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    // ---- attendee fields ----

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getFunction() {
        return function;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNr() {
        return phoneNr;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** Copies the named columns of the row into the attendee fields of the same name. */
    public Attendee populateFrom(DataRow row, String... columns) {
        // Column names are matched in lower case, so "FirstName" fills firstName; unknown names
        // are read but ignored, and "imageurl" overwrites the display image slot.
        for (String col : columns) {
            String value = row.getString(col);
            switch (col.toLowerCase()) {
                case "firstname": firstName = value; break;
                case "name": name = value; break;
                case "company": company = value; break;
                case "function": function = value; break;
                case "email": email = value; break;
                case "country": country = value; break;
                case "phonenr": phoneNr = value; break;
                case "metadata": metaData = value; break;
                case "imageurl": imageUrl = value; break;
                case "color": color = value; break;
                default: break;
            }
        }
        return this;
    }

    // ---- search, tags, sections ----

    public void setSearchKey(String searchText) {
        this.searchText = searchText;
    }

    public Attendee withSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Attendee withTags(String tags) {
        this.tags = tags;
        return this;
    }

    public String getTags() {
        return tags;
    }

    public Attendee withSection(String section) {
        this.section = section;
        return this;
    }

    public String getSection() {
        return section;
    }

    /** The text a search is matched against: title, sub lines, tags and the search key. */
    String getSearchText() {
        // Null parts are skipped and every part ends with a space, so title "Ann" and sub1 "Lee"
        // give "Ann Lee ". Only the display slots, tags and search key are searched, not the
        // attendee fields.
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{title, sub1, sub2, sub3, tags, searchText}) {
            if (s != null)
                sb.append(s).append(' ');
        }
        return sb.toString();
    }

    // ---- state ----

    /** Turns this row into a header row (not clickable), e.g. the scanner row above its leads. */
    public void normalize() {
        // Header rows get the separator background and are reported disabled by isEnabled, so they
        // cannot be clicked.
        header = true;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void addLabel(StatusLabel label) {
        labels.add(label);
    }

    public List<StatusLabel> getLabels() {
        return labels;
    }

    @Override
    public String toString() {
        return title == null ? "" : title;
    }

    /**
     * A filterable adapter over String headers and Attendee rows (other objects are left to
     * subclasses). placeholderResId: 0 shows no image when a row has none, 1 shows initials, any
     * other value is the drawable shown instead. fastScroll makes the headers the fast-scroll
     * sections; showInitials shows the title's initials when a row has neither image nor placeholder.
     */
    public static class FilterableAdapter extends ArrayAdapter<Object> implements SectionIndexer {

        /**
         * Unfiltered items; the filter always starts from this copy, while the adapter's own list
         * holds what is shown. Access is synchronized because performFiltering runs on a worker
         * thread.
         */
        private final List<Object> allItems = new ArrayList<>();
        protected int layoutId = R.layout.cell_tcobject;
        protected int placeholderResId;
        protected boolean fastScroll;
        protected boolean showInitials = true;
        /**
         * Read once at construction; a later change of the "textcolor" setting applies only to new
         * adapters.
         */
        protected int textColor = AppPrefs.getInt("textcolor");
        private Filter filter;

        /**
         * Indexed by setLayoutType; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
         */
        private static final int[] LAYOUT_TYPES = {R.layout.cell_tcobject, R.layout.cell_tcobject_compact,
                R.layout.cell_tcobject_rectangle, R.layout.cell_tcobject_square, R.layout.cell_image_list};

        public FilterableAdapter(Context context, List<?> items) {
            // The adapter gets its own copy, so clearing it during filtering leaves allItems and
            // the caller's list intact.
            super(context, 0, new ArrayList<Object>(items));
            allItems.addAll(items);
        }

        public FilterableAdapter(Context context, List<?> items, int placeholderResId) {
            this(context, items);
            this.placeholderResId = placeholderResId;
        }

        public FilterableAdapter(Context context, List<?> items, int placeholderResId, boolean fastScroll) {
            this(context, items, placeholderResId);
            this.fastScroll = fastScroll;
        }

        public FilterableAdapter(Context context, List<?> items, int placeholderResId, boolean fastScroll, boolean showInitials) {
            this(context, items, placeholderResId, fastScroll);
            this.showInitials = showInitials;
        }

        public void setCellLayout(int layoutId) {
            this.layoutId = layoutId;
        }

        public void setLayoutId(int layoutId) {
            setCellLayout(layoutId);
        }

        /** 0 default, 1 compact, 2 rectangle, 3 square, 4 image list. */
        public void setLayoutType(int layoutType) {
            setCellLayout(LAYOUT_TYPES[layoutType]);
        }

        @Override
        public void remove(Object object) {
            // Removed from both lists, so the row does not reappear when the filter runs again.
            synchronized (allItems) {
                allItems.remove(object);
            }
            super.remove(object);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers are disabled, so the list must ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Object item = getItem(position);
            return !(item instanceof String) && !(item instanceof Attendee && ((Attendee) item).isHeader());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof String) {
                // Separator views are inflated each time and carry no layout tag, so they are
                // never reused for a row.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
                TextView tv = (TextView) v.findViewById(R.id.text);
                ViewUtils.applyFont(tv);
                tv.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
                tv.setTextColor(AppPrefs.getInt("separatorTextColor"));
                tv.setText((String) item);
                return v;
            }
            // Any other type gets an empty view here; subclasses that add such items must draw
            // them themselves.
            if (!(item instanceof Attendee))
                return new View(getContext());

            Attendee a = (Attendee) item;
            View v = convertView;
            // The tag holds the layout the view was inflated from; after setCellLayout changes the
            // layout, old views are inflated anew rather than reused.
            if (v == null || !Integer.valueOf(layoutId).equals(v.getTag()))
                v = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            v.setTag(layoutId);

            TextView text = (TextView) v.findViewById(R.id.text);
            TextView tv1 = (TextView) v.findViewById(R.id.sub1);
            TextView tv2 = (TextView) v.findViewById(R.id.sub2);
            TextView tv3 = (TextView) v.findViewById(R.id.sub3);

            int color = a.premium ? AppPrefs.getInt("premiumCellTextColor") : textColor;
            if (a.premium)
                v.setBackgroundColor(AppPrefs.getInt("premiumCellBgColor"));
            else if (a.isHeader())
                v.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
            else
                v.setBackgroundColor(Color.TRANSPARENT);

            String s1 = a.sub1, s2 = a.sub2, s3 = a.sub3;
            // Cell without a sub3 view: sub1 "Ann", sub2 "Sales", sub3 "10:00" become sub1
            // "Ann<br>Sales" and sub2 "10:00"; if either of the first two is blank, the other is
            // used alone.
            if (tv3 == null && s3 != null) {
                // no third line in this cell: the sub lines share the second, the third goes right
                s1 = StringUtil.isBlankOrNull(s1) ? s2 : (StringUtil.isBlankOrNull(s2) ? s1 : s1 + "<br>" + s2);
                s2 = s3;
                s3 = null;
            }
            bindText(text, a.title, color);
            bindText(tv1, s1, color);
            bindText(tv2, s2, color);
            bindText(tv3, s3, color);

            bindImage(v, a);

            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            if (checkBox != null) {
                checkBox.setVisibility(a.showCheckbox ? View.VISIBLE : View.GONE);
                checkBox.setChecked(a.isChecked());
            }

            View colorView = v.findViewById(R.id.color);
            if (colorView != null) {
                if (a.getColor() != null) {
                    colorView.setVisibility(View.VISIBLE);
                    // Color.parseColor accepts forms like "#RRGGBB" and throws
                    // IllegalArgumentException on any string it cannot parse.
                    colorView.setBackgroundColor(Color.parseColor(a.getColor()));
                } else {
                    // INVISIBLE keeps the strip's space in the layout, unlike GONE.
                    colorView.setVisibility(View.INVISIBLE);
                }
            }

            bindLabels(v, text, a);
            return v;
        }

        private void bindText(TextView tv, String value, int color) {
            if (tv == null)
                return;
            ViewUtils.applyFont(tv);
            tv.setTextColor(color);
            if (StringUtil.isBlankOrNull(value)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                // Only text containing "<" or "&" goes through Html.fromHtml, which removes tags
                // and decodes entities; other text is set as it is.
                tv.setText(value.contains("<") || value.contains("&") ? Html.fromHtml(value).toString().trim() : value);
            }
        }

        private void bindImage(View v, Attendee a) {
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            if (icon == null)
                return;
            if (initial != null)
                initial.setVisibility(View.GONE);
            String url = a.getImageUrl();
            // Null and blank differ: null always hides the icon, while a blank url falls through
            // to the placeholder or initials.
            if (url == null) {
                icon.setVisibility(View.GONE);
            } else if (!StringUtil.isBlankOrNull(url)) {
                icon.setVisibility(View.VISIBLE);
                // Values 0 and 1 are modes rather than drawables, so only a real resource id is
                // passed as the loading placeholder.
                image.ImageUtil.INSTANCE.loadImageWithPlaceholder(icon, url, placeholderResId > 1 ? placeholderResId : 0);
            } else if (placeholderResId > 1) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(placeholderResId);
            } else if ((showInitials || placeholderResId == 1) && initial != null && a.getTitle() != null) {
                icon.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                // Markup is removed from the title before the initials are taken, then they are
                // upper-cased.
                initial.setText(MiscUtils.getInitials(Html.fromHtml(a.getTitle()).toString()).toUpperCase());
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        private void bindLabels(View v, TextView text, Attendee a) {
            ViewGroup container = (ViewGroup) v.findViewById(R.id.labels);
            // A cell without a labels container gets a horizontal LinearLayout with that id, added
            // to the title's parent; findViewById finds it when the view is reused.
            if (container == null) {
                if (a.getLabels().isEmpty() || text == null || !(text.getParent() instanceof ViewGroup))
                    return;
                LinearLayout row = new LinearLayout(getContext());
                row.setId(R.id.labels);
                row.setOrientation(LinearLayout.HORIZONTAL);
                ((ViewGroup) text.getParent()).addView(row);
                container = row;
            }
            container.removeAllViews();
            for (StatusLabel label : a.getLabels()) {
                // A label may still sit in a cell this row was bound to earlier, and a view can
                // have only one parent, so it is detached first or addView would throw.
                if (label.getParent() instanceof ViewGroup)
                    ((ViewGroup) label.getParent()).removeView(label);
                container.addView(label);
            }
            container.setVisibility(a.getLabels().isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so repeated getFilter calls share the same filter.
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // The query is lower-cased, trimmed and normalized the same way as each
                        // row's text, so both sides compare alike.
                        String query = constraint == null ? "" : StringNormalizer.normalize(constraint.toString().toLowerCase().trim());
                        List<Object> result = new ArrayList<>();
                        List<Object> items;
                        synchronized (allItems) {
                            // Snapshot taken under the lock, so the loop does not run on a list
                            // that remove may change.
                            items = new ArrayList<>(allItems);
                        }
                        if (query.length() == 0) {
                            result.addAll(items);
                        } else {
                            List<Object> matches = new ArrayList<>();
                            for (Object o : items) {
                                if (o instanceof Attendee) {
                                    if (StringNormalizer.normalize(((Attendee) o).getSearchText().toLowerCase()).contains(query))
                                        matches.add(o);
                                } else {
                                    // Headers, and any object that is not an Attendee, are kept
                                    // here; the next loop prunes headers.
                                    matches.add(o);
                                }
                            }
                            // keep a header only when a row follows it
                            for (int i = 0; i < matches.size(); i++) {
                                Object o = matches.get(i);
                                // A header stays only when the next kept item is a row: with ["A",
                                // ann, "B", bob] and query "ann", "B" is followed by nothing and
                                // is dropped.
                                if (!(o instanceof String) || (i + 1 < matches.size() && matches.get(i + 1) instanceof Attendee))
                                    result.add(o);
                            }
                        }
                        results.values = result;
                        results.count = result.size();
                        return results;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Turning off automatic notification stops clear and addAll from each
                        // redrawing the list; the single notifyDataSetChanged below does it once.
                        setNotifyOnChange(false);
                        clear();
                        addAll((List<Object>) results.values);
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        // ---- sections (headers) for the fast scroller ----

        @Override
        public Object[] getSections() {
            List<Object> sections = new ArrayList<>();
            // Without fastScroll the section array is empty.
            if (fastScroll) {
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i) instanceof String)
                        sections.add(getItem(i));
                }
            }
            return sections.toArray();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            int section = -1;
            for (int i = 0; i < getCount(); i++) {
                // Counts headers in list order; with headers at positions 0 and 4, section 1 maps
                // to 4. An index with no header maps to 0.
                if (getItem(i) instanceof String && ++section == sectionIndex)
                    return i;
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = -1;
            // Counts the headers at or before the position, minus one; positions before the first
            // header map to section 0.
            for (int i = 0; i <= position && i < getCount(); i++) {
                if (getItem(i) instanceof String)
                    section++;
            }
            return Math.max(section, 0);
        }
    }
}
