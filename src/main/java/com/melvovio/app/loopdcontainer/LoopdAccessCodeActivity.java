/*
 * Lets a user type or scan an access code, looks it up on the global service, stores the returned
 * container record, selects its app and event, then preloads the splash and navbar images before
 * opening the splash screen. Every resume picks one of two layouts, depending on whether the
 * events table holds rows from an event call, and setupViews wires the buttons, the recent-events
 * carousel, pending intent extras and the update banner. A receiver for "appUpdate" broadcasts
 * toggles that banner; it is registered in onResume and unregistered in onPause. While a lookup
 * runs, the Go spinner turns and the window ignores touches until stopLoading runs.
 */
package com.melvovio.app.loopdcontainer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.AppUpdateChecker;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import app.ui.home.AccessCodeScanFragment;
import appsettings.AppPrefs;
import appsettings.ControlAppearance;

import java.util.List;

import org.json.JSONArray;

public class LoopdAccessCodeActivity extends AventriEventsActivity {

    /**
     * Result of loadRecentEvents, reloaded in onCreate, onResume and after a card is deleted, and
     * handed to the adapter.
     */
    private List<DataRow> eventList;
    private UploadReceiver uploadReceiver;
    private LoopdContainerButton qrButton;
    private LoopdContainerButton goButton;
    private RecyclerView recyclerView;
    private EventCardAdapter recentEventsAdapter;
    private TextView updateText;
    private Button updateButton;
    private LinearLayout updateBox;
    /**
     * Chooses the layout and whether the carousel is set up, and gates navigation from
     * notification intents.
     */
    private boolean hasRecentEvents;

