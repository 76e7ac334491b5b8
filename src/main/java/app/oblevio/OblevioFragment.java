/*
 * Shows a tabbed pager of the items the user has saved to a personal collection, which are rows of
 * the local "personal" table, and lets the user add more by scanning a code. onCreate reads the
 * event's zone abbreviation, onCreateView inflates or reuses the root view, and onActivityCreated
 * reads the "type" and "typeid" arguments into typeColumn and typeId, builds a TabEntry for each
 * enabled launcher and hands them to TabAdapter, whose getItem calls the build methods to query
 * the database and wrap rows as Attendee list items. A scan comes back through onActivityResult
 * with request code 650 and stores scanResult. It then either asks for an email first or calls
 * addItemToOblevio, which inserts or revives a personal row, syncs and rebuilds the pages.
 * typeColumn and typeId must be set before any method that puts them into SQL runs.
 */
package app.oblevio;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.HashUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;
import app.oblevio.FavoritesFragment.ItemType;
import app.oblevio.ListFragmentFactory.Source;
import app.database.AppDatabase;
import app.dialog.PermissionRationaleDialog;
import inbox.LoginManager;
import app.notes.NoteSync;

import ezvcard.Ezvcard;
import ezvcard.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OblevioFragment extends BaseFragment {
    /**
     * Raw text of the last scan, set in onActivityResult and read by addItemToOblevio, which may
     * run later from saveEmail once the user has entered an email.
     */
    private String scanResult;
    /**
     * Created only in onActivityCreated on first setup; onResume, the reused-view branch and
     * addItemToOblevio call notifyDataSetChanged on it, so they rely on that setup having run.
     */
    private TabAdapter adapter;
    /**
     * Zone abbreviation set once in onCreate and appended to every session's time range in
     * buildSessionFragment.
     */
    private String timeZone;
    /**
     * Column name taken from the "type" argument and concatenated into SQL text for launcher
     * counts and personal inserts, while typeId is the value matched or stored in that column.
     */
    private String typeColumn;
    private String typeId;

    /**
     * Handler for menu item 234; opens the shared email prompt with the "need email" label key.
     */
    private void showEmailRequiredAlert() {
        AppSettingsUtils.promptEmail(this, "general_alert_label_need_email_oblevio");
    }

    /**
     * For Catalog tabs title holds the launcher id, not display text, and getCatalogTitle and
     * buildCatalogFragment look that id up; every other tab is created with a null title.
     */
    private class TabEntry  {
        public String title;
        public ItemType type;

        public TabEntry(String t, ItemType tp) {
            title = t;
            type = tp;
        }
    }

    /**
     * Pages and their titles are not cached here: each getPageTitle and getItem call reads the
     * database again through the fragment's helper methods.
     */
    public class TabAdapter extends FragmentPagerAdapter {
        private List<TabEntry> tabs;

        public TabAdapter(FragmentManager fm, List<TabEntry> tbs) {
            super(fm);
            tabs = tbs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Picks the page title by tab type; a Catalog title is fetched by the launcher id
            // stored in TabEntry.title, and Other uses a fixed text key.
            switch(tabs.get(position).type) {
                case Session:
                    return getSessionTitle();
                case Exhibitor:
                    return getExhibitorTitle();
                case Attendee:
                    return getAttendeeTitle();
                case Catalog:
                    return getCatalogTitle(tabs.get(position).title);
                case Other:
                    return (AppPrefs.getRawString("favorites_label_other"));
                case Agenda:
                    return getAgendaTitle();
                default:
                    return null;
            }
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so nothing from this adapter is kept when the pager saves
            // its state.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch(tabs.get(position).type) {
                case Session:
                    return buildSessionFragment();
                case Exhibitor:
                    return buildExhibitorFragment();
                case Attendee:
                    return buildAttendeeFragment();
                case Catalog:
                    return buildCatalogFragment(tabs.get(position).title);
                case Other:
                    return buildOtherFragment();
                case Agenda:
                    // Agenda tabs show the same list as Session tabs, built from the saved
                    // sessions query.
                    return buildSessionFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes each notifyDataSetChanged drop and rebuild all
            // pages through getItem, so items just added or removed appear in the lists.
            return POSITION_NONE;
        }
    }

    private String getAgendaTitle() {
        // Uses the title of the launchers row with moduletypeid 107, or "" when it has no title;
        // the other type title getters use getString without a default.
        return AppDatabase.getRowWhere("launchers",
                "moduletypeid", "107").getStringOrDefault("title", "");
    }

    private String getAttendeeTitle() {
        return AppDatabase.getRowWhere("launchers", "moduletypeid", "14").getString("title");
    }

    /**
     * launcherId comes from TabEntry.title; the launcher's groupid picks the category whose saved
     * catalog items are listed, and a groupid of "0" falls back to the group named
     * catalogcategories.
     */
    private Fragment buildCatalogFragment(String launcherId) {
        DataRow launcherRow = AppDatabase.getRowWhere("launchers", "id", launcherId);
        String groupId = launcherRow.getStringOrDefault("groupid", "");

        if (groupId.equals("0")) {
            groupId = AppDatabase.getRowWhere("groups", "name", "catalogcategories").getString("id");
        }

        String query;
        List<DataRow> rows;
        // From API 21 the group tree is walked inside SQL by a recursive common table expression
        // that collects every descendant of groupId; below that, the same join runs without the
        // group filter and isInGroup checks each row in Java.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            query = "SELECT catalog.* FROM personal INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN catalog ON personal.tableid == catalog.id WHERE deleted == '0' AND LOWER(groupitems.itemtable) == 'catalog' AND LOWER(personal.table_value) == 'catalog' AND (groupitems.groupid == '%1$s' OR groupitems.groupid IN (WITH RECURSIVE groups_hier(id, parentid) AS (SELECT a.id, a.parentid FROM groups a WHERE a. parentid == '%1$s' UNION ALL SELECT b.id, b.parentid FROM groups b, groups_hier c WHERE b.parentid == c.id) SELECT id FROM groups_hier))";
            // Both %1$s placeholders receive the same groupId, once for direct membership and once
            // as the root of the recursive descent.
            query = String.format(query, groupId);
            rows = AppDatabase.rawQueryRows(query);
        } else {
            query = "SELECT catalog.* FROM personal INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN catalog ON personal.tableid == catalog.id WHERE deleted == '0' AND LOWER(groupitems.itemtable) == 'catalog' AND LOWER(personal.table_value) == 'catalog'";
            List<DataRow> nonFilteredRows = AppDatabase.rawQueryRows(query);
            rows = new ArrayList<>();
            for (DataRow row : nonFilteredRows) {
                if (isInGroup(row.getString("id"), groupId)) {
                    rows.add(row);
                }
            }
        }

        // Catalog entries reuse the Attendee item with only id, name and image url, and no
        // subtitle.
        List <Attendee> items = new ArrayList<Attendee>();
        for (DataRow row : rows) {
            items.add(new Attendee(row.getString("id"), row.getString("name"), null, null, row.getString("imageurl")));
        }

        return ListFragmentFactory.createListFragment(new Attendee.FilterableAdapter(getActivity(), items, R.drawable.icon_attendee),
                ItemType.Catalog, Source.ConferenceBag);
    }

    private String getCatalogTitle(String launcherId) {
        return AppDatabase.getRowWhere("launchers", "id", launcherId).getStringOrDefault("title", "");
    }

    private Fragment buildExhibitorFragment() {
        List<DataRow> rows = AppDatabase.rawQueryRows("SELECT bravano.* FROM " +
                "personal INNER JOIN bravano ON personal.tableid == bravano.id WHERE " +
                "deleted == '0' AND personal.type == 'oblevio'");
        List<Attendee> items = new ArrayList<>();
        // hasImages becomes true once any row has a non-null imageurl; only then does the adapter
        // get the l_def_bravano placeholder, otherwise 0 is passed and no placeholder drawable is
        // set.
        boolean hasImages = false;
        for(DataRow row : rows) {
            String location = "";
            // A booth value becomes the subtitle, prefixed by the localized booth label and a
            // space; rows without it get an empty subtitle.
            if (row.hasValue("booth")) {
                location = AppPrefs.getRawString("exhibitor_label_booth") + " " + row.getString("booth");
            }
            items.add(new Attendee(row.getString("id"), row.getString("name"), location, null,
                    row.getStringOrDefault("imageurl", "")));
            if (row.getString("imageurl") != null) {
                hasImages = true;
            }
        }

        return ListFragmentFactory.createListFragment(new Attendee.FilterableAdapter(getActivity(), items,
                hasImages ? R.drawable.l_def_bravano : 0), ItemType.Exhibitor, Source.ConferenceBag);
    }

    private String getExhibitorTitle() {
        return AppDatabase.getRowWhere("launchers", "moduletypeid", "2").getString("title");
    }

    private Fragment buildSessionFragment() {
        // speakernames joins "firstname name" of each speaker of the session, sorted
        // case-insensitively by surname then first name and separated by ", ", with missing parts
        // taken as empty; rows come ordered by date, start and end time so date headers come out
        // in sequence.
        String query = "SELECT sessions.*, sessions.starttime, sessions.endtime, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') " +
                "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid " +
                "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, " +
                "speakers.firstname COLLATE NOCASE)) AS speakernames FROM personal INNER JOIN sessions ON personal.tableid == sessions.id WHERE deleted == '0' AND type == 'oblevio' " +
                "GROUP BY sessions.id ORDER BY date, starttime, endtime ";
        List<DataRow> rows = AppDatabase.rawQueryRows(query );
        // Holds both date header strings and session items
        List items = new ArrayList<>();
        // Kept across loop turns, so it still holds the last parsed date when a row's date is the
        // zero placeholder.
        Date eventDate = null;
        String eventTitle;
        SimpleDateFormat importFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String iso639LanguageCode = AppSettingsUtils.getLanguage(getActivity(), EventManager.getInstance().getEventId());

        for (DataRow row : rows) {
            try {
                // A date of "00/00/0000" leaves the header as "", so undated sessions fall under
                // an empty header; contains() stops a header from being added twice, for example
                // two sessions on the same date give one header and then both items.
                eventTitle = "";
                if(!"00/00/0000".equalsIgnoreCase(row.getString("date"))){
                    eventDate = importFormat.parse(row.getString("date"));
                    eventTitle = DateFormatter.formatEventDateLocale(getActivity(), eventDate, iso639LanguageCode);
                }
                if(!items.contains(eventTitle)){
                    items.add(eventTitle);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Times like "9h30" become "9:30" before being parsed as HH:mm, and the start, "-",
            // end and zone abbreviation are joined with spaces.
            String eventTime = StringUtil.joinWithSpace(
                    DateFormatter.formatParsedEventTime(getActivity(), row.getString("starttime").replace("h", ":"), "HH:mm", iso639LanguageCode),
                     "-",
                    DateFormatter.formatParsedEventTime(getActivity(), row.getString("endtime").replace("h", ":"), "HH:mm", iso639LanguageCode),
                    timeZone
            );

            // The speaker line defaults to a single space when the session has no speakernames
            // value.
            items.add(new Attendee(row.getString("id"), row.getString("name"), eventTime, row.getStringOrDefault("speakernames", " "), null));
        }
        Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), items, 0, false);
        // Session rows use their own cell layout instead of the adapter's default.
        adapter.setCellLayout(R.layout.cell_session);

        return ListFragmentFactory.createListFragment(adapter, ItemType.Session, Source.ConferenceBag);
    }

    private String getSessionTitle() {
        return AppDatabase.getRowWhere("launchers", "moduletypeid", "10").getString("title");
    }

    /**
     * Returns the first table name found as a substring, checked in the order sessions, bravano,
     * attendees, catalog, else "other"; for example "/x/attendees/5" gives "attendees".
     */
    private String getTableName(String result) {
        String tableName = "other";
        if (result.contains("sessions")) {
            tableName = "sessions";
        } else if (result.contains("bravano")) {
            tableName = "bravano";
        } else if (result.contains("attendees")) {
            tableName = "attendees";
        } else if (result.contains("catalog")) {
            tableName = "catalog";
        }
        return tableName;
    }

    /**
     * Finds the groupitems row for the catalog item, accepts a direct match, then climbs the
     * groups table through parentid until a lookup returns a row without an id, which means the
     * top of the tree was passed.
     */
    private boolean isInGroup(String itemId, String groupId) {
        DataRow groupItem = AppDatabase.getRowWhere("groupitems", "LOWER(itemtable) == 'catalog' AND itemid", itemId);
        if (groupItem.getStringOrDefault("groupid", "").equals(groupId)) return true;

        DataRow group = AppDatabase.getRowWhere("groups", "id", groupItem.getString("groupid"));

        while (group.hasValue("id")) {
            if (group.getStringOrDefault("id", "").equals(groupId)) return true;
            group = AppDatabase.getRowWhere("groups", "id", group.getString("parentid"));
        }

        return false;
    }

    /**
     * An invalid address only shows a toast; a valid one is stored, every personal row is marked
     * unsynced so the whole collection is sent again under the new email, sync and note push
     * start, and the pending scan is then added.
     */
    private void saveEmail(Context context, String enteredEmail) {
        if (HashUtils.isValidEmail(enteredEmail)) {
            LoginManager.saveEmail(context, enteredEmail);
            AppDatabase.rawQueryRows("UPDATE personal SET synced = 0");
            ServerApi.syncPersonalProgramme(context, null);
            NoteSync.pushNotes(context);
            addItemToOblevio();
        } else {
            Toast.makeText(context, AppPrefs.getRawString("form_error_invalid_email"), Toast.LENGTH_LONG).show();
        }
    }

    private void sendFavoritesByEmail() {
        // With no personal rows at all the user is told to add content and nothing is sent.
        if(AppDatabase.countAll("personal") <= 0) {
            DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString("favorites_alert_message_add_content"));
            return;
        }
        final SharedPreferences prefs = getActivity().getSharedPreferences("melvovio" + AppConstants.appId, 0);
        final String email = LoginManager.getEmail(getContext().getApplicationContext());
        // The request runs on a background thread with lang, email and typeColumn=typeId; the
        // "sent" alert below is shown right away without waiting for the server's answer.
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> parameters = new ArrayList<>();
                String language = AppSettingsUtils.resolveLanguage(EventManager.getInstance().getEventId());
                parameters.add(new BasicNameValuePair("lang", language));
                parameters.add(new BasicNameValuePair("email", email));
                parameters.add(new BasicNameValuePair(typeColumn, typeId));
                ServerApi.postAuthenticated("sendOblevio", parameters, getActivity());
                AnalyticsTracker.instance.trackActionWithExtra("sendconfbag", "favorite", getArguments().getString("launcherid", ""), email);
            }
        });
        uploadThread.start();
        DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString("favorites_alert_message_email_sent"));
    }

    /**
     * OK passes the entered text to saveEmail; cancel asks confirmEmailChange, whose yes reopens
     * this dialog empty, so the user can keep retrying until a valid email is saved or they
     * decline.
     */
    private void showEmailDialog(final Context context, final String email) {
        InfoDialog.PositiveListener saveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                String enteredEmail = dialog.getInputText();
                saveEmail(view.getContext(), enteredEmail);
                dialog.dismiss();
            }
        };

        InfoDialog.NegativeListener exitListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                confirmEmailChange(dialog.getContext());

            }
        };

        DialogFactory.showFullDialog(context, false, AppPrefs.getRawString("general_dialog_title_enter_email"),
                "", email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                AppPrefs.getRawString("general_label_email"),
                AppPrefs.getRawString("general_alert_button_ok"),
                AppPrefs.getRawString("general_alert_button_cancel"),
                saveListener, exitListener);
    }

    /**
     * A scan like "/app/sessions/42" that starts with "/" and names a known table is split on "/",
     * giving tableName "sessions" from the second-last segment and tableId "42" from the last; any
     * other text is stored as a free-form 'other' entry.
     */
    public void addItemToOblevio() {
        final String email = LoginManager.getEmail(getContext().getApplicationContext());
        if(scanResult.startsWith("/") && (scanResult.contains("sessions") ||
                scanResult.contains("bravano") || scanResult.contains("attendees") || scanResult.contains("catalog"))) {
            String[] scanResults = scanResult.split("/");
            String tableId = scanResults[scanResults.length-1];
            String tableName = scanResults[scanResults.length-2];

            // A session is refused silently if session or agenda launchers exist but none allow
            // adding for this typeColumn and typeId; otherwise it is refused when its
            // allowAddToOblevio value is "0" or missing.
            if(tableName.equalsIgnoreCase("sessions")){
                if ((LauncherModules.hasLauncher("107") || LauncherModules.hasLauncher("10"))
                        && AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '107' AND " + typeColumn, typeId) == 0
                        && AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '10' AND " + typeColumn, typeId) == 0) {
                    return;
                } else if (AppDatabase.getRowWhere("sessions", "id", tableId)
                        .getStringOrDefault("allowAddToOblevio", "0").equals("0")) {
                    return;
                }
            }

            // A row with the same tableid is revived by clearing deleted and synced instead of
            // inserting a duplicate; the match is on tableid alone, whatever the table.
            if (AppDatabase.countWhere("personal", "tableid", tableId) == 0) {
                // The full scan text goes into extra, and new rows start as not deleted and
                // unsynced so the following sync sends them.
                AppDatabase.rawQueryList("INSERT INTO personal(id, appid, " + typeColumn + ", email, table_value, tableid, extra, type, deleted, synced) VALUES(?, ?, ?, ?, ?, ? , ?, 'oblevio', '0', '0')",
                        new String[]{HashUtils.generateId(), AppConstants.appId, typeId, email, tableName, tableId, scanResult});
            } else {
                ContentValues values = new ContentValues();
                values.put("synced", "0");
                values.put("deleted", "0");
                AppDatabase.updateWhere("personal",values,"tableid == " + DatabaseUtils.sqlEscapeString(tableId));
            }
            AnalyticsTracker.instance.trackAction("addconfbag", StringUtil.singularize(getTableName(scanResult)), tableId);
        } else {
            // Free text is stored with table_value 'other' and tableid '0', and only if no
            // non-deleted row already holds the same text; a repeated scan still triggers the
            // analytics event and the alert.
            if(AppDatabase.countWhere("personal","deleted == '0' AND extra", scanResult) == 0) {
                AppDatabase.rawQueryList("INSERT INTO personal(id, appid, " + typeColumn + ", email, table_value, tableid, extra, type, deleted, synced) VALUES(?, ?, ?, ?, 'other', '0', ?, 'oblevio', '0', '0')",
                        new String[]{HashUtils.generateId(), AppConstants.appId, typeId, email, scanResult});
            }
            AnalyticsTracker.instance.trackAction("addconfbag", "oblevio", scanResult);
        }

        // Sync starts, then the pager rebuilds every page, and the alert text is filled with the
        // title of launcher module 42.
        ServerApi.syncPersonalProgramme(getActivity(), null);

        adapter.notifyDataSetChanged();

        String moduleTitle = LauncherModules.getLauncherTitle("42",EventManager.getInstance().getEventId());

        String message = String.format(AppPrefs.getRawString("favorites_alert_message_item_added_android"),moduleTitle);

        DialogFactory.showAlert(getActivity(), false, "", message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Button setup runs on every call, including when the view is reused, so the listener is
        // attached to the current view.
        ImageView btn = (ImageView) getView().findViewById(R.id.add_button);
        btn.setVisibility(View.VISIBLE);
        ShapeDrawable bg = new ShapeDrawable(new OvalShape());
        bg.getPaint().setColor(AppPrefs.getInt("navbarColor"));
        // With a white nav bar, the QR icon is replaced by a copy tinted with the navigation
        // colour.
        if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
            btn.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_qr, AppPrefs.getInt("navigationColor")));
        }
        btn.setBackgroundDrawable(bg);
        btn.setContentDescription(AppPrefs.getRawString("general_action_scan"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every branch opens the scanner with request code 650; when the user is not
                // logged in and has no stored email, a rationale dialog comes first and opens the
                // scanner when submitted.
                if(LoginManager.isLoggedIn(getActivity())) {
                    NavigationUtils.startForResult(getActivity(), new Intent(), NavigationUtils.scanFragmentName, AppPrefs.getRawString("scan_title_scan"), 650);
                } else {
                    String email = LoginManager.getEmail(getActivity().getApplicationContext());
                    if (email.equals("")) {
                        // Ask for an e-mail address before opening the scanner
                        new PermissionRationaleDialog(getActivity(), new PermissionRationaleDialog.SubmitListener() {
                            @Override
                            public void onSubmitted() {
                                NavigationUtils.startForResult(getActivity(), new Intent(), NavigationUtils.scanFragmentName, AppPrefs.getRawString("scan_title_scan"), 650);
                            }
                        }, "general_alert_label_need_email_oblevio").show();
                    } else {
                        NavigationUtils.startForResult(getActivity(), new Intent(), NavigationUtils.scanFragmentName, AppPrefs.getRawString("scan_title_scan"), 650);
                    }
                }
            }
        });

        // On a reused view the pager and its adapter already exist, so only the pages are
        // refreshed and tab setup is skipped.
        if (viewReused) {
            adapter.notifyDataSetChanged();
            return;
        }

        String screenName = Analytics.buildScreenName("42", "list", null);
        Analytics.trackScreen(this, screenName);

        final Bundle args = getArguments();
        // These argument values feed every launcher count below and the personal inserts.
        typeColumn = args.getString("type");
        typeId = args.getString("typeid");

        // Tab order is Session, Exhibitor, Attendee, Agenda, then one Catalog tab per launcher
        // with moduletypeid 15, then Other; each is added only when a launcher with
        // allowaddtoconfbag = 1 matches typeColumn and typeId.
        List<TabEntry> tabs = new ArrayList<>();
        if(AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '10' AND " + typeColumn, typeId) > 0) {
            tabs.add(new TabEntry(null, ItemType.Session));
        }
        if(AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '2' AND " + typeColumn, typeId) > 0) {
            tabs.add(new TabEntry(null, ItemType.Exhibitor));
        }
        if(AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '14' AND " + typeColumn, typeId) > 0) {
            tabs.add(new TabEntry(null, ItemType.Attendee));
        }
        if(AppDatabase.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '107' AND " + typeColumn, typeId) > 0) {
            tabs.add(new TabEntry(null, ItemType.Agenda));
        }

        List<DataRow> customCatalogs = AppDatabase.queryWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '15' AND " + typeColumn, typeId);
        for (DataRow row : customCatalogs) {
            tabs.add(new TabEntry(row.getString("id"), ItemType.Catalog));
        }

        DataRow personalSettings = AppDatabase.getRowWhere("personalsettings", "eventid", typeId);
        // The Other tab needs a camera and an otherenabled value of "1", which is the default when
        // no personalsettings row exists.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && personalSettings.getStringOrDefault("otherenabled", "1").equals("1")) {
            tabs.add(new TabEntry(null, ItemType.Other));
        }

        adapter = new TabAdapter(getChildFragmentManager(), tabs);

        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);
        final View tabsContainer = getView().findViewById(R.id.tabscontainer);
        tabStrip.applyTheme(getActivity(), tabsContainer);
        // The tabs container is marked important for accessibility only after a 500 ms delay.
        tabsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, 500);
    }

    public Fragment buildAttendeeFragment() {
        // Matches personal.tableid to attendees.id for non-deleted rows and shows "firstname name"
        // with the company as subtitle.
        List<DataRow> rows = AppDatabase.rawQueryRows("SELECT attendees.* FROM personal INNER JOIN attendees ON personal.tableid == attendees.id WHERE deleted == '0'");
        List<Attendee> items = new ArrayList<>();
        for(DataRow row : rows) {
            items.add(new Attendee(row.getString("id"), row.getString("firstname") + " " +row.getString("name"), row.getString("company"), null, row.getStringOrDefault("imageurl", "")));
        }

        return ListFragmentFactory.createListFragment(new Attendee.FilterableAdapter(getActivity(), items, R.drawable.icon_attendee), ItemType.Attendee, Source.ConferenceBag);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 650, the scanner, is handled here; other codes go to the superclass.
        switch (requestCode) {
            case 650:
                // A missing intent or a blank result ends here with nothing stored.
                if (intent == null || StringUtil.isBlankOrNull(intent.getStringExtra("SCAN_RESULT"))) {
                    return;
                }
              // Handle successful scan
                scanResult = intent.getStringExtra("SCAN_RESULT");
                AnalyticsTracker.instance.trackActionWithExtra("scannedconfbag", "launcher", getArguments().getString("launcherid", ""), scanResult);
                String email = LoginManager.getEmail(getContext().getApplicationContext());
                // With no stored email the dialog collects one first, and saveEmail later adds the
                // scan from scanResult.
                if (email.equals("")) {
                    showEmailDialog(getContext(), email);
                } else {
                    addItemToOblevio();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inform Android that we have Menu Events to actionbar
        setHasOptionsMenu(true);
        // Computed once per fragment instance and reused by every session page rebuild.
        timeZone = DateUtils3.getZoneAbbreviation(EventManager.getInstance().getEventId());
    }

    public Fragment buildOtherFragment() {
        // Rows with an empty extra are skipped; vCard text is shown by its formatted name or a
        // fixed label when it has none, and any other text is shown as scanned.
        List<DataRow> rows = AppDatabase.rawQueryRows("SELECT * FROM personal WHERE table_value == 'other' AND deleted == '0'");
        List<Attendee> items = new ArrayList<>();
        for(DataRow row : rows) {
            String name = row.getString("extra");
            if (null == name || name.isEmpty()) {
                continue;
            } else if (name.startsWith("BEGIN:VCARD")){
                ezvcard.VCard vcard = Ezvcard.parse(name).first();
                SimpleProperty vcardName = vcard != null ? vcard.getFormattedName() : null;
                if (null != vcardName) {
                    name = (String) vcardName.getValue();
                } else {
                    name = "VCard without name";
                }
            }
            items.add(new Attendee(row.getString("id"), name, null, null, null));
        }

        return ListFragmentFactory.createListFragment(new Attendee.FilterableAdapter(getActivity(), items, 0), ItemType.Other, Source.ConferenceBag);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 234 and 649 are the ones onOptionsItemSelected handles; the second label is
        // formatted with the title of launcher module 42.
        menu.add(Menu.NONE, 234, 0, AppPrefs.getRawString("favorites_action_change_email")).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        String actionText = String.format(AppPrefs.getRawString("favorites_action_receive_android"),AppDatabase.getRowWhere("launchers", "moduletypeid", "42").getString("title"));
        menu.add(Menu.NONE, 649, 0, actionText).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // So we can be notified of Menu Item Clicks
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled ids still fall through to the superclass, whose return value is passed
        // back.
        switch (item.getItemId()) {
            case 234:
                showEmailRequiredAlert();
                break;
            case 649:
                sendFavoritesByEmail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // refresh favorite indicators
        super.onResume();

        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

        // Each resume rebuilds every page, so changes made on other screens show, and it depends
        // on adapter having been created in onActivityCreated.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView outlives the view: when NetworkState.isNotPlainGroupChild(rootView) is true a
        // new layout is inflated, otherwise the old view is detached from its former parent and
        // viewReused tells onActivityCreated to only refresh.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    public void confirmEmailChange(final Context context) {
        // The yes action is passed in the negative listener slot with no positive listener, and
        // choosing it reopens the email dialog with an empty field.
        InfoDialog.NegativeListener yesListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                showEmailDialog(context, "");
            }
        };
        DialogFactory.showDialog(context, false, "", AppPrefs.getRawString("general_alert_label_need_email_oblevio"),
                AppPrefs.getRawString("general_alert_button_yes"),
                AppPrefs.getRawString("general_alert_button_no"),
                null, yesListener);
    }
}
