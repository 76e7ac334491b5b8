/*
 * Shows the signed-in registrant's interests for the current event as rounded labels in a flexbox.
 * Users add interests by typing comma-separated text, and remove them in an edit mode.
 * loadInterests rebuilds the whole area from non-deleted rows in the local "interests" table. It
 * runs when the view is created, when edit or done is picked from the menu, and after every
 * successful server add or delete, so the screen always reflects the local table. The editing flag
 * is shared by the label builder, the input field and the options menu. Server calls run in
 * AsyncTasks that return null on success or an error text to toast.
 */
package app.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InterestsFragment extends BaseFragment {

    /**
     * Menu item ids for the two toggle actions; onCreateOptionsMenu adds at most one of them, and
     * onOptionsItemSelected compares against both to switch editing.
     */
    private int editMenuId = 1;
    private int doneMenuId = 2;
    /**
     * When true, each label gets a trailing X and deletes on tap, and the input field is hidden;
     * loadInterests forces it back to false once no interests remain.
     */
    boolean editing;
    /**
     * Set while an add-failure toast has just been shown and cleared 5 seconds later, so failures
     * inside that window show no further toast.
     */
    boolean toastShown;

    private void loadInterests() {
        Context context = getContext();
        // Everything below needs a context for queries and views, so a detached fragment skips the
        // rebuild entirely.
        if (context == null)
            return;

        DataRow registrant = LoginManager.getRegistrant(context);
        // Filters on the deleted flag, the current event id and the registrant's id; rows marked
        // deleted locally stay in the table but drop out here.
        List<DataRow> results = AppDatabase.queryWhere("interests", "isdeleted = '0' AND eventid = '" + EventManager.getInstance().getEventId() + "' AND registrantid", registrant.getValue("id"));
        Activity activity = getActivity();
        // Asks the activity to rebuild the menu so onCreateOptionsMenu recounts rows and picks
        // edit, done or nothing.
        if (activity != null)
            activity.invalidateOptionsMenu();

        if (results.size() == 0) {
            // With nothing left to delete, edit mode is dropped; this also makes the input field
            // visible again further down.
            editing = false;
            ViewTextHelper.setTextById(rootView, R.id.empty_center_msg, "interests_placeholder_center");
        } else {
            ViewUtils.hideView(R.id.empty_center_msg, rootView);
        }

        ViewTextHelper.setTextByIdAsHint(rootView, R.id.et_interests, "interests_placeholder_add");

        FlexboxLayout flexboxLayout = (FlexboxLayout) rootView.findViewById(R.id.flexbox);
        // Clearing first means repeated refreshes replace the labels instead of appending
        // duplicates.
        flexboxLayout.removeAllViews();
        flexboxLayout.setFlexDirection(FlexDirection.ROW);

        if(results.size() == 0){
            // With no rows, the container holds only three grey, disabled sample labels, so it is
            // marked not important for accessibility.
            flexboxLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            StatusLabel skelete = new StatusLabel(context, AppPrefs.getRawString("interests_placeholder_interest_1"), Color.parseColor("#bbbbbb"), Color.WHITE, StatusLabel.CornerStyle.ROUND);
            skelete.setPadding(30,30,30,30);
            skelete.setEnabled(false);
            flexboxLayout.addView(skelete);
            skelete = new StatusLabel(context, AppPrefs.getRawString("interests_placeholder_interest_2"), Color.parseColor("#bbbbbb"), Color.WHITE, StatusLabel.CornerStyle.ROUND);
            skelete.setPadding(30,30,30,30);
            skelete.setEnabled(false);
            flexboxLayout.addView(skelete);
            skelete = new StatusLabel(context, AppPrefs.getRawString("interests_placeholder_interest_3"), Color.parseColor("#bbbbbb"), Color.WHITE, StatusLabel.CornerStyle.ROUND);
            skelete.setPadding(30,30,30,30);
            skelete.setEnabled(false);
            flexboxLayout.addView(skelete);
        }

        for (final DataRow interest : results) {
            // A row with no name still produces a label, with empty text.
            String name = interest.getValueOr("name","");
            if(editing)
                name += "      X";

            StatusLabel interestLabel = new StatusLabel(context, name, AppPrefs.getInt("navigationColor"), AppPrefs.getInt("navbarColor"), StatusLabel.CornerStyle.ROUND);
            interestLabel.setPadding(30, 30, 30, 30);
            if (editing) {
                // Only in edit mode does a label get a click listener; outside it, tapping does
                // nothing.
                interestLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AsyncTask<DataRow, Void, String>() {
                            @Override
                            protected String doInBackground(DataRow... interests) {
                                String error = null;
                                Context context = getContext();
                                // If the fragment detached before the task ran, there is no
                                // context for the registrant or request, so a generic error is
                                // returned.
                                if (context == null)
                                    return "Something went wrong";

                                DataRow registrant = LoginManager.getRegistrant(context);

                                List<NameValuePair> post = new ArrayList<NameValuePair>();
                                post.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                                post.add(new BasicNameValuePair("registrantid", registrant.getValue("id")));
                                post.add(new BasicNameValuePair("interestid", interests[0].getValueOr("id","")));
                                String result = ServerApi.postAuthenticated("interest/delete", post, context);
                                // An empty response from postAuthenticated is treated as a
                                // connection problem and mapped to the localized connection
                                // message.
                                if (result.equals("")) {
                                    error = AppPrefs.getRawString("general_alert_message_please_check_your_connection");
                                } else {
                                    try {
                                        JSONObject response = new JSONObject(result);
                                        // The status is compared as the string "200"; any other
                                        // value uses the server's "error" field. A malformed body
                                        // or missing key throws into the catch and becomes the
                                        // generic error.
                                        if (response.getString("status").equals("200")) {
                                            // Analytics
                                            AnalyticsTracker.instance.trackActionWithExtra("removeinterest", "registrant", registrant.getValue("id"), interests[0].getValueOr("name",""));
                                        } else {
                                            error = response.getString("error");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        error = "Something went wrong";
                                    }
                                }

                                return error;
                            }

                            @Override
                            protected void onPostExecute(String error) {
                                super.onPostExecute(error);

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                                // The local row is only marked deleted after the server confirmed.
                                // The soft delete sets isdeleted to "1", which the query in
                                // loadInterests filters out, and the refresh then rebuilds the
                                // labels without it.
                                if (error == null) {
                                    // Delete local version

                                    ContentValues values = new ContentValues();
                                    values.put("isdeleted", "1");
                                    AppDatabase.updateWhere("interests", values, "id = '" + interest.getValue("id") + "'");

                                    refreshInterests(InterestsFragment.this);
                                } else {
                                    // removal failed
                                    if (getContext() != null)
                                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute(interest);
                    }
                });
            }

            flexboxLayout.addView(interestLabel);
        }

        // Margins are applied after all children, placeholders included, have been added. Each
        // child's FlexboxLayout.LayoutParams only exists once the child is inside the layout,
        // which the cast relies on.
        for (int i = 0; i < flexboxLayout.getChildCount(); i++) {
            View child = flexboxLayout.getChildAt(i);
            FlexboxLayout.LayoutParams lp =
                    (FlexboxLayout.LayoutParams) child.getLayoutParams();
            lp.setMargins(10, 10, 10, 10);
            child.setLayoutParams(lp);
        }

        EditText editText = (EditText) rootView.findViewById(R.id.et_interests);
        // In edit mode the user can only delete, so the input is hidden. Otherwise it is a
        // single-line field whose Done action submits the text.
        if(editing){
            editText.setVisibility(View.GONE);
        } else {
            editText.setVisibility(View.VISIBLE);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine();
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    String searchQuery = v.getText().toString();
                    // Masking with IME_MASK_ACTION keeps only the action bits. Only Done with
                    // non-empty text submits; anything else returns false so default handling
                    // runs.
                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE && !searchQuery.equals(""))
                    {
                        // For example, "design, , ux" splits into "design", " " and " ux". The
                        // blank piece is skipped after trimming, so two separate add requests are
                        // sent.
                        String[] interestsStrings = searchQuery.split(",");
                        for(int i = 0; i < interestsStrings.length; i++){
                            final String interestString = interestsStrings[i].trim();
                            if(!interestString.equals("")) {

                                // Each piece runs in its own task, so one failure does not stop
                                // the others, and each success triggers its own refresh.
                                new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();

                                        // Several pieces start tasks back to back; the isShowing
                                        // check avoids showing a dialog that is already visible.
                                        if (progressDialog != null && !progressDialog.isShowing())
                                            progressDialog.show();
                                    }

                                    @Override
                                    protected String doInBackground(String... statuses) {
                                        String error = null;
                                        Context context = getContext();
                                        // If the fragment detached before the task ran, there is
                                        // no context, so a generic error is returned.
                                        if (context == null)
                                            return "Something went wrong";

                                        DataRow registrant = LoginManager.getRegistrant(context);

                                        List<NameValuePair> post = new ArrayList<NameValuePair>();
                                        post.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                                        post.add(new BasicNameValuePair("registrantid", registrant.getValue("id")));
                                        post.add(new BasicNameValuePair("interest", statuses[0]));
                                        String result = ServerApi.postAuthenticated("interest/add", post, context);
                                        // Same result handling as the delete task: empty means a
                                        // connection message, a non-"200" status uses the server
                                        // error, and parse failures give the generic text.
                                        if (result.equals("")) {
                                            error = AppPrefs.getRawString("general_alert_message_please_check_your_connection");
                                        } else {
                                            try {
                                                JSONObject response = new JSONObject(result);
                                                if (response.getString("status").equals("200")) {
                                                    JSONObject data = response.getJSONObject("data");
                                                    // The returned data object is passed to
                                                    // JsonSyncParser2 under the "interests" name before
                                                    // the refresh reads the local table.
                                                    JsonSyncParser2.parseNamedRecord("interests", data);

                                                    // Analytics
                                                    AnalyticsTracker.instance.trackActionWithExtra("addinterest", "registrant", registrant.getValue("id"), statuses[0]);
                                                } else {
                                                    error = response.getString("error");
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                error = "Something went wrong";
                                            }
                                        }

                                        return error;
                                    }

                                    @Override
                                    protected void onPostExecute(String error) {
                                        super.onPostExecute(error);

                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        if (error == null) {
                                            // Remove editText contents
                                            v.setText("");
                                            // The field is cleared through v, the view that raised
                                            // the Done action, on every successful piece.
                                            refreshInterests(InterestsFragment.this);
                                        } else {
                                            // Adding failed
                                            if (!toastShown) {
                                                /**
                                                 * We put interests in a comma separated string. When a comma is found, we loop through the array. If interest1 fails, interest2 throws the same error.
                                                 * SO this line wil only show one error message every 5 seconds.
                                                 */
                                                toastShown = true;
                                                if (getContext() != null)
                                                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                                // onPostExecute runs on the main thread, so this
                                                // Handler is bound to it and the 5000 ms reset runs
                                                // there too.
                                                final Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toastShown = false;
                                                    }
                                                }, 5000);
                                            }
                                        }
                                    }
                                }.execute(interestString);
                            }
                        }
                        // Consumes the Done action once all requests for the non-blank pieces have
                        // been started.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Takes the fragment explicitly so the anonymous tasks can trigger a full rebuild through one
     * static entry point.
     */
    static void refreshInterests(final InterestsFragment instance) {
        instance.loadInterests();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked once per fragment creation, not on every view rebuild or refresh.
        Analytics.trackScreen(this, Analytics.buildScreenName("90", "list", null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Context context = getContext();
        if (context == null)
            return;

        DataRow registrant = LoginManager.getRegistrant(context);
        // Uses the same filter as loadInterests, but only counts rows. With zero rows neither edit
        // nor done is added, so the menu stays empty.
        long results = AppDatabase.countWhere("interests", "isdeleted = '0' AND eventid = '" + EventManager.getInstance().getEventId() + "' AND registrantid", registrant.getValue("id"));

        if (results != 0) {
            // There are interests, so show edit/done button
            if (editing)
                menu.add(0, doneMenuId, 0, AppPrefs.getRawString("interests_action_done")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            else
                menu.add(0, editMenuId, 0, AppPrefs.getRawString("interests_action_edit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh layout is inflated only when NetworkState.isNotPlainGroupChild reports so for
        // the cached rootView. Otherwise the view is reused, and it must first leave its old
        // parent, because a view already attached to a parent cannot be added to another.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_interests, container, false);
        } else {
            viewReused = true;
            // Delete from group so it can be added again
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item id leaves editing as it is but still reloads before passing the item to
        // super.
        if (item.getItemId() == editMenuId)
            editing = true;
        else if (item.getItemId() == doneMenuId)
            editing = false;

        // If edit/done has been pressed, the interests view needs to be recreated
        loadInterests();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input field above it
        // stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Declares menu participation before loadInterests runs, since loadInterests itself
        // invalidates the menu.
        setHasOptionsMenu(true);

        loadInterests();
    }
}
