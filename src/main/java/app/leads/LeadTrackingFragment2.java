/*
 * Shows the leads captured for an event as a searchable list built from the local database, and
 * offers buttons to scan a code, email the leads and sync unsynced leads. onResume calls
 * loadLeads, which queries leads joined to registrants, turns each row into an Attendee cell and
 * installs a fresh FilterableAdapter. In scanner mode the cell can be an attendee lead or a
 * code-only lead, and when sorting by scanner a header cell goes before each scanner's group. Sync
 * and email requests show progressDialog6, which must first be created in onActivityCreated, and
 * the two LeadCallback fields dismiss it and act only while the fragment is still added.
 */
package app.leads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import app.leads2.LeadManager;
import appsettings.AppPrefs;
import app.dialog.PermissionRationaleDialog;
import inbox.LoginManager;

import ezvcard.VCard;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * eventId and scannerMode are set by newInstance; if eventId is still null by onActivityCreated it
 * is read from the "eventid" argument, while scannerMode keeps its default of false.
 */
public class LeadTrackingFragment2 extends GridListFragment {

    private String eventId;
    /**
     * When true, every user's leads are listed with a "scanned by" label and the sort menu item;
     * when false, only the signed-in user's leads are listed and a sync starts when the activity
     * is created.
     */
    private boolean scannerMode;

    private MenuItem searchItem, syncItem;
    private Attendee.FilterableAdapter leadAdapter;

    /**
     * Read only in scanner mode; menu item 648 flips it, and loadLeads then switches between
     * newest-first and grouped-by-scanner ordering.
     */
    private boolean sortByTime = true;

    /**
     * Shown by sendEmail and the sync dialog, so neither may run before onActivityCreated has
     * created it.
     */
    private ProgressDialog progressDialog6;


    /**
     * Runs when a sync finishes, including the automatic sync started in onActivityCreated, where
     * no progress dialog is showing, so the isShowing check makes the dismiss harmless.
     */
    private LeadManager.LeadCallback syncListener = new LeadManager.LeadCallback() {
        @Override
        public void onResult(String result) {
            // The dialog is dismissed before the isAdded check so that it does not stay on screen
            // after the fragment has been detached.
            if(progressDialog6 != null && progressDialog6.isShowing())
                progressDialog6.dismiss();

            if (!isAdded())
                return;

            // Leads whose synced column is still "0" after the sync are counted, and any nonzero
            // count brings up the not-synced toast.
            int count = AppDatabase.countWhere("leads", "synced", "0");

            if(count != 0) {
                Toast.makeText(getActivity(), AppPrefs.getRawString("leadtracking_alert_message_not_synced"), Toast.LENGTH_SHORT).show();
            }

            ((LeadTrackingFragment)getParentFragment()).refreshItems();
        }
    };

