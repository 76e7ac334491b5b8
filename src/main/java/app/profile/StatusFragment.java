/*
 * Lets the signed-in registrant write a status, sent as "mood" for the current event, and save it
 * to the server. initViews shows the avatar or initials and wires three preset labels that copy
 * their text into the input. It also adds a watcher that rebuilds the options menu on each edit,
 * so the save item is present only while the input is non-empty. Saving posts the text in a
 * background task; on success the returned data goes to the local sync parser and the screen
 * closes, otherwise the error is toasted. statusInput is shared by initViews, the menu and the
 * save action.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StatusFragment extends BaseFragment {

    /**
     * The only menu item this fragment adds; onOptionsItemSelected starts the upload only for this
     * id.
     */
    private int saveMenuId = 1;

    /**
     * Assigned in initViews, which runs from onViewCreated; onCreateOptionsMenu reads its text, so
     * menu creation relies on that assignment.
     */
    EditText statusInput;

    private void initViews() {
        // Looked up before the context check, so the field is assigned even when the rest of the
        // setup is skipped.
        statusInput = (EditText) rootView.findViewById(R.id.editText);

        Context context = getContext();
        if(context == null)
            return;

        DataRow registrant = LoginManager.getRegistrant(context);

        RoundedImageView riv = rootView.findViewById(R.id.image);
        TextView textView = rootView.findViewById(R.id.initial);
        // With an image URL, the rounded image shows with a white border of width 4 and the
        // initials view is hidden. Otherwise the initials built from firstname and name are shown
        // instead.
        if (registrant.hasValue("imageurl")) {
            riv.setVisibility(View.VISIBLE);
            riv.setBorderWidth(4);
            riv.setColor(Color.WHITE);
            textView.setVisibility(View.GONE);
            ImageUtil.showImage(riv, registrant.getString("imageurl",false));
        } else {
            riv.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(StringUtil.initials(registrant.getValue("firstname"), registrant.getValue("name")));
        }

        ViewTextHelper.setTextByIdAsHint(rootView, R.id.editText, "status_placeholder_whatsonyourmind");
        ViewTextHelper.setTextById(rootView, R.id.textView, "status_label_select_predefined_status");
        ViewTextHelper.setTextById(rootView, R.id.preset_1, "status_label_predefined_looking_to_network");
        ViewTextHelper.setTextById(rootView, R.id.preset_2, "status_label_predefined_having_great_time");
        ViewTextHelper.setTextById(rootView, R.id.preset_3, "status_label_predefined_busy");

        final TextView preset1 = (TextView) rootView.findViewById(R.id.preset_1);
        // Each preset background is cast to GradientDrawable, so the layout must give these views
        // a shape drawable. Its fill takes navbarColor and the text takes navigationColor.
        GradientDrawable preset1background = (GradientDrawable)preset1.getBackground();
        preset1background.setColor(AppPrefs.getInt("navbarColor"));
        preset1.setTextColor(AppPrefs.getInt("navigationColor"));
        preset1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the preset text and puts the cursor at the end so it can be extended. The
                // setText also fires the TextWatcher, which refreshes the menu.
                statusInput.setText(preset1.getText());
                statusInput.setSelection(statusInput.length());
            }
        });

        final TextView preset2 = (TextView) rootView.findViewById(R.id.preset_2);
        preset2.setTextColor(AppPrefs.getInt("navigationColor"));
        GradientDrawable preset2background = (GradientDrawable)preset2.getBackground();
        preset2background.setColor(AppPrefs.getInt("navbarColor"));
        preset2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same copy-and-move-cursor step as the first preset.
                statusInput.setText(preset2.getText());
                statusInput.setSelection(statusInput.length());
            }
        });

        final TextView preset3 = (TextView) rootView.findViewById(R.id.preset_3);
        preset3.setTextColor(AppPrefs.getInt("navigationColor"));
        GradientDrawable preset3background = (GradientDrawable)preset3.getBackground();
        preset3background.setColor(AppPrefs.getInt("navbarColor"));
        preset3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same copy-and-move-cursor step as the first preset.
                statusInput.setText(preset3.getText());
                statusInput.setSelection(statusInput.length());
            }
        });

        statusInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked once per fragment creation, with "detail" as the second part of the screen name.
        Analytics.trackScreen(this, Analytics.buildScreenName("90", "detail", null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only add item for non-empty status. Else nothing to save.
        if (!statusInput.getText().toString().equals(""))
            menu.add(0, saveMenuId, 0, AppPrefs.getRawString("status_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse rule as in the interests screen: inflate when
        // NetworkState.isNotPlainGroupChild says so, otherwise detach the cached view from its old
        // parent before returning it.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_status, container, false);
        } else {
            viewReused = true;
            // Delete from group so it can be added again
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The text is read when execute is called, so later edits do not change what is sent.
        if (item.getItemId() == saveMenuId) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Shown before the background request; onPostExecute dismisses it whatever the
                    // outcome.
                    if (progressDialog != null)
                        progressDialog.show();
                }

                @Override
                protected String doInBackground(String... statuses) {
                    String error = null;
                    Context context = getContext();
                    // A detached fragment has no context for the registrant or request, so a
                    // generic error is returned.
                    if(context == null)
                        return "Something went wrong";

                    DataRow registrant = LoginManager.getRegistrant(context);

                    List<NameValuePair> post = new ArrayList<NameValuePair>();
                    post.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                    post.add(new BasicNameValuePair("registrantid", registrant.getValue("id")));
                    post.add(new BasicNameValuePair("mood", statuses[0]));
                    String result = ServerApi.postAuthenticated("mood/update", post, context);
                    // An empty response means a connection problem; a non-"200" status uses the
                    // server's "error" field, and parse failures or missing keys give the generic
                    // error.
                    if (result.equals("")) {
                        error = AppPrefs.getRawString("general_alert_message_please_check_your_connection");
                    } else {
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getString("status").equals("200")) {
                                JSONObject data = response.getJSONObject("data");
                                // The returned data object is passed to JsonSyncParser2 under the
                                // "mood" name before the screen closes.
                                JsonSyncParser2.parseNamedRecord("mood", data);

                                // Analytics
                                AnalyticsTracker.instance.trackActionWithExtra("updatestatus", "registrant", registrant.getValue("id"), statuses[0]);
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

                    // On success the fragment pops back. On failure it stays open with the text
                    // intact, so the user can retry.
                    if (error == null) {
                        // Close the modal
                        NavigationUtils.goBack(StatusFragment.this);
                    } else {
                        // Saving failed
                        Context context = getContext();
                        if (context != null)
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(statusInput.getText().toString());
        }

        // Delegates to super after any handling, including for ids other than save.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Declares menu participation before initViews wires the watcher that invalidates the
        // menu.
        setHasOptionsMenu(true);

        initViews();
    }
}
