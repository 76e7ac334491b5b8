/*
 * Shows an event's attendees as a sectioned, searchable list read from the local database. A
 * worker thread builds a SQL query from the event id, the optional session id, the group ids
 * stored in the "multiplechoice" preferences and the current sort flags. It turns the rows into a
 * flat list of String section headers and Attendee cells and passes a new AttendeeAdapter to the
 * main-thread handler, which attaches it and updates the empty state and progress dialog. The
 * adapter keeps a full and a visible copy of that list and narrows the visible one with an
 * in-memory text filter. When offline attendees are enabled for the event, local non-meeting
 * attendees are deleted and refilled from a server search on each submitted query, and the handler
 * then reloads the list in the order held by sortMode and the two sort flags.
 */
package app.attendee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import appsettings.AppPrefs;
import appsettings.AppearanceUpdater;
import app.database.AppDatabase;
import inbox.LoginManager;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringNormalizer;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeListFragment extends GridListFragment {
    /**
     * Root view of the fragment. onCreateView either inflates it or detaches the existing one from
     * its old parent and returns it again, so list state survives view recreation.
     */
    View rootView14;
    boolean viewReused3;
    /**
     * Both ids come from the fragment arguments in onActivityCreated; a non-null sessionId
     * switches every loader to the session-attendee join and hides search and categories in the
     * menu.
     */
    String eventId;
    String sessionId;
    /**
     * Last query sent to the server search; onResume skips its reload while this holds real text,
     * and onCreateView resets it to empty.
     */
    String submittedQuery;
    /**
     * Built on a worker thread by the loaders and only attached to the list inside the handler, so
     * the main thread never sees a half-filled adapter.
     */
    AttendeeAdapter adapter;
    /**
     * Only ever cleared by loadAttendeesByName when a row has a positive order_value.
     */
    boolean allOrderValuesZero;

    /**
     * Non-cancelable loading dialog recreated in each onCreateView; shown by the loaders and the
     * search, dismissed by the handler, and nulled by onDestroyView once it has been dismissed
     * there.
     */
    ProgressDialog progressDialog8;

    /**
     * Text of the last in-memory filter, written from AttendeeFilter; while non-empty, onResume
     * leaves the list alone so the filtered view is not replaced.
     */
    String filterText;

    /**
     * Menu items kept so the sort handlers can retitle them; each title names the order the next
     * tap switches to.
     */
    MenuItem companySortItem;
    MenuItem firstNameSortItem;
    SearchMenuHelper searchHelper;

    /**
     * Chooses the loader in loadAttendeesInSortMode: 1 means loadAttendeesByCompany, any other
     * value means loadAttendeesByName.
     */
    private int sortMode = 2;
    /**
     * true orders by last name then first name and bolds the last name; tapping the first-name
     * item flips it to order by first name instead.
     */
    boolean sortByFirstname = true;
    /**
     * true orders the company loader by last name then company; false orders by company, putting
     * null companies after empty ones after the rest.
     */
    boolean sortByCompany = true;
    /**
     * Suppresses the "no results" alert for the first list shown after onResume; the handler
     * clears it after its first list.
     */
    private boolean firstLoad = true;

    /**
     * Quotes a value as an SQLite string literal with DatabaseUtils.sqlEscapeString, which wraps
     * it in single quotes and doubles inner quotes, e.g. O'Brien becomes 'O''Brien'.
     * String.valueOf turns null into the text null first, giving 'null'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Quotes each comma-separated part for use inside an SQL IN (...) list, e.g. "12,34" becomes
     * "'12','34'". The -1 limit keeps trailing empty parts, so "12," yields "'12',''".
     */
    private static String sqlLiteralList(String csv) {
        StringBuilder sb = new StringBuilder();
        for (String part : csv.split(",", -1)) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(sqlLiteral(part));
        }
        return sb.toString();
    }

    /**
     * List adapter over a mixed item list: Attendee items render as person cells, String items as
     * separator headers, and items whose class is exactly Object as a "show on floorplan" cell.
     * getCount, getItem and getView all read visibleItems rather than the list passed to the
     * superclass, so callers must go through add, remove and the filter to change what is shown.
     */
    public class AttendeeAdapter extends ArrayAdapter {
        /**
         * What the list currently shows; the filter replaces it, and an empty query puts allItems
         * itself back in place.
         */
        private List<Object> visibleItems;
        /**
         * Unfiltered source list that every filter pass searches from.
         */
        private List<Object> allItems;
        private int placeholderResId;
        /**
         * Positions below this count are all mapped to the "*" section; the shorter constructors
         * pass 0.
         */
        private int leadingItemCount;
        private Filter filter;
        /**
         * Maps a section label to the first position holding that label, rebuilt from visibleItems
         * on every notify call.
         */
        private HashMap<String, Integer> sectionIndex;
        private String[] sections = new String[0];
        public boolean sectionsEnabled = false;
        private int cellLayoutId = R.layout.cell_tcobject_person;
        private LayoutInflater inflater;

        private int placeholderOverlayColor;
        private int separatorBgColor;
        private int separatorTextColor;

        private int textColor;
        private int premiumTextColor;
        private int premiumBgColor;


        /**
         * Defaults to sections enabled and no leading items.
         */
        public AttendeeAdapter(Context context, List objects, int placeholderResId) {
            this(context, objects, placeholderResId, true);
        }

        public AttendeeAdapter(Context context, List objects, int placeholderResId, boolean sectionsEnabled) {
            this(context, objects, placeholderResId, sectionsEnabled, 0);
        }

        /**
         * Copies the given list into both internal lists so later filtering never changes the
         * caller's list, reads all colors once from AppPrefs, and builds the section index from
         * the initial items.
         */
        public AttendeeAdapter(Context context, List objects, int placeholderResId, boolean sectionsEnabled, int leadingItemCount) {
            super(context, 0, objects);

            this.sectionsEnabled = sectionsEnabled;
            allItems = new ArrayList<>();
            visibleItems = new ArrayList<>();

            allItems.addAll(objects);
            visibleItems.addAll(objects);

            inflater = LayoutInflater.from(context);
            this.placeholderResId = placeholderResId;
            this.leadingItemCount = leadingItemCount;

            textColor = AppPrefs.getInt("textcolor");
            premiumTextColor = AppPrefs.getInt("premiumCellTextColor");
            premiumBgColor = AppPrefs.getInt("premiumCellBgColor");
            placeholderOverlayColor = AppPrefs.getInt("placeholderOverlayColor");
            separatorBgColor = AppPrefs.getInt("seperatorBackgroundColor");
            separatorTextColor = AppPrefs.getInt("separatorTextColor");

            buildSectionIndex();
        }

        /**
         * Walks visibleItems from the end toward the start so each put overwrites earlier entries
         * and a label ends up mapped to its lowest position. Example: ["A", Anna, "B", Bob] gives
         * A→0 and B→2, since Attendee items produce the blank label and are skipped. Header text
         * is reduced to its first character in upper case, and an empty header makes substring
         * throw, which the catch turns into the blank label. The labels are then sorted into the
         * sections array.
         */
        private void buildSectionIndex() {
            sectionIndex = new HashMap<>();

            if (sectionsEnabled) {

                for (int index = visibleItems.size() - 1; index >= 0; index--) {
                    String section;

                    // Leading items are grouped under "*", and continue skips the letter logic for
                    // them.
                    if (index < leadingItemCount) {
                        sectionIndex.put("*", index);
                        continue;
                    }

                    try {
                        Object item = visibleItems.get(index);
                        if (item.getClass() == String.class)
                            section = (((String) item).substring(0, 1).toUpperCase());
                        else
                            section = (" ");


                    } catch (Exception e) {
                        section = " ";
                    }

                    if (!section.equals(" ")) {
                        sectionIndex.put(section, index);
                    }
                }

                Set<String> sectionLetters = sectionIndex.keySet();
                ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
                Collections.sort(sectionList);
                this.sections = new String[sectionList.size()];
                sectionList.toArray(sections);
            } else {
                // With sections off, the array gets one blank entry per visible item; getCount
                // already works here because visibleItems is filled before the constructor calls
                // this.
                this.sections = new String[getCount()];
                Arrays.fill(sections, " ");
            }
        }

        /**
         * Adds to both lists without notifying; the caller must call notifyDataSetChanged so the
         * list and section index pick the item up.
         */
        @Override
        public void add(Object object) {
            allItems.add(object);
            visibleItems.add(object);
        }

        /**
         * Returning false makes ListView ask isEnabled per row, which keeps separator headers
         * unclickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        /**
         * Created lazily and reused, so every filter request goes through one AttendeeFilter
         * instance.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new AttendeeFilter();
            }
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        /**
         * Inflates a fresh row for every call and ignores convertView, choosing the layout by the
         * item's exact class. Any exception while filling a person row, including an unparsable
         * color string, is logged and replaced by an empty View, so a bad record leaves a blank
         * row rather than stopping the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = visibleItems.get(position);

            if (item.getClass() == Attendee.class) {
                final Attendee attendee = (Attendee) item;
                // Inflating with a null parent means the row's layout params come from the
                // layout's root alone; the height set below on the color strip depends on the row
                // being measured later.
                convertView = inflater.inflate(cellLayoutId, null);

                ViewUtils.applyFont(((TextView) convertView.findViewById(R.id.text)));
                ViewUtils.applyFont(((TextView) convertView.findViewById(R.id.initial)));
                ViewUtils.applyFont(((TextView) convertView.findViewById(R.id.sub1)));
                ViewUtils.applyFont(((TextView) convertView.findViewById(R.id.sub2)));

                ViewUtils.setTextColorById(R.id.text, textColor, convertView);
                ViewUtils.setTextColorById(R.id.sub1, textColor, convertView);
                ViewUtils.setTextColorById(R.id.sub2, textColor, convertView);

                TextView tv = (TextView) convertView.findViewById(R.id.text);
                TextView tv2 = (TextView) convertView.findViewById(R.id.initial);
                TextView tv3 = (TextView) convertView.findViewById(R.id.sub1);
                TextView tv4 = (TextView) convertView.findViewById(R.id.sub2);
                TextView tv5 = (TextView) convertView.findViewById(R.id.sub3);
                ImageView img = (ImageView) convertView.findViewById(R.id.icon);


                // Premium attendees get the premium text color and a selector background in that
                // color; others get the normal text color and a transparent background, which
                // matters because each call builds a new row.
                try {
                    if (attendee.premium) {
                        tv.setTextColor(premiumTextColor);
                        tv3.setTextColor(premiumTextColor);
                        tv4.setTextColor(premiumTextColor);
                        convertView.setBackgroundDrawable(ViewUtils.getSelectorDrawable(premiumBgColor));
                    } else {
                        tv.setTextColor(textColor);
                        tv3.setTextColor(textColor);
                        tv4.setTextColor(textColor);
                        convertView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (attendee.getFirstName() == null) {
                        tv.setVisibility(View.GONE);

                    } else {
                        // Html.fromHtml decodes entities and drops markup in stored names; the
                        // trailing space separates the first name from the last name shown next to
                        // it.
                        tv.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getFirstName()).toString()) + " ");
                        // The bold field shows the sort key: with sortByFirstname true the list is
                        // ordered by last name, so the first name stays normal and the last name
                        // below is bold.
                        if (sortByFirstname) {
                            tv.setTypeface(null, Typeface.NORMAL);
                        } else {
                            tv.setTypeface(null, Typeface.BOLD);
                        }
                    }

                    if (attendee.getName() == null || attendee.getName().equals("")) {
                        tv3.setVisibility(View.GONE);
                    } else {
                        tv3.setVisibility(View.VISIBLE);
                        tv3.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getName()).toString()));

                        if (sortByFirstname) {
                            tv3.setTypeface(null, Typeface.BOLD);
                        } else {
                            tv3.setTypeface(null, Typeface.NORMAL);
                        }
                        // With sortByCompany false the list is in company order, so the company
                        // becomes bold and the last name is forced back to normal; this styling is
                        // only set when a last name exists.
                        if (sortByCompany) {
                            tv4.setTypeface(null, Typeface.NORMAL);
                        } else {
                            tv4.setTypeface(null, Typeface.BOLD);
                            tv3.setTypeface(null, Typeface.NORMAL);
                        }

                    }
                    // Null and empty companies both hide the company line.
                    if (attendee.getCompany() == null) {
                        tv4.setVisibility(View.GONE);
                    } else if (attendee.getCompany().equals("")) {
                        tv4.setVisibility(View.GONE);
                    } else {
                        tv4.setVisibility(View.VISIBLE);
                        tv4.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getCompany()).toString()));
                    }


                    // The sub3 view may be absent from the cell layout, so it is checked for null
                    // before use.
                    if (tv5 != null) {
                        if (attendee.getFunction() != null) {
                            tv5.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getFunction()).toString()));
                            tv5.setVisibility(View.VISIBLE);
                        } else {
                            tv5.setVisibility(View.GONE);
                        }
                    }

                    // A null image URL shows the initials of first and last name in place of the
                    // picture.
                    if (attendee.getImageUrl() == null) {
                        img.setVisibility(View.GONE);
                        tv2.setText(MiscUtils.getInitials(attendee.getFirstName() + " " + attendee.getName()).toUpperCase());
                        tv2.setVisibility(View.VISIBLE);
                    } else {
                        img.setVisibility(View.VISIBLE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                        // A blank but non-null URL hides the picture when no placeholder resource
                        // is set; otherwise it shows initials when the layout has an initials
                        // view, and a placeholder icon tinted with placeholderOverlayColor when it
                        // does not.
                        if (StringUtil.isBlankOrNull(attendee.getImageUrl())) {
                            if (placeholderResId == 0) {
                                img.setVisibility(View.GONE);
                            } else {
                                img.setVisibility(View.GONE);
                                if (tv2 != null) {
                                    tv2.setVisibility(View.VISIBLE);
                                    tv2.setText(MiscUtils.getInitials(attendee.getFirstName() + " " + attendee.getName()).toUpperCase());
                                } else {
                                    img.setVisibility(View.VISIBLE);
                                    img.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getContext(), placeholderResId, placeholderOverlayColor));
                                    if (img instanceof RoundedImageView)
                                        ((RoundedImageView) img).setIconType(2);
                                }
                            }
                        } else {
                            // The image loader is given the view's layout-param height and width
                            // as target size.
                            int height = img.getLayoutParams().height;
                            int width = img.getLayoutParams().width;
                            ImageUtil.showImageWithCallback(img, attendee.getImageUrl(), height, width, new ImageUtil.ImageCallback() {
                                @Override
                                public void onError() {
                                    // On load failure, a configured placeholder URL wins; without
                                    // one, the placeholder resource is used only when its id is
                                    // above 1, otherwise the picture is hidden.
                                    String imageUrl = AppPrefs.getString("placeholder");
                                    if (StringUtil.isBlankOrNull(imageUrl)) {
                                        if (placeholderResId > 1) {
                                            img.setImageResource(placeholderResId);
                                        } else {
                                            img.setVisibility(View.GONE);
                                        }
                                    } else {
                                        ImageUtil.showImage(img, imageUrl);
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                    }
                    // The color strip gets a selector of the attendee's color and is stretched to
                    // the row height. A newly inflated row usually has a measured height of 0, so
                    // the resize is posted to run after the row has been laid out.
                    if (attendee.getColor() != null && convertView.findViewById(R.id.color) != null) {
                        final View colorView = convertView.findViewById(R.id.color);
                        colorView.setBackground(ViewUtils.getSelectorDrawable(Color.parseColor(attendee.getColor())));
                        if (convertView.getMeasuredHeight() != 0){
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
                            layoutParams.height = convertView.getMeasuredHeight();
                            colorView.setLayoutParams(layoutParams);
                        } else {
                                final View rowView = convertView;
                                convertView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
                                        layoutParams.height = rowView.getMeasuredHeight();
                                        colorView.setLayoutParams(layoutParams);
                                    }
                                });
                        }
                    }
                    return convertView;
                } catch (Exception e) {
                    e.printStackTrace();
                    return new View(getContext());
                }

            }
            else if (item.getClass() == String.class) {
                // Separator rows are tagged "sep" so other code can tell them from person rows by
                // tag.
                convertView = inflater.inflate(R.layout.separator, null);
                final TextView tv = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag("sep");

                ViewUtils.applyFont(tv);
                tv.setBackgroundColor(separatorBgColor);
                tv.setTextColor(separatorTextColor);

                tv.setText((String) item);

                return convertView;
            }
            else if (item.getClass() == Object.class) {
                // A plain Object item stands for the floorplan link cell, tagged "floorplan".
                convertView = inflater.inflate(R.layout.cell_showonfloorplan, null);
                convertView.setTag("floorplan");

                TextView tv = (TextView) convertView.findViewById(R.id.showon);
                ViewUtils.applyFont(tv);

                // Floorplan data source module
                DataRow floorplanNode = AppDatabase.getRowWhere("launchers", "moduletypeid", "72");
                // Uses the title of the launcher row with moduletypeid 72, falling back to the row
                // with moduletypeid 5 when that row has no title column; the label is the
                // configured prefix joined with that title.
                if (!floorplanNode.hasColumn("title")) {
                    floorplanNode = AppDatabase.getRowWhere("launchers", "moduletypeid", "5");
                }
                tv.setText(StringUtil.joinWithSpace(AppPrefs.getRawString("exhibitor_action_show_on"), floorplanNode.getString("title")));

                return convertView;
            }
            return new View(getContext());
        }

        /**
         * Person rows and the floorplan cell accept clicks; String separators do not.
         */
        @Override
        public boolean isEnabled(int position) {
            return visibleItems.get(position) instanceof Attendee ||
                    visibleItems.get(position).getClass() == Object.class;
        }

        /**
         * The section index is rebuilt before the superclass notifies, so fast-scroll sections
         * match the new visibleItems at the moment the list redraws.
         */
        @Override
        public void notifyDataSetChanged() {
            buildSectionIndex();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            buildSectionIndex();
            super.notifyDataSetInvalidated();
        }

        /**
         * Removes the first equal element from both lists and, like add, leaves notifying to the
         * caller.
         */
        @Override
        public void remove(Object object) {
            allItems.remove(object);
            visibleItems.remove(object);
        }

        /**
         * Case-insensitive substring search over attendee names, company and email that keeps
         * non-attendee items, then drops headers left without attendees below them.
         */
        private class AttendeeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence filteredData) {
                // Stores the raw filter text on the fragment, which onResume reads to avoid
                // reloading over a filtered list.
                filterText = filteredData.toString();
                CharSequence constraint = filteredData.toString().toLowerCase();
                FilterResults result = new FilterResults();

                List<Object> filtered = new ArrayList<>();
                List<Object> finalList = new ArrayList<>();

                // An empty query skips matching and restores the full list.
                if (constraint != null && constraint.toString().length() > 0) {
                    // Only a pure-ASCII query causes the searched text to be run through
                    // StringNormalizer.normalize; a query holding any character above 127 is
                    // matched against the raw lower-cased text.
                    boolean nonAsciiChars = false;
                    for (int i = 0, length = constraint.length(); i < length; i++) {
                        char c = constraint.charAt(i);
                        if (c > 127) {
                            nonAsciiChars = true;
                        }
                    }

                    for (int index = 0, count = allItems.size(); index < count; index++) {
                        if (allItems.get(index).getClass() == Attendee.class) {
                            Attendee c = (Attendee) allItems.get(index);

                            // The searched text is first name, last name and company joined with
                            // spaces, with null parts as empty strings, so a query spanning two
                            // fields such as "ann smith" can match.
                            String textToSearch = (MiscUtils.nullToEmpty(c.getFirstName()) + " " + MiscUtils.nullToEmpty(c.getName()) + " " + MiscUtils.nullToEmpty(c.getCompany())).toLowerCase();
                            if (!nonAsciiChars) {
                                textToSearch = StringNormalizer.normalize(textToSearch);
                            }

                            // Email is checked separately and without normalizing.
                            if (textToSearch.contains(constraint) ||
                                    (c.getEmail() != null && c.getEmail().toLowerCase().contains(constraint)))
                                filtered.add(c);
                        } else {
                            // Headers and other non-attendee items are kept at this stage so the
                            // next pass can decide which headers survive.
                            filtered.add(allItems.get(index));
                        }
                    }

                    // build final result, clean for headers without cells
                    for (int i = 0, count = filtered.size(); i < count; i++) {
                        // A header survives only if the next kept item is an Attendee. Example:
                        // ["A", Anna, "B", "C", Carl] after Bob was filtered out becomes ["A",
                        // Anna, "C", Carl]; a trailing String such as the 100-result note has no
                        // next item and is dropped too.
                        if (filtered.get(i).getClass() == String.class && i + 1 < count && filtered.get(i + 1).getClass() == Attendee.class)
                            finalList.add(filtered.get(i));
                        else if (filtered.get(i).getClass() != String.class)
                            finalList.add(filtered.get(i));
                    }

                    result.count = finalList.size();
                    result.values = finalList;
                } else {
                    // The values point at allItems itself, so the visible list and the full list
                    // become the same list until the next non-empty filter.
                    result.count = allItems.size();
                    result.values = allItems;
                }

                return result;
            }

            /**
             * Runs on the main thread: swaps the visible list and notifies twice, each notify
             * rebuilding the section index first.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleItems = (List<Object>) results.values;
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Loads the list ordered and sectioned by last name or by company. The query runs on a new
     * thread; the result reaches the UI only through the adapter field and message 0 to the
     * handler.
     */
    public void loadAttendeesByCompany() {
        progressDialog8.show();
        new Thread(new Runnable() {
            public void run() {

                final Activity a = getActivity();
                final ListView lv = (ListView) rootView14.findViewById(android.R.id.list);
                lv.setFastScrollEnabled(true);

                // Selected group ids are stored as a comma-separated string with "group:"
                // prefixes. Example: ",group:12,group:34" loses the leading comma, then the
                // prefixes, and becomes "'12','34'" for the IN clause.
                SharedPreferences sp = a.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                String ids = sp.getString("selecteditems", "");

                if (ids.startsWith(",")) {
                    ids = ids.replaceFirst(",", "");
                }
                if (!ids.equals("")) {
                    ids = ids.replaceAll("group:", "");
                    ids = sqlLiteralList(ids);
                }

                String query;
                // Adding 1 before the descending sort puts rows with a higher order_value first;
                // names or companies then order rows of equal order_value.
                String sortOrder = "ORDER BY attendees.order_value+1 DESC, ";
                // sortByCompany true sorts by last name then company; false sorts by company with
                // null companies last (3), empty ones next (2) and named ones first (1), then by
                // last name.
                if (sortByCompany)
                    sortOrder += "attendees.name COLLATE NOCASE, attendees.company COLLATE NOCASE";
                else
                    sortOrder += "CASE WHEN attendees.company IS NULL then 3 WHEN attendees.company = '' THEN 2 ELSE 1 END, attendees.company COLLATE NOCASE  ASC," +
                            "attendees.name COLLATE NOCASE";

                // Builds a tag column from company, country and the attendee's tags joined by
                // spaces; IFNULL keeps the concatenation from becoming null when there are no
                // tags.
                String tagsReference = "attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag";
                // Query choice: a session restricts to that session's attendees with tags; no
                // selected groups gives all the event's attendees with tags; offline mode gives
                // all non-meeting attendees without tags and ignores selected groups; otherwise
                // attendees in the selected groups, without tags.
                if (sessionId != null) {
                    query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, " + tagsReference +
                            " FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == %1$s" +
                            " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
                            "WHERE attendees.eventid == %2$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(sessionId), sqlLiteral(eventId));
                } else if (ids.isEmpty()) {
                    query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, " + tagsReference +
                            " FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
                            "WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(eventId));
                } else if (LauncherModules.isOfflineAttendeesEnabled(eventId)) {
                    query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, " + tagsReference.replace("IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '')", "''") +
                            " FROM attendees " +
                            "WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(eventId));
                } else {
                    query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, " + tagsReference.replace("IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '')", "''") +
                            " FROM attendees INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (%2$s)" +
                            " WHERE attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    // ids is already a quoted list from sqlLiteralList, so it is inserted as it
                    // stands while the event id is quoted here.
                    query = String.format(query, sqlLiteral(eventId), ids);
                }

                // Outside offline mode the meeting-attendee condition is stripped, so meeting
                // attendees are listed too; in offline mode it stays and only non-meeting rows
                // appear.
                if (query.contains("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND") && !LauncherModules.isOfflineAttendeesEnabled(eventId))
                    query = query.replace("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND", "");
                List<DataRow> attendees = AppDatabase.rawQueryRows(query);

                String lastChar = "";


                List<Object> cells = new ArrayList<>();


                for (DataRow dr : attendees) {
                    String c;

                    // In name order the header is the first letter of the last name; in company
                    // order it is the whole upper-cased company, so each company gets its own
                    // header.
                    if (sortByCompany) {
                        if (dr.hasColumn("name"))
                            c = dr.getString("name").substring(0, 1).toUpperCase();
                        else if (dr.hasColumn("company"))
                            c = dr.getString("company").toUpperCase();
                        else
                            c = "";
                    } else {
                        if (dr.hasColumn("company"))
                            c = dr.getString("company").toUpperCase();
                        else
                            c = "";
                    }

                    // Headers are normalized before comparing, so a new header is added whenever
                    // the normalized text changes. Example: Adams, Allen, Baker gives "A", Adams,
                    // Allen, "B", Baker.
                    c = StringNormalizer.normalize(c);

                    // a new section header whenever the section text changes
                    if (!lastChar.equals(c)) {
                        cells.add(c);
                        lastChar = c;
                    }

                    Attendee a1 = new Attendee(dr.getString("id"), dr.getString("firstname"), dr.getString("name"), dr.getString("company"), dr.getString("imageurl"));
                    // The search key is first name, last name and company joined with no
                    // separator.
                    a1.setSearchKey(dr.getString("firstname") + dr.getString("name") + dr.getString("company"));
                    cells.add(a1);
                }

                // In offline mode, when the attendees table holds exactly 100 rows, a note string
                // is added as the last item and shows as a separator row; the count covers the
                // whole table, not just this query.
                if (LauncherModules.isOfflineAttendeesEnabled(eventId) && AppDatabase.countAll("attendees") == 100) {
                    cells.add(AppPrefs.getRawString("attendees_label_showing_first_100_results"));
                }

                // The adapter is built only while the fragment is attached to an activity;
                // otherwise no message is sent and the list keeps its old adapter.
                if (getActivity() != null) {
                    adapter = new AttendeeAdapter(getActivity(), cells, R.drawable.icon_attendee);
                    handler.sendEmptyMessage(0);
                }
            }

        }).start();
    }

    /**
     * Reloads in the order last chosen from the menu; the handler uses this after a server search.
     */
    private void loadAttendeesInSortMode() {
        if (1 == sortMode) {
            loadAttendeesByCompany();
        } else {
            loadAttendeesByName();
        }
    }

    /**
     * Loads the full attendee records ordered and sectioned by last name or by first name, copying
     * more columns into each Attendee than the company loader does. Like that loader it builds the
     * adapter on a worker thread and posts message 0.
     */
    public void loadAttendeesByName() {
        progressDialog8.show();
        new Thread(new Runnable() {
            public void run() {

                // Reads the fragment's context and activity through a weak reference, so a
                // fragment that is gone yields no preference read and no adapter.
                WeakReference<AttendeeListFragment> attendeeListFragment = new WeakReference<>(AttendeeListFragment.this);

                final ListView lv = (ListView) rootView14.findViewById(android.R.id.list);
                lv.setFastScrollEnabled(true);

                String ids = "";

                if (attendeeListFragment.get() != null) {
                    SharedPreferences sp = attendeeListFragment.get().getContext().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                    ids = sp.getString("selecteditems", "");
                }


                if (ids.startsWith(",")) {
                    ids = ids.replaceFirst(",", "");
                }
                if (!ids.equals("")) {
                    ids = ids.replaceAll("group:", "");
                    ids = sqlLiteralList(ids);
                }

                String query;
                // order_value still leads; sortByFirstname true then sorts by last name and first
                // name, false by first name and last name.
                String sortOrder = "ORDER BY attendees.order_value+1 DESC, ";
                if (sortByFirstname)
                    sortOrder += "attendees.name COLLATE NOCASE, attendees.firstname COLLATE NOCASE";
                else
                    sortOrder +=  "attendees.firstname COLLATE NOCASE, attendees.name COLLATE NOCASE";

                String tagsReference = "attendees.*, (attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '')) AS tag";
                // For the group query: the tag column leaves tags out, and metaData joins the
                // text-type meta values found for the attendee.
                String metaReference = "attendees.*, (attendees.company || ' ' || attendees.country || ' ' || '') AS tag, (SELECT GROUP_CONCAT(metavalues.value))" + " AS metaData";
                // Same branch order as the company loader. The no-groups branch adds tags and
                // metaData, the session branch has no metaData column, the offline branch has
                // neither tags nor metaData, and the group branch has metaData only.
                if (sessionId != null) {
                    query = "SELECT " + tagsReference +
                            " FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == %1$s" +
                            " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
                            "WHERE attendees.eventid == %2$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(sessionId), sqlLiteral(eventId));
                } else if (ids.isEmpty()) {
                    query = "SELECT " + tagsReference + ", (SELECT GROUP_CONCAT(metavalues.value)) AS metaData" +
                            " FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
                            " LEFT OUTER JOIN metavalues ON ((attendees.id == metavalues.parentId) AND (metavalues.parentType == 'attendees') AND (metavalues.type == 'text')) " +
                            "WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(eventId));
                } else if (LauncherModules.isOfflineAttendeesEnabled(eventId)) {
                    query = "SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag" +
                            " FROM attendees " +
                            "WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(eventId));
                } else {
                    query = "SELECT " + metaReference +
                            " FROM attendees INNER JOIN groupitems g ON g.itemid = attendees.id" +
                            " AND g.itemtable = 'attendees' AND g.groupid IN (%2$s)" +
                            " LEFT OUTER JOIN metavalues ON ((attendees.id == metavalues.parentId) AND (metavalues.parentType == 'attendees') AND (metavalues.type == 'text')) " +
                            " WHERE attendees.eventid == %1$s GROUP BY attendees.id " + sortOrder;
                    query = String.format(query, sqlLiteral(eventId), ids);
                }

                if (query.contains("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND") && !LauncherModules.isOfflineAttendeesEnabled(eventId))
                    query = query.replace("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND", "");
                List<DataRow> attendees = AppDatabase.rawQueryRows(query);

                String lastChar = "";

                List<Object> cells = new ArrayList<>();
                String c;
                for (DataRow dr : attendees) {

                    // The header letter matches the sort key: last-name initial when
                    // sortByFirstname is true, first-name initial otherwise, each falling back to
                    // the other field when its column is missing.
                    if (sortByFirstname) {
                        if (dr.hasColumn("name"))
                            c = dr.getString("name").substring(0, 1).toUpperCase();
                        else if (dr.hasColumn("firstname"))
                            c = dr.getString("firstname").substring(0, 1).toUpperCase();
                        else
                            c = "";
                    } else {
                        if (dr.hasColumn("firstname"))
                            c = dr.getString("firstname").substring(0, 1).toUpperCase();
                        else if (dr.hasColumn("name"))
                            c = dr.getString("name").substring(0, 1).toUpperCase();
                        else
                            c = "";
                    }

                    c = StringNormalizer.normalize(c);

                    // a new section header whenever the section text changes
                    if (!lastChar.equals(c)) {
                        cells.add(c);
                        lastChar = c;
                    }

                    Attendee a1 = new Attendee(dr.getString("id"), dr.getString("firstname"), dr.getString("name"), dr.getString("company"), dr.getString("imageurl"));
                    // Copies the listed columns, including the metaData column when the query
                    // supplied it, into the Attendee beyond the five constructor fields.
                    a1.populateFrom(dr, "firstname", "name", "company", "country", "function", "email", "phonenr", "metaData");
                    cells.add(a1);

                    // getStringOrDefault supplies "0" for a missing order_value, so such rows
                    // never clear the flag.
                    if (Integer.parseInt(dr.getStringOrDefault("order_value","0")) > 0)
                        allOrderValuesZero = false;
                }

                if (LauncherModules.isOfflineAttendeesEnabled(eventId) && AppDatabase.countAll("attendees") == 100)
                    cells.add(AppPrefs.getRawString("attendees_label_showing_first_100_results"));

                if (attendeeListFragment.get() != null)
                    if (attendeeListFragment.get().getActivity() != null) {
                        adapter = new AttendeeAdapter(attendeeListFragment.get().getActivity(), cells, R.drawable.icon_attendee);
                        handler.sendEmptyMessage(0);
                    }
            }

        }).start();
    }

    /**
     * Reads the event and session ids before any load, since every query needs them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        eventId = arguments.getString("eventid");
        sessionId = arguments.getString("sessionid");

        // In offline mode without a session the local non-meeting attendees are cleared, so the
        // list starts empty until a server search refills it.
        if (sessionId == null && LauncherModules.isOfflineAttendeesEnabled(eventId))
            AppDatabase.getDatabase().delete("attendees", "meetingAttendee =? OR meetingAttendee IS NULL", new String[]{"0"});

        Analytics.trackScreen(this, Analytics.buildScreenName("14", "list", null));

        // Loads in the current sortMode, which starts at 2 and so selects the name loader.
        loadAttendeesInSortMode();
    }

    /**
     * Unless the launching intent carries "doNotRemoveSelection", the stored group selection is
     * cleared with a synchronous commit, so a fresh open lists every group. A non-empty AppInfo
     * title is written into the arguments before super.onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
            // Set the selected categories to ""
            SharedPreferences sp = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
            sp.edit().putString("selecteditems", "").commit();
        }

        String appInfo = AppInfo.getTitle(getActivity());
        if (!appInfo.isEmpty()) {
            Bundle arguments = getArguments();
            arguments.putString("title", appInfo);
        }

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Menu item ids are handled in onOptionsItemSelected: 2 clears filters, 0 opens categories, 4
     * toggles company order and 1 toggles first-name order.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        String appInfo = AppInfo.getTitle(getActivity());
        if (!appInfo.isEmpty()) {
            // The clear-filters item is only added while AppInfo provides a title.
            menu.add(0, 2, 0, AppPrefs.getRawString("attendee_clear_filters")).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        if (sessionId == null) {
            // The column argument carries an event-id condition ahead of "name", so the lookup
            // finds this event's "attendeecategories" group; the categories item appears only when
            // that group has child groups.
            String attendeeCategoryGroupId = AppDatabase.getRowWhere("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "attendeecategories").getString("id");

            if (AppDatabase.countWhere("groups", "parentid", attendeeCategoryGroupId) > 0) {
                MenuItem item = menu.add(0, 0, 0, AppPrefs.getRawString("attendee_action_categories"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_categories, AppPrefs.getInt("navigationColor")));
            }
        }

        companySortItem = menu.add(0, 4, 0, AppPrefs.getRawString("attendees_sort_company"));


        firstNameSortItem = menu.add(0, 1, 0, AppPrefs.getRawString("attendees_sort_firstname"));
        firstNameSortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        firstNameSortItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_sort, AppPrefs.getInt("navigationColor")));

        // Search is only offered when the list is not limited to a session.
        if (sessionId == null) {
            searchHelper = new SearchMenuHelper(this);
            searchHelper.inflateMenu(menu, inflater);
        }

        // In offline mode the search view submits to the server search; the null check above
        // sessionId keeps searchHelper set here. With a title present an empty query is submitted
        // at once, which refills the local table from the server.
        if (LauncherModules.isOfflineAttendeesEnabled(eventId) && sessionId == null) {
            searchHelper.getSearchView().setOnQueryTextListener(searchListener);

            if (!appInfo.isEmpty())
                searchListener.onQueryTextSubmit("");
        }
    }

    /**
     * submittedQuery is reset so onResume treats the new view as having no server search yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        submittedQuery = "";
        // When the call returns true a new view is inflated; otherwise the existing view is
        // detached from its old parent, as a view can belong to only one parent, and reused.
        if (NetworkState.isNotPlainGroupChild(rootView14)) {
            rootView14 = inflater.inflate(R.layout.listview, container, false);
        } else {
            ((ViewGroup) rootView14.getParent()).removeView(rootView14);
            viewReused3 = true;
        }

        progressDialog8 = new ProgressDialog(getActivity());
        progressDialog8.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
        progressDialog8.setCancelable(false);
        return rootView14;
    }

    /**
     * The dialog is only dismissed and dropped while showing, so it does not outlive the view's
     * window; the handler checks for null before using it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog8 != null && progressDialog8.isShowing()) {
            progressDialog8.dismiss();
            progressDialog8 = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Opens the category picker with the event's attendee-category group as parent and
            // sets returningFromCategories so onResume reloads with the new selection.
            case 0:
                returningFromCategories = true;
                Intent intent = new Intent();
                intent.putExtra("eventid", eventId);
                intent.putExtra("type", "parentid");
                String attendeeCategoryId = AppDatabase.getRowWhere("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "attendeecategories").getString("id");
                intent.putExtra("typeid", attendeeCategoryId);
                intent.putExtra("callerClazz", NavigationUtils.fragmentNameA);
                NavigationUtils.startWithTarget(getActivity(), intent, NavigationUtils.fragmentNameK, AppPrefs.getRawString("attendee_action_categories"), NavigationUtils.NavigationTarget.Activity, false);
                break;
            // Toggles between last-name and first-name order. Example: starting true, a tap makes
            // it false, reloads in first-name order, retitles the item to offer last-name order,
            // and resets company order so the company item's title matches again.
            case 1:
                // sortMode used in the handler
                sortMode = 2;
                sortByFirstname = !sortByFirstname;
                loadAttendeesByName();

                if (sortByFirstname) {
                    firstNameSortItem.setTitle(AppPrefs.getRawString("attendees_sort_firstname"));
                } else {
                    sortByCompany = true;
                    firstNameSortItem.setTitle(AppPrefs.getRawString("attendees_sort_lastname"));
                    companySortItem.setTitle(AppPrefs.getRawString("attendees_sort_company"));
                }
                break;
            // Clears the group selection, puts the title of the launcher row with moduletypeid 14
            // into the arguments, and refreshes the fragment so the unfiltered list loads.
            case 2:

                String filterTitle = AppDatabase.getRowWhere("launchers", "moduletypeid", "14").getString("title");
                Bundle arguments = getArguments();
                arguments.putString("title", filterTitle);

                SharedPreferences sp = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                sp.edit().putString("selecteditems", "").commit();
                NavigationUtils.refreshFragment(getActivity(), this);
                break;
            // Mirrors item 1 for company order: a tap from true to false gives company order, and
            // first-name state is reset to its default.
            case 4:
                // sortMode zorgt ervoor dat een correct refresh gebeurd aan de hand van huidige sortering
                sortMode = 1;
                sortByCompany = !sortByCompany;
                loadAttendeesByCompany();

                if (sortByCompany) {
                    companySortItem.setTitle(AppPrefs.getRawString("attendees_sort_company"));
                } else {
                    sortByFirstname = true;
                    companySortItem.setTitle(AppPrefs.getRawString("attendees_sort_lastname"));
                    firstNameSortItem.setTitle(AppPrefs.getRawString("attendees_sort_firstname"));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Reloads only while there is no server query and no in-memory filter; the literal text "null"
     * counts as empty. Otherwise the existing list and title stay untouched.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

        if (submittedQuery == null || submittedQuery.isEmpty() || "null".equals(submittedQuery) ) {
            if (filterText == null || filterText.isEmpty() || "null".equals(filterText)) {
                String title = AppInfo.getTitle(getActivity());

                // Without an AppInfo title the launcher title for the current event is used; with
                // one, the options menu is rebuilt so the clear-filters item appears.
                if (title.isEmpty()) {
                    title = AppDatabase.getRowWhere("launchers", "moduletypeid = '14' AND eventid", EventManager.getInstance().getEventId()).getString("title");
                } else {
                    getActivity().invalidateOptionsMenu();
                }

                ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();
                ab.setTitle(title);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setBackgroundDrawable(new BitmapDrawable(getResources(), new AppearanceUpdater().createNavBarBitmap(getActivity())));

                // Offline mode always reloads by name so the freshly searched local rows show up;
                // otherwise a reload happens only when coming back from the category picker.
                firstLoad = true;
                if (LauncherModules.isOfflineAttendeesEnabled(eventId)) {
                    loadAttendeesByName();
                } else if (returningFromCategories) {
                    returningFromCategories = false;
                    loadAttendeesInSortMode();
                }
            }
        }
    }

    /**
     * Set when the category picker is opened and cleared by the reload in onResume.
     */
    private boolean returningFromCategories;
    /**
     * Created on the thread that builds the fragment, so messages from the worker threads run on
     * the main thread. Message 1 means a server search finished; any other value means a loader
     * has filled the adapter field.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            // A message arriving after the view is gone is ignored, since every step below touches
            // the view hierarchy.
            if (getView() == null)
                return;

            // 1: search finished, reload the list in the current sort mode
            if (message.what == 1) {
                // After a server search the dialog is closed and the list rebuilt from the updated
                // table; the loader shows the dialog again and then posts message 0.
                if (progressDialog8 != null && progressDialog8.isShowing())
                    progressDialog8.dismiss();

                loadAttendeesInSortMode();

                return;
            }

            // Text still in the search view is applied to the new adapter so the rebuilt list
            // stays narrowed to it; the filter publishes asynchronously after the adapter is
            // attached below.
            if (searchHelper != null) {
                SearchView sv = searchHelper.getSearchView();
                if (sv != null) {
                    CharSequence toFilter = sv.getQuery();
                    if (toFilter.length() > 0)
                        adapter.getFilter().filter(toFilter);
                }
            }
            setListAdapter(adapter);

            // With no items the empty container is shown without its image; offline mode prompts
            // the user to type a search in large text, otherwise a no-items label appears.
            if (adapter.getCount() == 0) {
                getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
                if (LauncherModules.isOfflineAttendeesEnabled(eventId)) {
                    ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendees_label_start_typing"));
                    ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
                } else {
                    ((TextView) getView().findViewById(R.id.empty)).setText(AppPrefs.getRawString("attendee_label_no_items"));
                }
            } else {
                getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
            }

            if (progressDialog8 != null) {
                progressDialog8.dismiss();
            }

            // After the first list, an offline load that leaves the attendees table empty shows a
            // "no results" alert, which covers a server search with no matches.
            if (LauncherModules.isOfflineAttendeesEnabled(eventId) && !firstLoad) {
                if (AppDatabase.countAll("attendees") == 0) {
                    DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString("attendees_label_no_results"));
                }
            }

            if (firstLoad) firstLoad = false;
        }
    };

    /**
     * Only Attendee rows open the detail screen with the attendee's id; separators are disabled
     * and the floorplan cell does nothing here.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item.getClass() == Attendee.class) {
            Attendee attendee = (Attendee) item;
            Intent intent = new Intent();
            intent.putExtra("id", attendee.getId());
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.attendeeFragmentName, AppPrefs.getRawString("attendee_title_detail"));
        }

    }

    /**
     * Server search used in offline mode. Submitting deletes the local non-meeting attendees on
     * the main thread, downloads the matches on a worker thread, writes them in one transaction
     * and then posts message 1 so the handler rebuilds the list.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Stored so onResume does not reload over the search result.
            submittedQuery = query;

            progressDialog8.show();
            AppDatabase.getDatabase().delete("attendees", "meetingAttendee =? OR meetingAttendee IS NULL", new String[]{"0"});
            new Thread(new Runnable() {
                public void run() {
                    // Sends event id, query, language and user id; selected groups are sent as a
                    // plain comma list with "group:" prefixes removed, not SQL-quoted.
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("eventid", eventId));
                    pairs.add(new BasicNameValuePair("search", query));
                    pairs.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(getContext(), eventId)));
                    pairs.add(new BasicNameValuePair("userid", LoginManager.getUserId(getContext())));

                    Activity a = getActivity();
                    SharedPreferences sp = a.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                    String ids = sp.getString("selecteditems", "");

                    if (ids.startsWith(",")) {
                        ids = ids.replaceFirst(",", "");
                    }

                    if (ids.equals("")) {
                        // all items
                    } else {
                        ids = ids.replaceAll("group:", "");
                        pairs.add(new BasicNameValuePair("groupids", ids));
                    }


                    String jsonString = ServerApi.postAuthenticated("attendees/search", pairs, getContext());

                    // An empty response skips the write, leaving the local table empty after the
                    // earlier delete.
                    if (!jsonString.isEmpty()) {
                        try {
                            AppDatabase.beginTransaction();

                            JSONObject serverData = new JSONObject(jsonString);
                            JSONObject dataObject = serverData.getJSONObject("data");

                            JSONArray ja = dataObject.getJSONArray("attendees");

                            // Each attendee's old meta values are removed before it is parsed so
                            // they are replaced rather than doubled; one bad record is logged and
                            // skipped without stopping the rest.
                            for (int i = 0; i < ja.length(); i++) {
                                try {
                                    JSONObject attendeeObject = ja.getJSONObject(i);
                                    if (null != attendeeObject) {
                                        AppDatabase.deleteByColumn("metavalues", "parentId", attendeeObject.optString("id"));
                                        JsonSyncParser2.parseAttendee(attendeeObject, false);
                                    }
                                } catch (Exception ex) {
                                    AppConstants.Logger.error("AttendeeList", "Error while parsing the attendee 1 : " + ex.getMessage());
                                }
                            }

                            JSONArray meta = dataObject.optJSONArray("metavalues");
                            if (meta != null && meta.length() > 0) {
                                JsonSyncParser2.parseRecordArray("metavalues", meta);
                            }

                            // Marked successful only if the whole block completes; endTransaction
                            // in finally then commits, or rolls back everything written when an
                            // exception jumped past this line.
                            AppDatabase.setTransactionSuccessful();
                        } catch (Exception ex) {
                            AppConstants.Logger.error("AttendeeList", "Error while parsing the attendee 2 : " + ex.getMessage());
                        } finally {
                            AppDatabase.endTransaction();
                        }
                    }
                    // Sent whether or not the download or parse succeeded, so the dialog is always
                    // closed and the list rebuilt.
                    handler.sendEmptyMessage(1);
                }
            }).start();

            // Returning false leaves the submit unconsumed, so SearchView still performs its
            // default handling.
            return false;
        }

        // Typing does nothing here; the server is only queried on submit.
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };
}
