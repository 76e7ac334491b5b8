/*
 * Shows the signed-in attendee's profile screen for one event, built from local database rows and
 * app preferences, with a fresh copy of the registrant fetched from the server on each resume.
 * onResume starts loadProfileFromServer and also calls updateProfileViews at once, so the screen
 * is drawn from cached rows first and redrawn when the background request finishes. The push
 * switch hands registration or unregistration to BackgroundTaskUtil, with doTask and
 * onTaskComplete as its callback pair, and a false result flips the switch back. A floating
 * button, set up only when the event has a digital pass URL, opens and closes a popup, with the
 * open state kept in passPopupClosed. Logout goes through one or two confirmation dialogs before
 * the hosting activity is restarted or finished.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.checkin2.CheckinUi;
import app.contacts.network.BaseRepository;
import app.database.AppDatabase;
import callbacks.ActionCallback;
import app.localization.LocalizationManager;
import profile.DiscoverableSettings;
import app.settings.PushRegistration;
import appsettings.AppPrefs;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import inbox.LoginManager;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LinkLauncher;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.QrCodeEncoder;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoCell;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own background-task callback for the push switch and is passed as the BaseRepository
 * callback to DiscoverableSettings.
 */
public class MyProfileFragment extends BaseFragment implements BackgroundTaskUtil.TaskCallback, BaseRepository {

