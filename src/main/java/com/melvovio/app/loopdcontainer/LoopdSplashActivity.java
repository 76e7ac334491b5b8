/*
 * Splash screen that shows a splash image chosen for the device, refreshes app information for the
 * apps tied to the current event, and then opens an event. onCreate reads intent extras to choose
 * one of two paths: load the selected event directly, or first go through the apps using
 * SplashAppLoader, which runs loadNextApp as a background task. loadNextApp requests info for one
 * untried app at a time and records each success in triedAppIds; once no untried app remains, it
 * calls openEvent. openEvent checks that the event is accessible, then either loads it through
 * EventLoader or opens the timeline. Login problems route to LoopdLoginActivity, and its result
 * restarts the app cycle with the returned credentials.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherNavigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import app.sync.AppInfoRequest;
import app.sync.EventLoader;
import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import com.melvovio.app.utils.RequestBuilder;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoopdSplashActivity extends TCActivity {
	/**
	 * Intent extra keys; in onCreate their boolean values also set autoLoadEvent.
	 */
	public static String EXTRA_FROM_NAVBAR = "from_navbar";
	public static String EXTRA_FROM_EVENT_LIST = "from_event_list";
	
	/**
	 * Credentials returned by LoopdLoginActivity in onActivityResult; when both are set, they are
	 * added to the app-info and event-load requests.
	 */
	private String login = null;
	private String passhash = null;
	boolean openedFromEventList = false;
	boolean openedFromNavbar = false;

	/**
	 * True when the launching intent asks to load the event directly; this skips the app cycle in
	 * onCreate and forces the EventLoader branch in openEvent.
	 */
	boolean autoLoadEvent = false;
	/**
	 * App ids whose info request succeeded during the current cycle; cleared once no untried app
	 * remains, so a later cycle starts fresh.
	 */
	private ArrayList<String> triedAppIds = new ArrayList<>();

	/**
	 * Runs loadNextApp as a background task, because it queries the local database before issuing
	 * a request.
	 */
	private class SplashAppLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            loadNextApp();
            return null;
        }
    }

    /**
     * Returns false and opens the login screen with an error message when the event has a
     * notaccessibleevents row carrying both id and status columns; otherwise returns true and the
     * caller may proceed.
     */
    private boolean isEventAccessible(String eventId) {
        String appPackageName = getPackageName();
        // A package name containing .demoapp marks a demo build, which never gets the
        // unable-to-launch message.
        boolean demoEnabled = appPackageName != null && appPackageName.contains(".demoapp");
        DataRow notAccessibleEvent = AppDatabase.getRowWhere("notaccessibleevents", "id", eventId);
        boolean eventNotAccessible = notAccessibleEvent != null && notAccessibleEvent.hasColumn("id") && notAccessibleEvent.hasColumn("status");
        boolean isPreEvent = eventNotAccessible && notAccessibleEvent.getString("status").equals("pre-event");

        if (eventNotAccessible) {
            // Example: status pre-event in a non-demo package gives the unable-to-launch message,
            // while any other status, or a demo package, gives the permissions message.
            String errorMessage = isPreEvent && !demoEnabled ? AppPrefs.getRawString("splashscreen_error_unable_to_launch_event") : AppPrefs.getRawString("splashscreen_error_user_permissions");

            Intent i = new Intent(this, LoopdLoginActivity.class);
            i.putExtra("eventid", getIntent().getStringExtra("eventid"));
            i.putExtra("error", errorMessage);
            startActivityForResult(i, LoopdLoginActivity.REQ_LOGIN);
            return false;
        }
        return true;
    }

	private void loadNextApp() {
	    String eventId = EventManager.getInstance().getEventId();
        String getEventAppsQuery;
        if(eventId != null){
            // The self-join on accesscode returns every tcappid that shares an access code with an
            // appcontainer row for the event. So an event registered under code X also pulls in
            // the other apps registered under code X. The event id is escaped with sqlEscapeString
            // before being formatted into the query.
            getEventAppsQuery =  "SELECT sameAccessCode.tcappid FROM %1$s AS ac INNER JOIN %1$s AS sameAccessCode ON ac.accesscode = sameAccessCode.accesscode WHERE ac.tceventid = %2$s GROUP BY sameAccessCode.tcappid";
            getEventAppsQuery = String.format(getEventAppsQuery, "appcontainer", DatabaseUtils.sqlEscapeString(eventId));
        }else{
            // With no event selected, every distinct app id in appcontainer is a candidate.
            getEventAppsQuery = "SELECT tcappid FROM %1$s GROUP BY tcappid";
            getEventAppsQuery = String.format(getEventAppsQuery, "appcontainer");
        }
        List<DataRow> appIds = AppDatabase.rawQueryRows(getEventAppsQuery);

        String id = null;
        // The loop keeps overwriting id, so the last untried row in query order is the one
        // requested.
        for(DataRow appId : appIds) {
            if(triedAppIds.contains(appId.getString("tcappid")))
                continue;
            AppConstants.Logger.log("FRD_Load", "Appid: " + appId.getString("tcappid"));
            id = appId.getString("tcappid");
        }

        // Every candidate has been tried (or none exist), so the cycle resets and the event is
        // opened.
        if(id == null) {
            triedAppIds.clear();
            openEvent();
        } else {
			final String currentEventId = eventId;
		    RequestBuilder appInfo = new AppInfoRequest(this, id).build().setCallback(new AppInfoRequest.AppInfoHandler(LoopdSplashActivity.this, id) {
				@Override
				public void onError(String message) {
					finish();
				}

				@Override
				public void onSuccess(String id) {
					// The app is marked as done before recursing, so the next call picks a
					// different id.
					LoopdSplashActivity.this.triedAppIds.add(id);
					LoopdSplashActivity.this.loadNextApp();
				}

				@Override
				protected boolean shouldContinue(String appId) {
					// With an event selected, the first app handled here opens the event and
					// returns false to stop further handling; with no event, the handler's default
					// decides.
					if(!StringUtil.isBlankOrNull(currentEventId)) {
						LoopdSplashActivity.this.openEvent();
						return false;
					} else {
						return super.shouldContinue(appId);
					}
				}

				@Override
				public void onIncorrectLogin() {
					Intent i = new Intent(LoopdSplashActivity.this, LoopdLoginActivity.class);
					i.putExtra("eventid", LoopdSplashActivity.this.getIntent().getStringExtra("eventid"));
					// The error text is added only when credentials were already supplied, meaning
					// a retry failed; a first prompt carries no error.
					if(!StringUtil.isBlankOrNull(LoopdSplashActivity.this.login) && !StringUtil.isBlankOrNull(LoopdSplashActivity.this.passhash))
						i.putExtra("error", AppPrefs.getRawString("login_alert_message_incorrect_credentials"));
					startActivityForResult(i, LoopdLoginActivity.REQ_LOGIN);
				}
			});

			// Credentials are sent as prebuilt login params with URL encoding disabled.
			if(this.login != null && this.passhash != null) {
				appInfo.disableUrlEncode();
				appInfo.addParams(LoginManager.buildLoginParams(this, this.login, this.passhash));
			}

			appInfo.executeAsync();
		}
	}

	/**
	 * For a single-app container, first adopts that app's id and default event. Then it checks
	 * access and either loads the event through EventLoader or goes straight to the timeline.
	 */
	private void openEvent() {
		// Exactly one appcontainer row means a standalone app; an eventid already supplied by the
		// intent is kept rather than replaced.
		if(!autoLoadEvent && AppDatabase.countAll("appcontainer") == 1){
			// Standalone app
			DataRow app = AppDatabase.getFirstRow("appcontainer");
			AppConstants.currentAppId = app.getString("tcappid");
			if(!getIntent().hasExtra("eventid")) {
				String eventId = app.getString("tceventid");
				EventManager.getInstance().setEventId(this, eventId);
			}
		}

        // When the event is not accessible, isEventAccessible has already started the login
        // screen, so nothing more happens here.
        if(!isEventAccessible(EventManager.getInstance().getEventId())) {
        	return;
        }

		DataRow app = AppDatabase.getRowWhere("app", "id", AppConstants.currentAppId);
		AppConstants.currentAppId = app.getString("id");
		// An initialbrandscreen of eventdetail, or the skip-event-list intent extra, sends the
		// user straight to the event instead of the timeline.
		boolean openEventDetail = app.getStringOrDefault("initialbrandscreen", "").equals("eventdetail");

		openEventDetail = (getIntent() != null ? getIntent().getBooleanExtra(EventLauncher.extraSkipEventList, false) : false) || openEventDetail;

		if(autoLoadEvent || openEventDetail) {
		    final String eventId = EventManager.getInstance().getEventId();
			final boolean skipToEvent = openEventDetail;
		    final RequestBuilder request = new EventLoader(this, eventId)
						.setEventLoadListener(new EventLoader.EventLoadListener() {
							@Override
							public void onLoaded() {
								DataRow app = AppDatabase.getRowWhere("app", "id", AppConstants.currentAppId);
								// The app row is re-read from the database after loading. The
								// timeline is skipped when the splash was opened from the event
								// list or navbar, or when skipToEvent is set.
								boolean openEventList = !app.getStringOrDefault("initialbrandscreen", "").equals("eventdetail");
								if (openedFromEventList || openedFromNavbar || skipToEvent) {
									openEventList = false;
								}

								if (openEventList) {
									Intent intent = new Intent(LoopdSplashActivity.this, LoopdEventTimelineActivity.class);
									intent.putExtra(LoopdLoginActivity.EXTRA_ALREADY_LOGGED_DURING_THIS_SESSION, true);
									startActivity(intent);
									finish();
								} else {
									LauncherNavigator.openEvent(LoopdSplashActivity.this, getIntent(),
											EventManager.getInstance().getEventId());
								}
							}

							@Override
							public void onLoginRequired(boolean isPasswordRecovery) {
								Intent i = new Intent(LoopdSplashActivity.this, LoopdLoginActivity.class);
								i.putExtra("eventid", eventId);
								i.putExtra(LoopdLoginActivity.EXTRA_ALREADY_LOGGED_DURING_THIS_SESSION, true);
								if(!StringUtil.isBlankOrNull(LoopdSplashActivity.this.login) && !StringUtil.isBlankOrNull(LoopdSplashActivity.this.passhash))
									i.putExtra("error", AppPrefs.getRawString("login_alert_message_incorrect_credentials"));
								// Tells the login screen whether the splash was started from the
								// event list.
								i.putExtra(LoopdLoginActivity.EXTRA_SUCCEEDED_ON_EVENT_LIST, openedFromEventList);
                                i.putExtra("passwordRecovery", isPasswordRecovery);
								startActivityForResult(i, LoopdLoginActivity.REQ_LOGIN);
							}

							@Override
							public void onActivateAccount(boolean isPasswordRecovery) {
								Intent i = ActivateAccountActivity.createIntent(LoopdSplashActivity.this,
										eventId, false, isPasswordRecovery, true);
								i.putExtra(LoopdLoginActivity.EXTRA_ALREADY_LOGGED_DURING_THIS_SESSION, true);
								startActivity(i);
								finish();
							}

							@Override
							public void onTimeMismatch() {
								// Confirming the dialog dismisses it and finishes this activity
								// with result code 415 for the caller.
								DialogFactory.showDialogWithConfirm(LoopdSplashActivity.this, false, AppPrefs.getRawString("empty_label_oops"), AppPrefs.getRawString("general_alert_time_mismatch"), AppPrefs.getRawString("facebook_alert_button_try_again"), (v, dialog) -> onOopsDismissed(v, dialog));
							}

							private void onOopsDismissed(View v, InfoDialog d) {
								d.dismiss();
								setResult(415);
								finish();
							}
						});

			// The same credential handling as in loadNextApp, applied to the event load.
			if(login != null && passhash != null) {
				request.disableUrlEncode();
				request.addParams(LoginManager.buildLoginParams(this, login, passhash));
			}
			request.executeAsync();
		} else {
			// Neither auto-load nor event detail was requested, so the timeline opens without
			// loading an event first.
			Intent intent = new Intent(LoopdSplashActivity.this, LoopdEventTimelineActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * After a successful login, stores any returned credentials and restarts the app cycle with
	 * them; a cancelled login closes the splash. Other result codes leave the screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == LoopdLoginActivity.REQ_LOGIN) {
			if(resultCode == RESULT_OK) {
				if(data != null) {
					if(data.hasExtra("login"))
						login = data.getStringExtra("login");

					if(data.hasExtra("passhash"))
						passhash = data.getStringExtra("passhash");
				}

				new SplashAppLoader().execute();
			} else if(resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Passing null selects the generic splash control value, not an event-specific one, for
		// the new orientation.
		updateSplashImage(null);
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {  	
    	// Extras are processed before super.onCreate, so EventManager already holds the event id
    	// when the base class's onCreate runs.
    	String eventId = null;
    	Intent i = getIntent();
    	
    	if(i != null) {
    		if(i.hasExtra(EXTRA_FROM_EVENT_LIST)) {
    			openedFromEventList = true;
    			autoLoadEvent = i.getBooleanExtra(EXTRA_FROM_EVENT_LIST, false);
    		}

			// If both extras are present, the navbar value decides autoLoadEvent because it is
			// read second.
			if(i.hasExtra(EXTRA_FROM_NAVBAR)) {
				openedFromNavbar = true;
				autoLoadEvent = i.getBooleanExtra(EXTRA_FROM_NAVBAR, false);
			}
    		
    		if (i.hasExtra("eventid")) {
    			eventId = i.getStringExtra("eventid");
    			if(eventId != null)
    				EventManager.getInstance().setEventId(this, eventId);
    		}
    	}

    	setContentView(R.layout.splash);
    	updateSplashImage(eventId);
    	
    	super.onCreate(savedInstanceState);

		ViewUtils.resetLoadingBar(this);
		ViewTextHelper.setTextById(findViewById(R.id.loading_bar), R.id.splashloading, "general_alert_message_loading");
    	
    	// Direct load: records the app (and the event, when known) in preferences and skips the
    	// app cycle.
    	if (autoLoadEvent) {
    		if (StringUtil.isBlankOrNull(eventId)) {
				AppPrefs.setAppId(AppConstants.currentAppId);
			} else {
				AppPrefs.setAppEvent(AppConstants.currentAppId, eventId);
			}

    		openEvent();
    	} else {
			new SplashAppLoader().execute();
		}
    }

	/**
	 * Chooses a splash image path from appearance controls by device class and orientation, using
	 * event-specific values when an event id is given.
	 */
	public void updateSplashImage(String eventId) {
		AppConstants.Logger.log("FRD_SPLASH", "setCorrectSplash");
		String imagePath;
		
		ImageView splash = ((ImageView)findViewById(R.id.splash));
		
		if (NetworkState.isTablet(getApplicationContext())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (StringUtil.isBlankOrNull(eventId)) {
					imagePath = ControlAppearance.getControlValue("splashscreenipadlandscape");
				} else {
					imagePath = ControlAppearance.getControlValueForApp("splashscreenipadlandscape", AppConstants.currentAppId, eventId);
				}
			} else {
				if (StringUtil.isBlankOrNull(eventId)) {
					imagePath = ControlAppearance.getControlValue("splashscreenipadportrait");
				} else {
					imagePath = ControlAppearance.getControlValueForApp("splashscreenipadportrait", AppConstants.currentAppId, eventId);
				}
			}
		} else {
			if (StringUtil.isBlankOrNull(eventId)) {
				imagePath = ControlAppearance.getControlValue("splashscreeniPhone5");
			} else {
				imagePath = ControlAppearance.getControlValueForApp("splashscreeniPhone5", AppConstants.currentAppId, eventId);
			}
		}

		// A blank path falls back to the bundled drawable for the same device class and
		// orientation.
		if(StringUtil.isBlankOrNull(imagePath)) {
			if (NetworkState.isTablet(getApplicationContext())) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					splash.setImageResource(R.drawable.splash_tablet_landscape);
				} else {
					splash.setImageResource(R.drawable.splash_tablet_portrait);
				}
			} else {
				splash.setImageResource(R.drawable.splash);
			}
		} else {
			ImageUtil.showImage(splash, imagePath);
		}
	}
}