    /**
     * Expects a JSON reply with a string "status" field; "200" shows the email-sent alert, while
     * any other status, a missing field or a reply that does not parse shows the generic error
     * alert.
     */
    private LeadManager.LeadCallback emailListener = new LeadManager.LeadCallback() {
        @Override
        public void onResult(String result) {
            if(progressDialog6 != null && progressDialog6.isShowing())
                progressDialog6.dismiss();

            if (!isAdded())
                return;

            try {
                JSONObject root = new JSONObject(result);
                // getString throws when "status" is absent, and the catch below turns that into
                // the error alert.
                String status = root.getString("status");

                if(!status.equals("200")) {
                    showErrorDialog();
                } else {
                    showEmailSentDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog();
            }
        }

        private void showErrorDialog() {
            DialogFactory.showAlert(getActivity(), false, "",
                    AppPrefs.getRawString("general_alert_message_something_wrong"));
        }

        private void showEmailSentDialog() {
            DialogFactory.showAlert(getActivity(), false, "",
                    AppPrefs.getRawString("leadtracking_alert_message_email_has_been_sent"));
        }
    };

    /**
     * Uses the "first name" form only when both firstname and name are present; for example "Ana"
     * and "Lopez" give "Ana Lopez", and a row with only firstname falls back to username.
     */
    private String getDisplayName(DataRow scanner)
    {
        if(scanner.hasKey("firstname") && scanner.hasKey("name"))
        {
            return scanner.getString("firstname") + " " + scanner.getString("name");
        }
        else
        {
            return scanner.getString("username");
        }
    }

    /**
     * Reads the login email; if it is empty, a rationale dialog asks for it, and on submit it
     * calls back through triggerSendEmail, so the email is read again and the dialog shows again
     * if it is still empty.
     */
    private void sendEmail() {
        String email = LoginManager.getEmail(getActivity().getApplicationContext());
        if(email.equals("")) {
            new PermissionRationaleDialog(getActivity(), new PermissionRationaleDialog.SubmitListener() {
                @Override
                public void onSubmitted() {
                    triggerSendEmail(LeadTrackingFragment2.this);
                }
            }, "general_alert_label_need_email_leadcapture").show();

            return;
        }

        // The analytics event below is sent as soon as the request starts, before emailListener
        // knows whether the send worked.
        progressDialog6.show();
        LeadManager.sendLeadEmail(getActivity(), emailListener, email);

        String id = LauncherModules.getLauncherIdOfType("91", eventId);

        AnalyticsTracker.instance.trackActionWithExtra("sendleads", "launcher", id, email);
    }

    public static LeadTrackingFragment2 newInstance(String eventId, boolean scannerMode) {
        LeadTrackingFragment2 f = new LeadTrackingFragment2();
        f.eventId = eventId;
        f.scannerMode = scannerMode;
        return f;
    }

    /**
     * Builds the whole list again on every call: it picks one of three queries, turns each row
     * into an Attendee, and then swaps in a new adapter.
     */
    private void loadLeads() {
        Context ctx = getContext();

        String userid = LoginManager.getUserId(getContext());

        List<DataRow> leadData;

        if (scannerMode) {
            // The LEFT JOIN keeps leads with no matching registrant; their registrant columns are
            // then missing, which sends them to the code-only branch below. The trailing aliases
            // make guid and scannedcode carry the leads table's values.
            String sqlSortByTime = "SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted == '0' ORDER BY DATETIME(timestampcreated) DESC";
            // Ordering by scanner names, then userid, then newest first keeps each user's leads
            // next to each other, which the header logic in the loop needs.
            String sqlSortByScanner = "SELECT leads.*, registrant.*, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id LEFT JOIN scanner ON leads.userid = scanner.userid WHERE leads.deleted == '0' ORDER BY scanner.firstname, scanner.name, scanner.username, leads.userid, DATETIME(timestampcreated) DESC";
            leadData = sortByTime ? AppDatabase.rawQueryRows(sqlSortByTime) : AppDatabase.rawQueryRows(sqlSortByScanner);
        } else {
            // Limits the list to non-deleted leads whose userid is the signed-in user's id, newest
            // first.
            String sqlForCurrentScanner = "SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted = '0' AND leads.userid = '" + userid + "' ORDER BY DATETIME(timestampcreated) DESC";
            leadData = AppDatabase.rawQueryRows(sqlForCurrentScanner);
        }

        List<Attendee> data = new ArrayList<>();

        // Stored timestamps are read as GMT in the "yyyy-MM-dd HH:mm:ss" pattern; a value that
        // does not parse gives an empty time-ago text and the row is still shown.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Holds the userid of the last header; because it starts empty, the first group gets a
        // header unless its userid is also empty.
        String lastHeader = "";

        for (DataRow ld : leadData) {

            // scanner that captured this lead
            DataRow userInfo = AppDatabase.getRowWhere("scanner", "userid", ld.getStringOrDefault("userid", ""));

            String filterInfo = ld.getString("scannedcode") + " " + userInfo.getString("username") + " " + userInfo.getString("firstname") + " " + userInfo.getString("name");

            if(scannerMode && !sortByTime) // by scanner
            {
                // A header is added each time the userid changes; leads ordered by user A, A, B
                // give header A, lead, lead, header B, lead. The header takes the first lead's
                // guid and the scanner's image, and onListItemClick ignores it through isHeader.
                if(!ld.getStringOrDefault("userid", "").equals(lastHeader))
                {
                    String info = getDisplayName(userInfo);
                    Attendee header = new Attendee(ld.getString("guid"), info, "", null, null, userInfo.getString("imageurl"));
                    header.normalize();
                    data.add(header);

                    lastHeader = ld.getStringOrDefault("userid", "");
                }
            }

            String timeAgoString;
            try {
                timeAgoString = DateFormatter.formatTimeAgo(sdf.parse(ld.getString("timestampcreated")).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                timeAgoString = "";
            }

            // Attendee lead: the join found registrant name fields. The subtitle built here is
            // used only for search, so a search on company or function finds the row even though
            // the cell does not show all of it.
            if(ld.hasKey("firstname") || ld.hasKey("name")) {// attendee lead
                String subtitle;

                String name;
                String functionCompany;
                String searchText;

                if(ld.hasKey("firstname") && ld.hasKey("name")) {
                    name = StringUtil.joinWithSeparator(" ", ld.getString("firstname"), ld.getString("name"));
                    subtitle = StringUtil.joinWithSeparator(" ", ld.getString("firstname"), ld.getString("name"), ld.getString("company"), ld.getString("function"));
                }
                else if(ld.hasKey("firstname"))
                {
                    name = ld.getString("firstname");
                    subtitle = StringUtil.joinWithSeparator(" ", ld.getString("firstname"), ld.getString("company"), ld.getString("function"));
                }
                else
                {
                    name = ld.getString("name");
                    subtitle = StringUtil.joinWithSeparator(" ", ld.getString("name"), ld.getString("company"), ld.getString("function"));
                }

                searchText = filterInfo + " " + subtitle;

                // In scanner mode the company and the scanned-by label are joined with "<br>";
                // without a company the label stands alone.
                if(scannerMode)
                {
                    if(ld.hasKey("company")) {
                        functionCompany = ld.getString("company") + "<br>" + StringUtil.buildScannedByLabel(ctx, getDisplayName(userInfo));
                    }
                    else {
                        functionCompany = StringUtil.buildScannedByLabel(ctx, getDisplayName(userInfo));              }
                } else {
                    functionCompany = ld.getString("company");
                }

                // Constructor order is id, title, function, company line, time text and image url;
                // only this branch passes an image.
                Attendee attendeeModel = new Attendee(ld.getString("guid"), name, ld.getString("function"), functionCompany, timeAgoString, ld.getStringOrDefault("imageurl", "")).withSearchText(searchText);

                data.add(attendeeModel);
            } else {// code-only lead (no registrant match)


                // A lead with no registrant match and an empty scannedcode is left out of the
                // list.
                String code = ld.getString("scannedcode");
                if(code == null || code.equals("")) {
                    continue;
                }

                String profesion = null;
                String function = null;

                // When the row has an extra value, it takes the place of the scanned code for
                // display and for the checks below.
                if(ld.hasKey("extra")) {
                    code = ld.getString("extra");
                }

                if(code.toLowerCase().startsWith("mailto:")) {
                    code = code.toLowerCase().replace("mailto:", "");
                }

                // Only the first card is read, and an empty VCard is used when parsing finds none;
                // the organization's first value, the formatted name and the first title replace
                // the raw code where present.
                if(code.startsWith("BEGIN:VCARD")) {
                    VCard parsed = ezvcard.Ezvcard.parse(code).first();
                    VCard vcard = parsed != null ? parsed : new VCard();

                    ListProperty email = vcard.getOrganization();
                    if(email != null && email.getValues().size() > 0) {
                        profesion = (String) email.getValues().get(0);
                    }

                    SimpleProperty fullName = vcard.getFormattedName();
                    if(fullName != null) {
                        code = (String) fullName.getValue();
                    }

                    if(vcard.getTitles().size() > 0) {
                        function = vcard.getTitles().get(0).getValue();
                    }
                }

                // In scanner mode a title such as "Manager" becomes "Manager<br>" followed by the
                // scanned-by label. A null title or the literal text "null" gives the label alone,
                // and an empty title gives an empty description.
                if(scannerMode) {
                    String description;

                    if(function != null && !function.isEmpty()) {
                        function = function + "<br>";
                        function += StringUtil.buildScannedByLabel(ctx, getDisplayName(userInfo));
                    }

                    description = function != null && !function.equals("null") ? function :
                            StringUtil.buildScannedByLabel(ctx, getDisplayName(userInfo));

                    data.add(new Attendee(ld.getString("guid"), code, profesion ,description, timeAgoString, "").withSearchText(filterInfo));
                }
                else
                {
                    data.add(new Attendee(ld.getString("guid"), code, profesion ,function, timeAgoString, "").withSearchText(filterInfo));
                }
            }
        }

        // A null context means the fragment has been detached, so the built rows are dropped and
        // no view is touched.
        if(getContext() != null){
            leadAdapter = new Attendee.FilterableAdapter(getActivity(), data, R.drawable.icon_file);
            leadAdapter.setCellLayout(R.layout.cell_tcobject_with_right_text);

            setListAdapter(leadAdapter);
            // The empty-state view is shown only when the new adapter holds no rows, header rows
            // included.
            getView().findViewById(R.id.no_content).setVisibility(leadAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            ViewUtils.setTextViewText(R.id.leadtracking_label_explain_scan_code, AppPrefs.getRawString("leadtracking_label_explain_scan_code"), rootView);
            ViewUtils.setTextViewText(R.id.leadtracking_label_explain_email_leads, AppPrefs.getRawString("leadtracking_label_explain_email_leads"), rootView);
        }
    }

    /**
     * Asks the user to confirm before syncing; the positive button starts LeadManager.syncLeads
     * with syncListener and shows the progress dialog, which syncListener dismisses when the sync
     * finishes.
     */
    private void showSyncDialog()
    {
        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View target, InfoDialog dialog) {
                dialog.dismiss();
                LeadManager.syncLeads(getActivity(), syncListener, 64);
                progressDialog6.show();
            }
        };

        DialogFactory.showDialog(getActivity(),
                false, "", AppPrefs.getRawString("leadtracking_alert_message_not_synced"),
                AppPrefs.getRawString("leadtracking_alert_button_sync_now"), AppPrefs.getRawString("general_alert_button_cancel"), positiveListener, null);
    }

    /**
     * Setup runs only on the first creation of the view; when onCreateView reuses rootView, the
     * early return keeps the buttons and the progress dialog from that first pass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if(eventId == null) {
            eventId = args.getString("eventid");
        }

        if(viewReused) {
            return;
        }

        progressDialog6 = new ProgressDialog(getActivity());
        progressDialog6.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
        progressDialog6.setCancelable(false);

        // The scan screen gets this fragment's eventId so that new leads are stored for the same
        // event.
        ViewUtils.setupTidyUpButton(this, R.id.add_button, R.drawable.icon_qr, AppPrefs.getRawString("general_action_scan"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("eventid", eventId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.SCAN, "Scan");
            }
        });

        // Send email
        ViewUtils.setupTidyUpButton(this, R.id.email_button, R.drawable.icon_email, AppPrefs.getRawString("general_action_mail"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerSendEmail(LeadTrackingFragment2.this);
            }
        });

        // Outside scanner mode a sync starts right away, with no progress dialog and no
        // confirmation.
        if(!scannerMode) {
            LeadManager.syncLeads(getActivity(), syncListener, 64);
        }
    }

    /**
     * Results for request code 650 are ignored. Result code 415 with no data is passed on to the
     * host activity, which then finishes; 415 with data does nothing. Any other result finishes
     * the host activity when no user id is stored for the current event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode != 650) {
            if(resultCode == 415) {

                if(data == null) {
                    Bundle args = getArguments();

                    Activity activity = getActivity();

                    if(activity != null) {
                        Intent i = new Intent();

                        i.putExtra("eventid", eventId);

                        // Point the caller back to this launcher module
                        if(args != null) {
                            // A launcherid argument of "12", for example, gives the link
                            // "/launcherId:12".
                            i.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
                        }

                        activity.setResult(415, i);
                        activity.finish();
                    }
                }
            }  else if(!LoginManager.hasUserId(getContext(), EventManager.getInstance().getEventId())) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment declares its options menu before the superclass runs its own onCreate.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * The sort item is added only in scanner mode, and it starts with the "sort by scanner" title
     * to match the default sortByTime of true; updateMenuItems then hides search when the list is
     * empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SearchMenuHelper searchMenuHelper = new SearchMenuHelper(this);
        searchMenuHelper.inflateMenu(menu, inflater);

        searchItem = searchMenuHelper.getSearchItem();

        if(scannerMode) {
            MenuItem filterItem = menu.add(Menu.NONE, 648, Menu.NONE, AppPrefs.getRawString("leadtracking_action_sort_by_scanner"));
            filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            filterItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor")));
        }


        updateMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Analytics.trackScreen(this, Analytics.buildScreenName("91", "list", null));

        // rootView and viewReused are inherited; on reuse the view is detached from its old parent
        // so that it can be returned again, and viewReused makes onActivityCreated skip setup.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lead_tracking, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        ViewTextHelper.setTextById(rootView, R.id.no_items, "leadtracking_label_no_items");

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 649 opens the sync confirmation dialog.
        if(649 == item.getItemId()) {
            showSyncDialog();
        }
        else if(item.getItemId() == 648) // sort by scanner
        {
            // The title is set to the ordering the next tap will choose. From the default, the
            // first tap shows "sort by time", clears sortByTime and reloads the list grouped by
            // scanner.
            if(sortByTime) {
                item.setTitle(AppPrefs.getRawString("leadtracking_action_sort_by_time"));
            } else {
                item.setTitle(AppPrefs.getRawString("leadtracking_action_sort_by_scanner"));
            }

            sortByTime = !sortByTime;
            loadLeads();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu and the email button are refreshed on each resume, around a full reload of the
     * leads, so returning from the scanner shows new leads.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateMenuItems();

        loadLeads();

        updateEmailButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ensureLoggedIn is inherited and is called only when LoginManager reports that no one is
        // logged in now.
        if(!LoginManager.isLoggedInNow()) {
            ensureLoggedIn();
        }
    }

    /**
     * Header rows do nothing. Otherwise the lead is found by guid and opens a registrant detail
     * when it has a nonzero scannedregistrantid that exists in the registrant table, a vCard
     * detail when scannedcode starts with BEGIN:VCARD, and a plain lead detail with the raw
     * scannedcode in all other cases.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object child = l.getItemAtPosition(position);

        if(child.getClass() == Attendee.class) {
            Attendee attendeeModel = (Attendee) child;

            if(attendeeModel.isHeader())
                return;

            DataRow row = AppDatabase.getRowWhere("leads", "guid", attendeeModel.getId());

            if(row.hasKey("scannedregistrantid") && !row.getString("scannedregistrantid").equals("0") && AppDatabase.countWhere("registrant", "id", row.getString("scannedregistrantid")) > 0) {

                Intent intent = new Intent();
                intent.putExtra("id", row.getString("scannedregistrantid"));

                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.REGISTRANT, AppPrefs.getRawString("registrant_title_detail"));

            } else if(row.getStringOrDefault("scannedcode", "").startsWith("BEGIN:VCARD")) {
                // The detail screens get scannedcode even when the list cell was built from the
                // extra column.
                String description = row.getString("scannedcode");


                Intent intent = new Intent();
                intent.putExtra("vcard", description);

                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.ATTENDEE, AppPrefs.getRawString("attendee_title_detail"));

            } else {
                String description = row.getString("scannedcode");

                Intent intent = new Intent();
                intent.putExtra("description", description);

                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.LEAD, AppPrefs.getRawString("lead_title_detail"));
            }
        }
    }

    /**
     * The search item is shown only when the current adapter has rows, and the method returns
     * early while syncItem is unset.
     */
    private void updateMenuItems() {
        if(leadAdapter != null) {
            if(searchItem != null){
                searchItem.setVisible(leadAdapter.getCount() != 0);
            }
        }

        if(syncItem == null) {
            return;
        }

        int count = AppDatabase.countWhere("leads", "synced", "0");
    }

    /**
     * While any lead is still unsynced, the email button shows the not-synced icon and opens the
     * sync dialog instead, so email is offered only after every lead has synced; the button is
     * checked again on each onResume.
     */
    private void updateEmailButton() {
        if(AppDatabase.countWhere("leads", "synced", "0") != 0) {
            ViewUtils.setupTidyUpButton(this, R.id.email_button, R.drawable.ic_not_sync, AppPrefs.getRawString("general_action_mail"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerSyncDialog(LeadTrackingFragment2.this);
                }
            });
        } else {
            ViewUtils.setupTidyUpButton(this, R.id.email_button, R.drawable.icon_email, AppPrefs.getRawString("general_action_mail"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerSendEmail(LeadTrackingFragment2.this);
                }
            });
        }
    }

    /**
     * Static entry points that let the anonymous listeners and the rationale dialog callback reach
     * the private sendEmail and showSyncDialog on a given instance.
     */
    static void triggerSendEmail(LeadTrackingFragment2 fragment) {
        fragment.sendEmail();
    }

    static void triggerSyncDialog(LeadTrackingFragment2 fragment) {
        fragment.showSyncDialog();
    }
}
