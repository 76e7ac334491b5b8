/*
 * Shows the attendees currently chosen as invitees and opens InviteeListFragment to change them,
 * passing itself as the InviteeCallback. The invitee string comes from the arguments at first, and
 * later from the picker through the request-786 result or onInviteesChanged. An empty string makes
 * this screen go back at once; otherwise loadSelected shows the matching rows from the local
 * attendees table. canGoBack always forwards the current string as RESULT_OK.
 */
package app.attendees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedInviteesFragment extends GridListFragment implements InviteeListFragment.InviteeCallback  {

    /**
     * Set once the picker has reported a selection. It stops J0 from overwriting invitees with the
     * arguments, which still hold the original string.
     */
    private boolean fromCallback;
    private String eventId;
    private String invitees;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (viewReused) return;

        // Reloads the list from the string the picker returned, without reading the arguments or
        // opening the picker again.
        if (fromCallback) {
            loadSelected();
            return;
        }

        eventId = getArguments().getString("eventid");
        invitees = getArguments().getString("invitees");
        // When no invitees exist yet, the picker opens straight away instead of showing an empty
        // list.
        if (invitees== null|| invitees.isEmpty()) {
            launchPicker();
        } else {
            loadSelected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker closes this screen too. A confirmed but empty selection first
        // forwards that empty string through canGoBack and then goes back.
        if (requestCode == 786 && resultCode == Activity.RESULT_CANCELED) {
            NavigationUtils.goBack(SelectedInviteesFragment.this);
        }
        if (requestCode == 786 && resultCode == Activity.RESULT_OK) {
            invitees  = data.getStringExtra("invitees");
            if (invitees!= null && !invitees.isEmpty()) {
                loadSelected();
            } else {
                canGoBack();

                NavigationUtils.goBack(SelectedInviteesFragment.this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item id 18987 is what onOptionsItemSelected checks to reopen the picker.
        MenuItem item = menu.add(0, 18987, 0,  AppPrefs.getRawString("meetingrequest_action_add_new"));

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view is inflated only when isNotPlainGroupChild holds. Otherwise the existing
        // view is detached from its old parent and viewReused is set, so J0 returns early.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  18987) {
            launchPicker();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TCActivity a = (TCActivity) getActivity();

        a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean canGoBack() {
        // Always forwards RESULT_OK, even when invitees is null or empty.
        Intent intent = new Intent();
        intent.putExtra("invitees", invitees);
        forwardResult(Activity.RESULT_OK, intent);
        return super.canGoBack();
    }

    /**
     * InviteeListFragment calls this on both confirm and cancel. An empty selection forwards the
     * result and leaves this screen; a non-empty one is loaded on the next J0 because fromCallback
     * is set.
     */
    @Override
    public void onInviteesChanged(String invitees) {
        fromCallback = true;
        this.invitees = invitees;
        if (invitees== null|| invitees.isEmpty()) {
            canGoBack();

            NavigationUtils.goBack(SelectedInviteesFragment.this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee item = (Attendee) l.getItemAtPosition(position);
        Intent i = new Intent();
        i.putExtra("id", item.getId());
        NavigationUtils.openActivity(getActivity(), i, NavigationUtils.attendeeFragmentName, AppPrefs.getRawString("attendee_title_detail"));
    }

    /**
     * The arguments match what InviteeListFragment.J0 reads. The same request code 786 is matched
     * in onActivityResult.
     */
    private void launchPicker() {
        Intent i = new Intent();
        i.putExtra("invitees", invitees);
        i.putExtra("eventid", eventId);
        i.putExtra("interface", this);
        NavigationUtils.startForResult(getActivity(),i, NavigationUtils.inviteeFragmentName, AppPrefs.getRawString("meetingrequest_label_invitees"), 786);
    }
    /**
     * Adds one CAST(? AS NUMERIC) placeholder per non-blank trimmed id. For example, " 12, ,40"
     * gives two placeholders and the args [eventId,"12","40"]. Adding 0 to id compares the column
     * numerically as well, so "012" matches 12. With no ids the IN list is empty and SQLite
     * returns no rows.
     */
    private void loadSelected() {
        List<String> args = new ArrayList<String>();
        args.add(eventId);
        StringBuilder placeholders = new StringBuilder();
        if (invitees != null) {
            for (String inviteeId : invitees.split(",")) {
                String trimmed = inviteeId.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("CAST(? AS NUMERIC)");
                args.add(trimmed);
            }
        }
        List<DataRow> rows = AppDatabase.rawQueryList(
                "SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == ? AND id + 0 IN (" + placeholders + ") ORDER BY name COLLATE NOCASE",
                args.toArray(new String[0]));

        List<Attendee> attendees = new ArrayList<Attendee>();
        for (DataRow row : rows) {
            String id = row.getHtml("id");
            String name = row.getHtml("name");
            attendees.add(new Attendee(id, name,null,null,null));
        }

        setListAdapter(new Attendee.FilterableAdapter(getActivity(), attendees));
    }
}