    /**
     * Read from the "eventid" argument in updateProfileViews and reused by onActivityResult; it
     * stays null until updateProfileViews has run once.
     */
    private String eventId;
    /**
     * Replaced with LoginManager's current user on each updateProfileViews call that has a
     * context.
     */
    private DataRow currentUser;
    /**
     * True while the digital pass popup is hidden; both the delayed button handler and the popup's
     * dismiss listener write it, so the two paths agree on the state.
     */
    private boolean passPopupClosed = true;
    /**
     * Taken from the event row's "androiddigitalpass" value; when it is null or empty the floating
     * button is never set up.
     */
    private String digitalPassUrl;
    /**
     * Looked up only when a digital pass URL exists; the click handler and the popup dismiss
     * listener both use it.
     */
    private FloatingActionButton digitalPassButton;
    private View backgroundDimmer;
    /**
     * A new popup is built on each open; it is null before the first open, which the close branch
     * checks before dismissing.
     */
    PopupWindow digitalPassPopup;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports the screen to analytics once the hosting activity exists.
        Analytics.trackScreen(MyProfileFragment.this, Analytics.buildScreenName("90", "list", null));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login finished without result data: hand the event and launcher back and close
        if (resultCode == 415 && data == null) {
            // Builds a replacement intent: for example, a "launcherid" argument of "12" gives a
            // "linktomodule" value of "/launcherId:12", alongside the stored event id.
            data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data);
            getActivity().finish();
        }

        // The superclass receives the replacement intent when one was built, after finish has been
        // requested.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance; on later calls it is detached from
        // its old parent, because a view can belong to only one parent, and viewReused records the
        // reuse.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            viewReused = true;

            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public Object doTask(String method, Object data) {
        // Runs off the main thread through BackgroundTaskUtil; data is the switch state passed at
        // 187, and any non-Boolean input returns null, which onTaskComplete ignores.
        if (data instanceof Boolean) {
            Boolean pushEnabled = (Boolean) data;

            if (pushEnabled)
                return PushRegistration.register();
            else 
                return PushRegistration.unregister(getActivity());
        }
        return null;
    }

    @Override
    public void onTaskPreExecute(String method) { }

    @Override
    public void onTaskCancelled(String method, Object data) { }

    @Override
    public void onTaskComplete(String method, Object data) {
        // Only a false answer undoes the switch; null or true leaves it as the user set it.
        if (data != null && data instanceof Boolean) {
            boolean answer = (boolean) data;

            if (!answer) {
                SwitchCompat sw = (SwitchCompat) rootView.findViewById(R.id.switchview);
                // The listener is detached around setChecked so that undoing the toggle does not
                // call onPushPermissionChanged and start another task, then it is put back.
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(!sw.isChecked());
                sw.setOnCheckedChangeListener(pushSwitchListener);
            }
        }
    }

    @Override
    public void onResume() {
        // The background fetch and the immediate redraw both end in updateProfileViews, so on
        // resume the views are built twice: once from cached rows and again after the server
        // reply.
        super.onResume();
        loadProfileFromServer();
        AnalyticsTracker.instance.trackView("launcher", getArguments().getString("launcherid", null));
        updateProfileViews();
    }

    /**
     * Kept in a field so the same instance can be detached and reattached around programmatic
     * toggles.
     */
    private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onPushPermissionChanged(buttonView, isChecked);
        }
    };

    private void onPushPermissionChanged(CompoundButton buttonView, boolean isChecked) {
        // Offline toggles are undone straight away with the same detach-and-reattach pattern; no
        // analytics event is sent and no task is started.
        if (!NetworkState.isConnected()) {
            Toast.makeText(getContext(), AppPrefs.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!buttonView.isChecked());
            buttonView.setOnCheckedChangeListener(pushSwitchListener);
            return;
        }

        // Uses EventManager's current event id rather than the eventId field read from the
        // arguments.
        AnalyticsTracker.instance.trackAction("pushpermission", "event", EventManager.getInstance().getEventId(),
                isChecked ? "enabled" : "disabled");
        // The new checked state is the task data; doTask picks register or unregister from it.
        BackgroundTaskUtil.executeWithLifecycle(this, this, "MyProfileAllowPushTask", isChecked);
    }

    private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Hands the new state and this fragment to DiscoverableSettings; the switch is not
            // changed back here whatever the outcome.
            DiscoverableSettings.fetchWithCallback(MyProfileFragment.this.getActivity(), MyProfileFragment.this, isChecked);
        }
    };

    /**
     * Works on getView() and does nothing when the fragment has no view yet; it runs last in
     * updateProfileViews, so colours are set after the texts are filled.
     */
    private void applyHeaderColors() {
        // Apply Header Colors
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.header).setBackgroundColor(AppPrefs.getColor("titleBackgroundColor"));

            ((TextView) view.findViewById(R.id.name)).setTextColor(AppPrefs.getColor("titleFontColor"));
            ((TextView) view.findViewById(uk.co.chrisjenx.calligraphy.R.id.title)).setTextColor(AppPrefs.getColor("titleFontColor"));
            ((TextView) view.findViewById(R.id.company)).setTextColor(AppPrefs.getColor("titleFontColor"));
        }
    }

    /**
     * Posts the current registrant id and EventManager's event id to "profile/get"; on status
     * "200" the "data" object is stored through JsonSyncParser2.parseRegistrant, and whatever the
     * outcome onPostExecute redraws the screen.
     */
    private void loadProfileFromServer() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = getContext();

                // A null context means the fragment is no longer attached; the request is skipped,
                // but onPostExecute still runs updateProfileViews.
                if (context != null) {
                    DataRow profile = LoginManager.getCurrentUser(context);
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("registrantid", profile.get("id")));
                    nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                    String serverStats = ServerApi.post("profile/get", nvps, context);

                    // Any parse failure, a missing "status" or "data" key included, is printed and
                    // swallowed, leaving the local registrant row as it was.
                    try {
                        JSONObject jsonObject = new JSONObject(serverStats);
                        String status = jsonObject.getString("status");

                        // The status is compared as the string "200", not as a number.
                        if (status.equals("200")) {
                            jsonObject = jsonObject.getJSONObject("data");

                            JsonSyncParser2.parseRegistrant(jsonObject);

                        } else {
                            jsonObject.getString("error");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                updateProfileViews();
            }
        }.execute();

    }

    /**
     * Reads the event id argument and three database rows, then fills the header and containers 0
     * to 6 in order; each container is cleared before cells are added, so repeated calls from
     * onResume and onPostExecute do not stack duplicate cells.
     */
    public void updateProfileViews() {

        eventId = getArguments().getString("eventid");
        Context context = getContext();
        DataRow myProfilesettings = AppDatabase.getFirstRow("myprofilesettings", "eventid", eventId);
        DataRow app = AppDatabase.getFirstRow("app", "id", AppConstants.APP_ID);
        DataRow eventData = AppDatabase.getFirstRow("events", "id", eventId);
        // The event row is read before the context check, so the digital pass section at the end
        // runs even when the fragment has no context.
        digitalPassUrl = eventData.get("androiddigitalpass");

        // Every section except the digital pass button and the header colours needs a context and
        // is skipped without one.
        if (context != null) {
            currentUser = LoginManager.getCurrentUser(context);

            // A user row without "id" hides the whole header instead of showing empty fields.
            if (currentUser.has("id")) {

                //header
                View header = rootView.findViewById(R.id.header_container);
                // Screen readers get one description made from first name, name, function and
                // company.
                ViewUtils.setAccessibilityDescription(header, currentUser.joinValues("firstname", "name", "function", "company"));
                ((TextView) rootView.findViewById(R.id.name)).setText(currentUser.getOrDefault("firstname", "")
                        + " " + currentUser.getOrDefault("name", ""));

                // The title and company lines are hidden when their fields are missing, so no
                // empty row takes up space.
                if (currentUser.has("function")) {
                    ((TextView) rootView.findViewById(uk.co.chrisjenx.calligraphy.R.id.title)).setText(currentUser.get("function"));
                    rootView.findViewById(uk.co.chrisjenx.calligraphy.R.id.title).setVisibility(View.VISIBLE);
                } else
                    rootView.findViewById(uk.co.chrisjenx.calligraphy.R.id.title).setVisibility(View.GONE);

                if (currentUser.has("company")) {
                    ((TextView) rootView.findViewById(R.id.company)).setText(currentUser.get("company"));
                    rootView.findViewById(R.id.company).setVisibility(View.VISIBLE);
                } else
                    rootView.findViewById(R.id.company).setVisibility(View.GONE);

                RoundedImageView image = (RoundedImageView) rootView.findViewById(uk.co.chrisjenx.calligraphy.R.id.image);
                TextView ini = (TextView) rootView.findViewById(R.id.initial);
                image.setContentDescription(AppPrefs.getString("general_label_image"));
                ini.setContentDescription(AppPrefs.getString("general_label_image"));

                // With an image URL the round image is shown with a white border of width 4 and
                // the initials view is hidden; otherwise the joined "firstname name" text goes to
                // MiscUtils.getInitials and only the initials view is shown.
                if (currentUser.has("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(Color.WHITE);
                    ini.setVisibility(View.GONE);
                    ImageUtil.showImage(image, currentUser.getUrl("imageurl", false));
                } else {
                    image.setVisibility(View.GONE);
                    ini.setVisibility(View.VISIBLE);
                    ini.setText(MiscUtils.getInitials(currentUser.getOrDefault("firstname", "")
                            + " " + currentUser.getOrDefault("name", "")));
                }
            } else {
                rootView.findViewById(R.id.header_container).setVisibility(View.GONE);
            }

            LinearLayout container_0 = (LinearLayout) rootView.findViewById(R.id.container_0);
            // Cleared first so that a second call does not add a second personal info or barcode
            // cell.
            container_0.removeAllViews();

            // The personal info cell is added only for users with an id.
            if (currentUser.has("id")) {
                container_0.setVisibility(View.VISIBLE);
                Cell cell = new Cell(context, AppPrefs.getString("profile_label_personal_info"), true);
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        NavigationUtils.openActivity(getActivity(), i, NavigationUtils.PERSONAL_INFO, getArguments().getString("title"));
                    }
                });
                container_0.addView(cell);
            }

            // The barcode cell needs both the "showbarcode" setting equal to "1" and a scan code;
            // a missing setting defaults to "0" and hides it.
            if (myProfilesettings.getOrDefault("showbarcode", "0").equals("1") && currentUser.has("scancode")) {
                container_0.setVisibility(View.VISIBLE);

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container_0, false);
                TextView text = ((TextView) view.findViewById(uk.co.chrisjenx.calligraphy.R.id.text));
                text.setText(currentUser.get("scancode"));

                //generate barcode
                WindowManager wm = getActivity().getWindowManager();
                // The bitmap is as wide as the default display and 84 dp high, converted to pixels
                // for this activity, encoded as CODE_128.
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                ImageView imageBarcode = (ImageView) view.findViewById(R.id.barcode);

                // If encoding throws, the error is printed and the cell is still added, showing
                // the scan code text with no bitmap.
                try {
                    imageBarcode.setImageBitmap(QrCodeEncoder.encodeQrBitmap(currentUser.get("scancode"),
                            BarcodeFormat.CODE_128, width, MiscUtils.dpToPx(84, getActivity())));
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container_0.addView(view);
            }

            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container);
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            // Meta cells for the registrant are added from "registrantmetavalue" rows keyed by
            // registrant id, after the container was made visible and emptied.
            ViewUtils.addMetaCells(this, "registrantmetavalue", "registrantid", currentUser.get("id"), rootView, false);

            // Interests and status
            LinearLayout container_1 = (LinearLayout) rootView.findViewById(R.id.container_1);
            container_1.removeAllViews();

            // The interests cell appears unless "hideattendeesinterests" is set to something other
            // than "0".
            if (currentUser.has("id") && myProfilesettings.getOrDefault("hideattendeesinterests", "0").equals("0")) {
                container_1.setVisibility(View.VISIBLE);
                String strInterests = "";

                // Joins the names of non-deleted interest rows with ", ": rows "Design" and
                // "Music" give "Design, Music", and no rows leave the hint empty.
                for (DataRow r : AppDatabase.getRows("interests", "isdeleted = '0' AND registrantid", currentUser.get("id"))) {
                    if (!strInterests.equals(""))
                        strInterests += ", ";
                    strInterests += r.getOrDefault("name", "");
                }

                View cell = new InfoCell(context, R.layout.cell_info_data_hint).setText(uk.co.chrisjenx.calligraphy.R.id.text, AppPrefs.getString("profile_label_interests"))
                        .setText(R.id.hint, strInterests)
                        .setOnClick(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                NavigationUtils.openActivity(getActivity(), new Intent(), NavigationUtils.INTERESTS, AppPrefs.getString("interests_title_interests"));
                            }
                        });
                container_1.addView(cell);
            }

            // The status cell follows the same rule with "hideattendeestatus" and shows the name
            // from the first non-deleted mood row.
            if (currentUser.has("id") && myProfilesettings.getOrDefault("hideattendeestatus", "0").equals("0")) {
                container_1.setVisibility(View.VISIBLE);
                DataRow mood = AppDatabase.getFirstRow("mood", "isdeleted = '0' AND registrantid", currentUser.get("id"));

                View cell = new InfoCell(context, R.layout.cell_info_data_hint).setText(uk.co.chrisjenx.calligraphy.R.id.text, AppPrefs.getString("profile_label_status"))
                        .setText(R.id.hint, mood.getOrDefault("name", ""))
                        .setOnClick(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                NavigationUtils.openActivity(getActivity(), new Intent(), NavigationUtils.STATUS, AppPrefs.getString("status_title_status"));
                            }
                        });
                container_1.addView(cell);
            }

            // The check-in cell is offered to container_1 whether or not the user has an id, using
            // the user row's own "eventid" value.
            CheckinUi.addCheckinCell(container_1, currentUser.get("eventid"), null, getActivity(), false, true, false);

            // Travel details are shown only when "traveldetailsenabled" is "1"; otherwise the
            // container is hidden.
            if (myProfilesettings.getOrDefault("traveldetailsenabled", "0").equals("1")) {
                rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);
                LinearLayout container_2 = (LinearLayout) rootView.findViewById(R.id.container_2);
                container_2.removeAllViews();

                Cell cell = new Cell(context, AppPrefs.getString("profile_action_traveldetails"),
                        ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_travel,
                                AppPrefs.getColor("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NavigationUtils.openActivity(getActivity(), new Intent(), NavigationUtils.TRAVEL_DETAILS, AppPrefs.getString("traveldetails_title_traveldetails"));
                    }
                });
                container_2.addView(cell);
            } else {
                rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // This section is hidden on every call.
            rootView.findViewById(R.id.container_3).setVisibility(View.GONE);

            // pushswitch
            LinearLayout container_4 = rootView.findViewById(R.id.container_4);
            // The push switch row is looked up before the container is emptied and then added
            // back, so it survives the clear while older settings cells are dropped; if the row is
            // not found inside container_4, only the settings cell remains.
            View switchParent = container_4.findViewById(R.id.switchViewParent);
            container_4.removeAllViews();

            if (switchParent != null) {

                // Accessibility services are told the row is a Switch, so it is announced as a
                // toggle.
                container_4.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Switch.class.getName());
                    }
                });

                container_4.addView(switchParent);
            }

            Cell cellSettings = new Cell(context, AppPrefs.getString("profile_action_settings"),
                    ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_settings,
                            AppPrefs.getColor("actionImageOverlayColor")));

            cellSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("from_my_profile", true);
                    NavigationUtils.openActivity(getActivity(), i, NavigationUtils.SETTINGS, AppPrefs.getString("settings_title_page"));
                }
            });
            // Inserted at index 0 so the settings cell sits above the push switch row.
            container_4.addView(cellSettings, 0);

            //privacy statement
            LinearLayout container_5 = (LinearLayout) rootView.findViewById(R.id.container_5);
            container_5.removeAllViews();

            // The privacy cell appears only when the app row has "privacyurl"; the click reads the
            // URL from that row, opens it in the web view and logs it with the app id.
            if (app.has("privacyurl")) {
                Cell cell = new Cell(context, AppPrefs.getString("profile_action_privacy"),
                        ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_privacy,
                                AppPrefs.getColor("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = app.get("privacyurl");
                        Intent i = new Intent();
                        i.putExtra("url", url);
                        NavigationUtils.openActivity(getActivity(), i, NavigationUtils.WEBVIEW, AppPrefs.getString("profile_action_privacy"));
                        AnalyticsTracker.instance.trackAction("privacy", "app", AppConstants.APP_ID, url);
                    }
                });
                container_5.addView(cell);
            }

            // Discoverable switch
            if (DiscoverableSettings.hasAccess()) {

                // The switch shows the stored discoverable state; without access, the whole
                // discoverable container_5b is hidden instead.
                boolean isProfileDiscoverable = DiscoverableSettings.isDiscoverable(getContext());

                SwitchCompat discoverableSwitch = rootView.findViewById(R.id.switchDiscoverable);
                discoverableSwitch.setChecked(isProfileDiscoverable);
                discoverableSwitch.setOnCheckedChangeListener(discoverableSwitchListener);
                TextView discoverableLabel = rootView.findViewById(R.id.switchDiscoverableLabel);
                discoverableLabel.setTextColor(AppPrefs.getColor("textcolor"));
                discoverableLabel.setContentDescription(AppPrefs.getString("networking_label_discoverable"));
                discoverableLabel.setText(AppPrefs.getString("networking_label_discoverable"));
                TextView discoverableDescription = rootView.findViewById(R.id.switchDiscoverableDescription);
                discoverableDescription.setText(AppPrefs.getString("networking_label_discoverable_info"));
            } else {
                rootView.findViewById(R.id.container_5b).setVisibility(View.GONE);
            }

            // The push switch mirrors PushUtil's state for EventManager's current event, and its
            // listener is set after the checked state.
            boolean isPushEnabled = PushUtil.isEventEnabled(EventManager.getInstance().getEventId());
            SwitchCompat sw = (SwitchCompat) rootView.findViewById(R.id.switchview);
            sw.setChecked(isPushEnabled);

            TextView textPush = (TextView) rootView.findViewById(R.id.push);
            textPush.setTextColor(AppPrefs.getColor("textcolor"));
            textPush.setText(AppPrefs.getString("profile_action_allow_push"));
            sw.setOnCheckedChangeListener(pushSwitchListener);


            // The login section shows when the event permissions are anything other than "public"
            // (a missing value counts as "public") or when LoginManager reports "loginenabled" or
            // "private"; for example, a public event with "loginenabled" still shows it.
            boolean userLoggedIn = !eventData.getOrDefault("permissions", "public").equals("public") ||
                    LoginManager.getPermissions(context).equals("loginenabled") ||
                    LoginManager.getPermissions(context).equals("private");
            if (userLoggedIn) {

                LinearLayout container_6 = (LinearLayout) rootView.findViewById(R.id.container_6);
                container_6.removeAllViews();
                Cell cellLogout;

                // A logged-in user gets a logout cell behind a confirmation dialog; anyone else
                // gets a login cell that starts the Login activity for a result with request code
                // 0, which comes back through onActivityResult.
                if (LoginManager.isLoggedIn(getActivity())) {
                    cellLogout = new Cell(context, AppPrefs.getString("profile_action_logout"),
                            ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_logout,
                                    AppPrefs.getColor("actionImageOverlayColor")));

                    cellLogout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showLogoutConfirmDialog();
                        }

                    });

                } else {
                    cellLogout = new Cell(context, AppPrefs.getString("profile_action_login"),
                            ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_logout,
                                    AppPrefs.getColor("actionImageOverlayColor")));
                    cellLogout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = Login.createIntent(getContext());
                            intent.putExtra("homebutton", false);
                            intent.putExtra("restart", true);
                            intent.putExtra("showFinishMenu", true);
                            intent.putExtra("loginFromModule", true);
                            startActivityForResult(intent, 0);
                        }

                    });
                }
                container_6.addView(cellLogout);
            } else {
                rootView.findViewById(R.id.container_6).setVisibility(View.GONE);
            }
        }

        // Runs outside the context check, so it depends only on the URL read from the event row.
        if (!TextUtils.isEmpty(digitalPassUrl)) {

            digitalPassButton = (FloatingActionButton) rootView.findViewById(R.id.fabDigitalPass);
            digitalPassButton.setVisibility(View.VISIBLE);
            backgroundDimmer = rootView.findViewById(R.id.background_dimmer);

            // When "navbarColor" returns -1, the button is tinted with "navigationColor" instead.
            if (AppPrefs.getColor("navbarColor") == -1)
                digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(AppPrefs.getColor("navigationColor")));
            else
                digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(AppPrefs.getColor("navbarColor")));

            digitalPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap posts one toggle that runs 200 ms later: the open branch sets the
                    // close icon, shows the dimmer and then the popup, and the close branch
                    // restores the badge icon, hides the dimmer and dismisses the popup if it is
                    // showing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (passPopupClosed) {
                                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
                                passPopupClosed = false;
                                backgroundDimmer.setVisibility(View.VISIBLE);
                                // Returning true consumes every touch on the dimmer, so views
                                // underneath it get none while the popup is open.
                                backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        return true;
                                    }
                                });
                                showDigitalPassPopup();
                            } else {
                                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                                passPopupClosed = true;
                                backgroundDimmer.setVisibility(View.GONE);
                                if (digitalPassPopup != null && digitalPassPopup.isShowing())
                                    digitalPassPopup.dismiss();
                            }
                        }
                    }, 200);
                }
            });
        }

        applyHeaderColors();
    }

    /**
     * Builds a new popup sized to its content, shows it below the floating button, and wires the
     * download and wallet actions, both of which close it.
     */
    public void showDigitalPassPopup() {
        View popupView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        TextView downloadPass = (LoopdTextView) popupView.findViewById(R.id.tv_download_pass);
        TextView openWallet = (LoopdTextView) popupView.findViewById(R.id.tv_open_wallet);

        downloadPass.setText(LocalizationManager.getString("digital_pass_download"));
        openWallet.setText(LocalizationManager.getString("digital_pass_open_wallet_android"));

        digitalPassPopup = new PopupWindow(getActivity());

        // A measure spec of 0 means UNSPECIFIED with size 0, so the view reports the size it
        // wants, and the popup width and height are taken from that.
        popupView.measure(0, 0);

        digitalPassPopup.setWidth(popupView.getMeasuredWidth());
        digitalPassPopup.setHeight(popupView.getMeasuredHeight());

        digitalPassPopup.setContentView(popupView);
        // Outside touches and focus let the popup close without the button; the transparent
        // background keeps only the inflated layout visible.
        digitalPassPopup.setOutsideTouchable(true);
        digitalPassPopup.setFocusable(true);
        digitalPassPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        digitalPassPopup.showAsDropDown(digitalPassButton);

        // The dismiss listener resets the icon, the flag and the dimmer, because dismissal from an
        // outside touch or from an action bypasses the button's close branch.
        digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                passPopupClosed = true;
                backgroundDimmer.setVisibility(View.GONE);
            }
        });

        downloadPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The progress dialog is shown when the link starts resolving and cancelled when
                // it fails or completes, each step guarded against a null dialog, and the popup is
                // dismissed in both end cases.
                LinkLauncher.openResolvedLink(getContext(), digitalPassUrl, new ActionCallback() {
                    @Override
                    public void onStarted() {
                        if (progressDialog != null)
                            progressDialog.show();
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        digitalPassPopup.dismiss();
                        if (progressDialog != null)
                            progressDialog.cancel();
                        String msg;

                        // An empty error message is replaced with the generic "something wrong"
                        // text; a null message is shown as it is.
                        if ("".equals(errorMessage))
                            msg = AppPrefs.getString("general_alert_message_something_wrong");
                        else
                            msg = errorMessage;

                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {
                        if (progressDialog != null)
                            progressDialog.cancel();
                        digitalPassPopup.dismiss();
                    }
                });
            }
        });

        openWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the wallet app and closes the popup right away, without waiting for any
                // result.
                LinkLauncher.openWalletApp(getContext());
                digitalPassPopup.dismiss();
            }
        });
    }

    /**
     * First confirmation: a positive answer dismisses the dialog and calls performLogout; the
     * negative button has no listener.
     */
    private void showLogoutConfirmDialog() {
        InfoDialog.PositiveListener logoutListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                performLogout();
            }
        };
        DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getString("profile_alert_message_are_you_sure"),
                                AppPrefs.getString("general_alert_button_yes"), AppPrefs.getString("general_alert_button_no"),
                                logoutListener, null);
    }

    /**
     * Set only by the second confirmation dialog and never reset, so after one re-confirmation
     * later logouts from this fragment skip the sync check.
     */
    private boolean logoutConfirmed;

    /**
     * Logs out at once when already re-confirmed or when NetworkChangeReceiver reports nothing
     * left to sync; otherwise it asks a second time and calls itself again with logoutConfirmed
     * set.
     */
    private void performLogout() {

        // Check if there is any item whose data is not synced & logout has not been re-confirmed!
        if (logoutConfirmed || NetworkChangeReceiver.hasNothingToSync(getActivity())) {
            // With "loginenabled" or "private" permissions the session is cleared through
            // LoginManager and the app restarts to the splash, or the activity finishes with
            // result 415 when it is not a BaseLauncher.
            if (LoginManager.getPermissions(getActivity()).equals("loginenabled") ||
                LoginManager.getPermissions(getActivity()).equals("private")) {
                LoginManager.logout(getActivity());
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).restartToSplash(null);
                } else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }
            } else {
                // For other permissions the logout is left to BaseLauncher, or the activity
                // finishes with result 245 when it is not a BaseLauncher.
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).logout();
                } else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        } else {
            InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
                @Override
                public void onPositiveClick(View view, InfoDialog dialog) {
                    dialog.dismiss();

                    // User has re-confirmed that they want to logout!
                    logoutConfirmed = true;
                    // The recursive call now passes the check at the top because logoutConfirmed
                    // is true, so it cannot loop.
                    performLogout();
                }
            };

            // There are items whose data is not uploaded yet!
            DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getString("profile_alert_message_not_all_content_synced"),
                    AppPrefs.getString("profile_action_logout"), AppPrefs.getString("general_alert_button_cancel"), positiveListener, null);
        }
    }
}