    /**
     * Undoes the request's onStart by stopping the spinner and clearing FLAG_NOT_TOUCHABLE so the
     * window takes touches again; goButton is null until setupViews has run.
     */
    private void stopLoading() {
        if (goButton != null)
            goButton.stopSpinner();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void openLostAccessCode() {
        Intent intent = new Intent(getApplicationContext(), LoopdLostAccessCodeActivity.class);
        startActivity(intent);
    }

    /**
     * A null code is ignored; otherwise the code is put in the input and submitted at once, so a
     * scanned or passed-in code needs no tap on Go.
     */
    private void fillAccessCode(String code) {
        if (code != null) {
            EditText textbox = (EditText) findViewById(R.id.access_code_input);
            if (textbox != null) {
                textbox.setText(code);
                submitAccessCode();
            }
        }
    }

    /**
     * Last image step before the splash: success and error both continue to openSplash, so a
     * failed preload never blocks navigation, and a null URL skips the preload.
     */
    private void loadNavbarTitleAndOpen(String appId, String eventId) {
        String navbarTitleUrl = ControlAppearance.getControlValueForApp("navbarTitleImage", appId, eventId);

        if (navbarTitleUrl != null) {
            ImageUtil.preloadImage(navbarTitleUrl, new ImageUtil.ImageCallback() {
                @Override
                public void onSuccess() {
                    openSplash(eventId);
                }

                @Override
                public void onError() {
                    openSplash(eventId);
                }
            });
        } else {
            openSplash(eventId);
        }
    }

    /**
     * First step of a fixed chain, splash image, then navbar title image, then openSplash, with
     * each step starting only after the previous preload reports back.
     */
    private void loadSplashImageAndOpen(String appId, String eventId) {
        String splashUrl = ControlAppearance.getControlValueForApp("splashscreeniPhone5", appId, eventId);

        if (splashUrl != null) {
            ImageUtil.preloadImage(splashUrl, new ImageUtil.ImageCallback() {
                @Override
                public void onSuccess() {
                    loadNavbarTitleAndOpen(appId, eventId);
                }

                @Override
                public void onError() {
                    loadNavbarTitleAndOpen(appId, eventId);
                }
            });
        } else {
            loadNavbarTitleAndOpen(appId, eventId);
        }
    }

    /**
     * Reads the input, rejects a blank code with a dialog and no request, else GETs the container
     * apps matching the code and handles the JSON array in the callback below.
     */
    private void submitAccessCode() {
        final EditText textbox = (EditText) findViewById(R.id.access_code_input);
        if (textbox != null) {
            String enteredAccessCode = textbox.getText().toString();

            if (StringUtil.isBlankOrNull(enteredAccessCode)) {
                DialogFactory.showMessage(LoopdAccessCodeActivity.this, false, AppPrefs.getRawString("homescreen_error_invalid_code"));
            } else {
                final String accessCode = enteredAccessCode;

                String serviceName = "containerapps?accesscode=" + accessCode;

                new RequestBuilder(this, ServerUrls.buildGlobalServiceUrl(serviceName), RequestBuilder.HttpMethod.GET).setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void onReceivedJsonArray(JSONArray jsonArray) {
                        super.onReceivedJsonArray(jsonArray);
                        // A null or empty array only stops loading, with no message to the user.
                        if (jsonArray != null && !(jsonArray.length() == 0)) {
                            // Check if the response was valid.
                            try {
                                // An unknown code comes back as a one-element array whose element
                                // prints as "null", for example [null]. If reading the element
                                // throws, the trace is printed and the array is handled as valid.
                                if (jsonArray.length() == 1 && jsonArray.get(0) != null && jsonArray.get(0).toString().equals("null")) {
                                    // Show an error.
                                    DialogFactory.showAlert(LoopdAccessCodeActivity.this, false, "", AppPrefs.getRawString("homescreen_error_invalid_code"));
                                    stopLoading();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            stopLoading();
                            return;
                        }

                        // Access code valid, fill the database and proceed.
                        AppDatabase.deleteByColumn("appcontainer", "accesscode", accessCode);
                        JsonSyncParser2.parseRecordArray("appcontainer", jsonArray);

                        // The stored row's tcappid and tceventid set the global appId, the current
                        // event, tracking and the saved app/event pair.
                        final DataRow containerAppData = AppDatabase.getRowWhere("appcontainer", "accesscode", accessCode);
                        AppConstants.appId = containerAppData.getValue("tcappid");

                        EventManager.getInstance().setEventId(LoopdAccessCodeActivity.this, containerAppData.getValue("tceventid"));
                        AppPrefs.trackEvent(containerAppData.getValue("tcappid"), containerAppData.getValue("tceventid"));
                        AppPrefs.setAppEvent(containerAppData.getValue("tcappid"), containerAppData.getValue("tceventid"));


                        // The 2000 ms delay runs before the image chain; stopLoading is not called
                        // here, so the spinner and touch block last until the splash opens.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> loadSplashImageFromApp(containerAppData), 2000L);
                    }

                    private void loadSplashImageFromApp(DataRow containerAppData) {
                        loadSplashImageAndOpen(containerAppData.getValue("tcappid"), containerAppData.getValue("tceventid"));
                    }

                    @Override
                    public void onError2(String message) {
                        super.onError2(message);
                        stopLoading();
                    }

                    // Runs before the request: FLAG_NOT_TOUCHABLE blocks every touch on the
                    // window, so no second submit can start until stopLoading clears it.
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (goButton != null)
                            goButton.startSpinner();
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }).executeAsync();
            }
        }
    }

    /**
     * The event id travels as the "eventid" extra. This activity is not finished, so going back
     * returns here, already unblocked by stopLoading.
     */
    private void openSplash(String eventId) {
        Intent intent = new Intent(this, LoopdSplashActivity.class);
        intent.putExtra("eventid", eventId);
        startActivity(intent);
        stopLoading();
    }

    /**
     * Only events loaded by an event call, one row per id, sorted by start date and then by name;
     * two rows sharing an id appear as one card.
     */
    private List<DataRow> loadRecentEvents() {
        return AppDatabase.rawQueryRows("SELECT * FROM events WHERE datafromgeteventcall = '1' GROUP BY id ORDER BY datefrom ASC, name ASC");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the scanner's request code that carry the access code extra are used,
        // and the code is submitted right away.
        if (requestCode == AccessCodeScanFragment.requestCode) {
            if (data != null && data.hasExtra(AccessCodeScanFragment.accessCodeKey))
                fillAccessCode(data.getStringExtra(AccessCodeScanFragment.accessCodeKey));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a version change every row of events and app gets timestamp "0", and saving the
        // version keeps this from repeating until the version changes again.
        if (UpdateChecker.isVersionChanged(this)) {
            ContentValues c = new ContentValues();
            c.put("timestamp", "0");
            AppDatabase.updateAll("events", c);
            AppDatabase.updateAll("app", c);
            UpdateChecker.saveVersion(this);
        }

        // Created here but registered only in onResume, which replaces it with a new instance.
        uploadReceiver = new UploadReceiver();
        new AppUpdateChecker(this).execute();
        eventList = loadRecentEvents();
        // Can only turn true here; onResume recomputes it both ways.
        if (eventList.size() > 0) hasRecentEvents = true;

        if (getIntent().getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            final String eventid = getIntent().getStringExtra("eventid");
            final String conversationId = getIntent().getStringExtra("conversationId");
            LauncherNavigator.openFromNotification(this, getIntent(), eventid, conversationId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppConstants.Logger.debug("FRD_FROMURL", "LoopdAccessCodeActivity ON NEW INtent");

        // Shows the notification text in a dialog and marks the matching message read. The id is
        // escaped as a SQL string; without a messageid the condition compares id with 'null'.
        if (intent.hasExtra("notification")) {
            String text = intent.getStringExtra("notification");
            String messageid = null;
            if (intent.hasExtra("messageid")) {
                messageid = intent.getStringExtra("messageid");
            }
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(text);
            b.setPositiveButton(android.R.string.ok, null);

            b.show();

            ContentValues values = new ContentValues();
            values.put("read", "1");

            AppDatabase.updateWhere("messages", values, "id == " + DatabaseUtils.sqlEscapeString(String.valueOf(messageid)));

        }

        // Uses the hasRecentEvents value from the last onCreate or onResume.
        if (intent.getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            LauncherNavigator.openFromNotification(this, intent, intent.getStringExtra("eventid"), intent.getStringExtra("conversationId"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout is rebuilt on every resume so a change in recent events picks the right one;
        // setupViews must come after setContentView because it looks views up in the new layout.
        eventList = loadRecentEvents();
        hasRecentEvents = eventList.size() > 0;

        if (hasRecentEvents) setContentView(R.layout.layout_loopd_login_with_content);
        else setContentView(R.layout.layout_loopd_login);
        setupViews();

        // A fresh receiver is registered each resume and paired with the unregister in onPause,
        // which ignores a receiver that is not registered.
        uploadReceiver = new UploadReceiver();
        IntentFilter ifil = new IntentFilter("appUpdate");
        registerReceiver(uploadReceiver, ifil);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uploadReceiver != null) {
            try {
                unregisterReceiver(uploadReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
    }

    public class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // updateBox is assigned in setupViews, which runs before registration in onResume.
            if (UpdateChecker.isUpdateAvailable(LoopdAccessCodeActivity.this)) {
                updateBox.setVisibility(View.VISIBLE);
            } else {
                updateBox.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs on every resume against the layout just set. Many views are found without null checks,
     * so both layouts must contain them, and the carousel and gear views are needed only in the
     * recent-events layout.
     */
    public void setupViews() {

        ViewTextHelper.setTextHtml((TextView) findViewById(R.id.access_code_label),
                "homescreen_label_access_code");
        ViewTextHelper.setTextHtml((TextView) findViewById(R.id.access_code_or),
                "homescreen_label_or");
        ViewTextHelper.setButtonText((LoopdContainerButton) findViewById(R.id.access_code_ok),
                "homescreen_action_go");
        ViewTextHelper.setTextHtml((TextView) findViewById(R.id.access_code_lost),
                "homescreen_action_lost_access_code");

        qrButton = findViewById(R.id.access_code_qr);
        qrButton.setContentDescription(AppPrefs.getRawString("general_action_scan"));
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoopdScanAccessCodeActivity.class);
                startActivityForResult(intent, AccessCodeScanFragment.requestCode);
            }
        });

        // With recent events the QR button shows only an icon; without them it shows a text label.
        if (hasRecentEvents) {
            qrButton.setText(null);
            qrButton.setImageResource(R.drawable.qr_scan);
            ViewTextHelper.setTextHtml((TextView) findViewById(R.id.access_code_recent_events),
                    "homescreen_label_recent_events");
        } else {
            ViewTextHelper.setButtonText((LoopdContainerButton) findViewById(R.id.access_code_qr),
                    "homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLostAccessCode();
            }
        });

        goButton = findViewById(R.id.access_code_ok);
        goButton.setContentDescription(AppPrefs.getRawString("homescreen_action_go"));
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccessCode();
            }
        });

        // Horizontal carousel of event cards, scrolled to the index from findLiveEventIndex when
        // it has any items.
        if (hasRecentEvents) {
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recentEventsAdapter = new EventCardAdapter(this, eventList, new RecentEventsListener());
            recyclerView.setAdapter(recentEventsAdapter);

            if (recentEventsAdapter.getItemCount() > 0)
                recyclerView.scrollToPosition(recentEventsAdapter.findLiveEventIndex());

            // Set clicks on the gear icons
            TextView gearIconDone = findViewById(R.id.access_code_recent_events_gear_done);
            gearIconDone.setVisibility(View.GONE);
            ViewTextHelper.setTextHtml(gearIconDone,
                    "general_action_done");

            View gearIcon = findViewById(R.id.access_code_recent_events_gear);
            gearIcon.setContentDescription(AppPrefs.getRawString("general_action_edit"));
            // The gear and Done views swap visibility, so exactly one shows, and they switch the
            // adapter's delete mode on or off.
            gearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    recentEventsAdapter.enableDeleteMode();
                }
            });

            gearIconDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    recentEventsAdapter.disableDeleteMode();
                }
            });

        }

        // Extras are removed after use because setupViews runs on every resume; left in place, the
        // code would be resubmitted or the event reopened on each return.
        Intent intent = getIntent();
        if (intent.hasExtra("accessCode")) {
            String accessCode = intent.getStringExtra("accessCode");
            fillAccessCode(accessCode);
            intent.removeExtra("accessCode");
        }

        if (intent.hasExtra("openEventId")) {
            final String eventid = intent.getStringExtra("openEventId");
            EventLauncher.openEvent(this, eventid, intent.getBooleanExtra(EventLauncher.extraSkipEventList, false));
            intent.removeExtra("openEventId");
        }

        updateText = findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateText);
        updateText.setText(AppPrefs.getRawString("update_app_label_update_available_android"));

        updateButton = findViewById(R.id.button_update_text);
        updateButton.setText(AppPrefs.getRawString("update_app_action_update"));

        updateBox = findViewById(R.id.linear_update_box);

        // Sets the banner's first state; the "appUpdate" receiver changes it later.
        if (UpdateChecker.isUpdateAvailable(this)) updateBox.setVisibility(View.VISIBLE);
        else updateBox.setVisibility(View.GONE);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = v.getContext().getPackageName(); // getPackageName() from Context or Activity object
                // Tries the market: scheme first; if no app handles it, the store's web page for
                // the same package opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }

    /**
     * After a deletion the list is read again from the database and the recent-events wrapper is
     * hidden once no events remain.
     */
    private class RecentEventsListener implements EventCardAdapter.OnDeleteListener {

        @Override
        public void onDelete() {
            eventList = loadRecentEvents();
            recentEventsAdapter.setEvents(eventList);
            recentEventsAdapter.refresh();

            if (eventList.size() == 0) findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            else findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
        }
    }

}
