/*
 * Shows a list of registrants the user can tick and returns the ticked ids to the caller. A
 * "participants" int array in the arguments seeds the selection, and once the view exists the list
 * is filled from local conversation data. Submitting a non-empty search runs RegistrantSearchTask
 * against "registrant/searchChat". When that task completes, the list is rebuilt from the
 * tmp_registrant table, while an empty submission restores the conversation list. Row taps toggle
 * ids in selectedIds, ParticipantAdapter draws checkboxes from that same list, and menu item 1
 * sends the ids back as "registrant_ids" with RESULT_OK before leaving the screen.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import appsettings.AppPrefs;
import callbacks.ActionCallback;
import inbox.LoginManager;
import tasks.RegistrantSearchTask;

public class ParticipantPickerFragment extends GridListFragment implements SearchMenuHelper.FilterTarget {
    /**
     * Ids of the ticked registrants, in the order they were ticked. The click handler, the
     * adapter's checkbox binding and the save action all read this list, so it is the single
     * source of selection state.
     */
    protected List<Integer> selectedIds = new ArrayList<>();
    private SearchMenuHelper searchHelper;

    public ParticipantPickerFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected, so neither search nor the save action would appear.
        setHasOptionsMenu(true);
        
        Bundle o = getArguments();

        String conversationId = o != null ? o.getString("conversationId") : null;

        Bundle b = getArguments();
        // Preselects registrants passed by the caller. For example, an array {4, 9} makes
        // selectedIds [4, 9], so those rows render already checked.
        if (b != null && b.containsKey("participants")) {
            int[] ids = b.getIntArray("participants");
            for (int id : ids) {
                selectedIds.add(id);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The helper inflates the search menu and calls back into this fragment through
        // FilterTarget, which drives applyQuery and onQuerySubmitted.
        searchHelper = new SearchMenuHelper(getContext(), this);
        searchHelper.inflateMenu(menu, inflater);

        Context context = getContext();
        if (context != null) {
            // Item id 1 is the save action matched in onOptionsItemSelected. It is only added
            // while the fragment has a context, and it is kept permanently in the action bar.
            menu.add(Menu.NONE, 1, Menu.NONE, AppPrefs.getRawString("inbox_action_save"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view recreation. On reuse it is detached from its
        // previous parent, because a view attached to two parents would throw when added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_add_participants, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Intent extras take a primitive array, so the Integer list is unboxed element by
            // element. For example, [4, 9] becomes int[]{4, 9}.
            int[] intArray = new int[selectedIds.size()];

            for (int i = 0; i < intArray.length; i++) {
                intArray[i] = selectedIds.get(i);
            }

            Intent i = new Intent();
            i.putExtra("registrant_ids", intArray);
            forwardResult(Activity.RESULT_OK, i);
            // After the result is forwarded, the picker closes itself through the activity's back
            // handling.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        if (context != null) {
            // The first list shown is the suggested set of conversation participants, not search
            // results.
            loadChatParticipants(context);
        }
    }

    @Override
    public void applyQuery(CharSequence query, int listSizeAfterFilter) {
        // Only a cleared query changes the screen, swapping in the "start typing" placeholder.
        // Typed text leaves the current list as it is.
        if (query.toString().equals("")) {
            showEmptyState();
        }
    }

    @Override
    public void onQuerySubmitted(String query) {
        // An empty submission reloads the suggested participants, and any other text triggers a
        // remote search.
        if (query.equals("")) {
            loadChatParticipants(getContext());
        } else {
            // The callback shows the inherited progressDialog while the search runs. On success it
            // dismisses the dialog and rebuilds the list from tmp_registrant through
            // refreshTempRegistrants.
            ActionCallback linkCallback = new ActionCallback() {
                @Override
                public void onStarted() {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onCompleted() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    refreshTempRegistrants(ParticipantPickerFragment.this, getContext());
                }

                @Override
                public void onFailed(String errorMessage) {
                    // On failure only the dialog is dismissed, so the list keeps whatever rows it
                    // had before the search.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };

            // The query text is passed to execute, and the endpoint path selects the chat-specific
            // registrant search.
            new RegistrantSearchTask(linkCallback, getActivity(), "registrant/searchChat", null).execute(query);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object item = l.getItemAtPosition(position);
        // Rows that are not Attendee objects are ignored and do not refresh the adapter.
        if (item instanceof Attendee) {
            Attendee a = (Attendee) item;
            try {
                // A non-numeric id throws here and is caught below, which leaves the selection
                // unchanged.
                int registrantId = Integer.parseInt(a.getId());

                if (selectedIds.contains(registrantId)) {
                    // The cast makes List.remove(Object) remove the value instead of the element
                    // at index registrantId. For example, id 42 with three selections would
                    // otherwise be treated as an index.
                    selectedIds.remove((Integer)registrantId);
                } else {
                    selectedIds.add(registrantId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds the list from search results held in tmp_registrant. It keeps rows for the current
     * event that have a first or last name, are visible in chat and not deleted, and are not the
     * logged-in registrant, sorted by full name.
     */
    private void loadTempRegistrants(Context context) {
        if (context != null) {
            hideEmptyState();

            Separator verticalSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);

            verticalSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            verticalSeparator.setText(AppPrefs.getRawString("inbox_label_suggested_contacts"));

            String eventId = EventManager.getInstance().getEventId();
            List<Object> registrants = null;

            // IFNULL turns a missing name part into '' before joining with a space. For example,
            // firstname null and name "Lee" give full_name " Lee".
            String queryString = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name" +
                    " FROM tmp_registrant as registrant WHERE (registrant.firstname != '' OR registrant.name != '')" +
                    " AND id != '" + LoginManager.getRegistrant(context).getString("id", "") + "'" +
                    " AND eventid = '" + eventId + "'" +
                    " AND visibleinchat = 1 AND isdeleted = 0 ORDER BY full_name";

            // List rows are built from the full_name and imageurl columns that the query selects.
            ListBuilder.ColumnMapping columnMapping = new ListBuilder.ColumnMapping("full_name", null, "imageurl");

            registrants = ListBuilder.buildList(queryString, columnMapping, false);

            // When nothing matches, an alert is shown and the previous adapter stays in place, so
            // the old rows remain visible.
            if (registrants.size() == 0) {
                DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString("inbox_error_no_results"));
            } else {
                Attendee.FilterableAdapter listAdapter = new ParticipantAdapter(context, registrants);
                listAdapter.setCellLayout(R.layout.cell_tcobject_compact);
                setListAdapter(listAdapter);
            }
        }
    }

    /**
     * Hides the no-content placeholder and shows the suggestions separator, ready for a list to be
     * displayed.
     */
    private void hideEmptyState() {
        View view = rootView.findViewById(R.id.no_content);
        view.setVisibility(View.GONE);

        view = rootView.findViewById(R.id.suggestedContactsSeparator);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the separator and fills the placeholder with the "start typing" text and the search
     * image. The list adapter is not touched.
     */
    private void showEmptyState() {
        View view = rootView.findViewById(R.id.suggestedContactsSeparator);
        view.setVisibility(View.GONE);

        ViewTextHelper.setTextById(rootView, R.id.no_content_text, "inbox_label_start_typing");

        ImageView emptyImageView = (ImageView) rootView.findViewById(R.id.no_content_img);
        emptyImageView.setImageResource(R.drawable.placeholder_search_contacts);

        view = rootView.findViewById(R.id.no_content);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Lists distinct registrants, via GROUP BY registrant.id, who have status 'joined' in any
     * conversation of the current event. The logged-in registrant is excluded, and rows are
     * ordered by last name then first name, capped at 15. Unlike the search loader, an empty
     * result sets an empty adapter without an alert.
     */
    private void loadChatParticipants(Context context) {
        if (context != null) {
            hideEmptyState();

            Separator verticalSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);

            verticalSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            verticalSeparator.setText(AppPrefs.getRawString("inbox_label_suggested_contacts"));

            String eventId = EventManager.getInstance().getEventId();
            List<Object> registrants = null;

            String queryString = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name" +
                    " FROM registrant JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id" +
                    " JOIN conversation ON conversationparticipant.conversationid = conversation.id" +
                    " WHERE conversationparticipant.status = 'joined' AND conversation.eventid = '" + eventId + "'" +
                    " AND registrant.id != '" + LoginManager.getRegistrant(context).getString("id", "") + "'" +
                    " GROUP BY registrant.id" +
                    " ORDER BY registrant.name, registrant.firstname LIMIT 15";

            ListBuilder.ColumnMapping columnMapping = new ListBuilder.ColumnMapping("full_name", null, "imageurl");

            registrants = ListBuilder.buildList(queryString, columnMapping, false);

            Attendee.FilterableAdapter listAdapter = new ParticipantAdapter(context, registrants);
            listAdapter.setCellLayout(R.layout.cell_tcobject_compact);
            setListAdapter(listAdapter);
        }
    }

    /**
     * Forwards to loadTempRegistrants for the given fragment instance. The search callback reloads
     * through this method.
     */
    static void refreshTempRegistrants(ParticipantPickerFragment participantPickerFragment, Context context) {
        participantPickerFragment.loadTempRegistrants(context);
    }

    /**
     * Reuses the attendee cells and binds each row's checkbox from selectedIds, so check marks
     * follow the selection rather than any view state.
     */
    private class ParticipantAdapter extends Attendee.FilterableAdapter {

        public ParticipantAdapter(Context context, List attendees) {
            super(context, attendees);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Object item = getItem(position);
            if (item instanceof Attendee) {
                Attendee a = (Attendee) item;
                // The id is parsed the same way as in onListItemClick, so the checkbox state
                // matches the values that clicks add and remove.
                int registrantId = Integer.parseInt(a.getId());

                CheckBox cb = (CheckBox) view.findViewById(uk.co.chrisjenx.calligraphy.R.id.checkbox);
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    // Checked state is set on every bind because a recycled convertView may still
                    // show the previous row's state.
                    cb.setChecked(selectedIds.contains(registrantId));
                }
            }

            return view;
        }
    }

}
