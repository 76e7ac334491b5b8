/*
 * Base activity that the app's screens extend. It sets up the window, toolbar and status bar
 * colour, and opens the local database on create. It embeds a video-chat WebView shared through
 * TCApplication and passes the page's camera requests through the runtime permission flow. It runs
 * a per-event inactivity logout, using a static map of timers that onResume and every user
 * interaction reset. It also re-syncs app and event data in background threads on resume.
 * Subclasses should call setContentView with a layout holding the coloured toolbar and, for video
 * chat, a videoCallContainer LinearLayout.
 */
package com.melvovio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdEventTimelineActivity;
import com.melvovio.app.loopdcontainer.LoopdLoginActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.StringUtil;
import app.messages.AppInitializer;
import app.ads.LauncherFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.views.OnColorSelectedListener;
import com.melvovio.app.views.SpinnerHost;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.database.AppDatabase;
import inbox.LoginManager;
import session.TimeoutLogout;
import theme.AppColors;
import app.forms.PageWebClient;

public class TCActivity extends AppCompatActivity implements OnColorSelectedListener {


    private static void hideView(View v){
        v.setVisibility(View.GONE);
    }

    private static void showView(View v){
        v.setVisibility(View.VISIBLE);
    }

    /**
     * A size of zero or below is ignored, so the logo keeps its current size.
     */
    private void resizeNavBarLogo(int size) {
        if (size > 0) {
            ViewUtils.configureActionBarFromIntent(this, size);
        }
    }

    @Override
    public void onNavBarLogoResize(int size) {
        AppConstants.Logger.logWithTag(TAG, "Resizing Nav Bar Logo : " + size);
        resizeNavBarLogo(size);
    }

    /**
     * Applied again on every setContentView call, so each new layout gets the theme's
     * colorPrimaryDark as status bar colour; below API 23 nothing is changed.
     */
    protected void applyStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.setStatusBarColor(AppColors.getColor("colorPrimaryDark"));
            applyStatusBarAppearance(AppColors.getColor("colorPrimaryDark"));
        }
    }
    // Light status bar icons are only switched on for bright colours
    private void applyStatusBarAppearance(int colorPrimaryDark) {
        int color = colorPrimaryDark;
        // Perceived brightness with weights 0.299/0.587/0.114, turned into darkness from 0 to 1.
        // White (255,255,255) gives 0 and switches the appearance; (48,63,159) gives 1 - 69.5/255
        // ≈ 0.73 and leaves the bar unchanged.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if(darkness < 0.5){
            Window w = getWindow();
            if (w == null) {
                return;
            }
            // API 30 and above goes through the insets controller; older versions set the decor
            // view flags, which replaces every other system UI flag with this single value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController wic = w.getInsetsController();
                if (wic != null) {
                    wic.setSystemBarsAppearance(8, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } else {
                w.getDecorView().setSystemUiVisibility(0x00002000);
            }
        }
    }



    /**
     * Both views are looked up inside R.id.toolbar, so this only works once a layout holding that
     * toolbar has been set.
     */
    public SpinnerHost createNavHolder(){
        return new SpinnerHost(
                (Spinner)findViewById(R.id.toolbar).findViewById(R.id.spinner_nav),
                (ImageView)findViewById(R.id.toolbar).findViewById(R.id.spinner_nav_icon));
    }
    private final static String TAG = "TC";
    /** Read by TCApplication when the app is launched or destroyed; nothing sets it yet. */
    public static String premiumBgColor;
    /** Set by LoopdEventTimelineActivity before its create; nothing in the tree reads it yet. */
    protected boolean dateLocale;
    public Toolbar findColouredToolbar(){
        return (Toolbar) findViewById(R.id.colouredtoolbar);
    }

    /**
     * The WebView and its client are held by TCApplication, not by this activity, so one page
     * survives moves between screens and is only re-parented into each activity's container.
     */
    public void startVideoChat() {
        WebView webView;
        if (TCApplication.getInstance().getAppCallback() == null) {
            TCApplication.getInstance().setAppCallback(new PageWebClient(this, null));
        }

        if (TCApplication.getInstance().getWebView() == null) {
            webView = new WebView(this);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVerticalScrollBarEnabled(false);
            webView.addJavascriptInterface(TCApplication.getInstance().getHelper(), "androidJsInterface");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
            webView.setHorizontalScrollBarEnabled(false);

            webView.setWebViewClient(TCApplication.getInstance().getAppCallback());
            // The page's camera or microphone requests are denied unless they come from the
            // event's video-chat origin; otherwise the request is kept and the runtime permission
            // flow runs on the UI thread.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    if (!isVideoChatOrigin(request.getOrigin())) {
                        request.deny();
                        return;
                    }
                    TCActivity.this.pendingPermissionRequest = request;
                    TCActivity.this.runOnUiThread(this::requestCameraAccess);
                }

                private void requestCameraAccess() {
                    requestCameraPermissions();
                }


            });

            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSavePassword(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            settings.setLoadsImagesAutomatically(true);
            settings.setPluginState(WebSettings.PluginState.ON);

            // Lets the chat's media start without a tap inside the page.
            settings.setMediaPlaybackRequiresUserGesture(false);
            TCApplication.getInstance().setWebView(webView);
        }
        String eventId = EventManager.getInstance().getEventId();
        String storedEventId = TCApplication.getInstance().getStoredValue();

        // With no event chosen, the page is blanked and the stored event id is cleared.
        if (StringUtil.isBlankOrNull(eventId)) {
            TCApplication.getInstance().getWebView().loadUrl("about:blank");
            TCApplication.getInstance().setStoredValue(null);
        }

        // The page is only reloaded when the event changes, so returning to a screen for the same
        // event keeps the running chat.
        if (!StringUtil.isBlankOrNull(eventId) && !eventId.equals(storedEventId)) {
            String path = LauncherModules.loadLauncher("101", eventId).getHtmlOrDefault("mobileurl", "");
            // Example: a mobileurl of "/messaging/abc?lang=en" becomes
            // "/network/abc/videochat?platform=android&lang=en", and "/messaging/abc" becomes
            // "/network/abc/videochat?platform=android". replace changes every "?" in the string,
            // not only the first.
            path = path.replace("/messaging/", "/network/");
            if (!path.equals("")) {
                if (path.contains("?"))
                    path = path.replace("?", "/videochat?platform=android&");
                else
                    path += "/videochat?platform=android";
                TCApplication.getInstance().getAppCallback().refreshCookies(path);
                TCApplication.getInstance().getWebView().loadUrl(path);
            }
            // The event id is only remembered when launcher rows exist for it, so an event whose
            // data has not arrived yet is loaded again on the next call.
            long climodule = AppDatabase.countWhere("launchers", "eventid", eventId);
            if (climodule > 0) {
                TCApplication.getInstance().setStoredValue(eventId);
            }
        }

        LinearLayout l = (LinearLayout) findViewById(R.id.videoCallContainer);

        if (l != null) {
            webView = TCApplication.getInstance().getWebView();
            // The shared WebView can only have one parent
            LinearLayout parent = (LinearLayout) webView.getParent();
            // Clearing the old parent detaches the WebView so it can be added here; this removes
            // every child of that parent, not just the WebView.
            if (parent != null) {
                parent.removeAllViews();
            }
            // Adding the webView to the layout
            l.addView(webView);
        }
    }

    /**
     * The origin must match the event's mobileurl in scheme and host (case-insensitive) and in
     * port. Uri.getPort gives -1 when no port is written, so an origin with an explicit default
     * port does not match a URL without one. A missing origin, missing event or empty URL returns
     * false.
     */
    private boolean isVideoChatOrigin(Uri origin) {
        String eventId = EventManager.getInstance().getEventId();
        if (origin == null || StringUtil.isBlankOrNull(eventId)) {
            return false;
        }
        String path = LauncherModules.loadLauncher("101", eventId).getHtmlOrDefault("mobileurl", "");
        if (path.equals("")) {
            return false;
        }
        Uri base = Uri.parse(path);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    public void hideVideoCallContainer() {
        final View videoCallContainer = TCActivity.this.findViewById(R.id.videoCallContainer);
        if (videoCallContainer != null) {
            // Posting to the view's queue lets this be called from outside the UI thread; the
            // change happens when the view processes its queue.
            videoCallContainer.post(() -> hideView(videoCallContainer));
        }
    }

    public void displayVideoCall() {
        showVideoCallContainer();
    }

    /** Called after a sync stored new launchers: the launcher screen redraws its tiles, the ones listening for the update their badges. */
    public void refreshUi() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LauncherFragment) ((LauncherFragment) fragment).loadTiles();
        }
        FeatureFlags.sendBroadcast(this, getPackageName() + "ACTION_UPDATE_LAUNCHER", null);
    }


    protected io.reactivex.disposables.CompositeDisposable sessionHelper = new io.reactivex.disposables.CompositeDisposable();
    public io.reactivex.disposables.CompositeDisposable getSessionHelper() {
        return this.sessionHelper;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The analytics tracker is initialised on every start, before the video-chat check.
        AnalyticsTracker.instance.init(this);

        if(ly.count.android.sdk.Countly.sharedInstance().isInitialized()){
            ly.count.android.sdk.Countly.sharedInstance().onStart(this);
        }




        // Video chat starts only when the event's messagingsettings row has is_video_chat_enabled
        // set to "1"; a missing value counts as "0".
        DataRow launcher = AppDatabase.getRowWhere(
                "messagingsettings", "eventid",
                EventManager.getInstance().getEventId()
        );
        if (launcher.getHtmlOrDefault("is_video_chat_enabled", "0").equals("1")) {
            startVideoChat();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!ly.count.android.sdk.Countly.sharedInstance().isInitialized()){
            AnalyticsTracker.instance.init(this);
        }
        if(ly.count.android.sdk.Countly.sharedInstance().isInitialized() && ly.count.android.sdk.Countly.sharedInstance().hasBeenCalledOnStart()){
            // An exception from this call is printed and swallowed, so onStop always completes.
            try{
                ly.count.android.sdk.Countly.sharedInstance().onStop();
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unless the screenshot resource is true, the window is marked secure, which blocks
        // screenshots and hides content in the recent-apps view.
        if(!this.getResources().getBoolean(R.bool.screenshot))
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // The tablet resource sets both loggingEnabled and the orientation: unspecified (free
        // rotation) when true, locked to portrait otherwise.
        AppConstants.loggingEnabled=getResources().getBoolean(R.bool.tablet);
        if(AppConstants.loggingEnabled)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Opened on every create after super.onCreate, so subclasses that call super first can
        // query Db in their own onCreate.
        AppDatabase.ensureOpen(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on the helper created for this activity instance when the activity is destroyed.
        sessionHelper.dispose();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }



    /**
     * Matched in onRequestPermissionsResult to tell the camera, audio-settings and microphone
     * request apart from other permission results.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 901;



    /**
     * Set by the WebView's chrome client and granted once camera access is present; it is not
     * cleared after granting.
     */
    private PermissionRequest pendingPermissionRequest;

    public void requestCameraPermissions() {
        // Only the camera permission is checked. If it is missing, all three permissions are
        // requested together and the answer arrives in onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                androidx.core.app.ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                Manifest.permission.RECORD_AUDIO
                        },
                        CAMERA_PERMISSION_REQUEST
                );
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                Manifest.permission.RECORD_AUDIO
                        },
                        CAMERA_PERMISSION_REQUEST
                );
            }
        } else {
            // Camera already granted: the web request gets every resource it asked for at once and
            // the call view is shown.
            if (Build.VERSION.SDK_INT >= 21 && pendingPermissionRequest != null) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            }
            showVideoCallContainer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (pendingPermissionRequest != null) {
                // Only the first result, the camera, decides the grant; the audio results are not
                // checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                    }
                }
            }
            // The container is shown even when permission was refused, so the page can show its
            // own state.
            showVideoCallContainer();
        }
    }

    private void showVideoCallContainer() {
        final View videoCallContainer = this.findViewById(R.id.videoCallContainer);
        if (videoCallContainer != null) {
            videoCallContainer.post(() -> showView(videoCallContainer));
        }
    }



    /**
     * One inactivity timer per event. Its Handler is created on the calling thread, the UI thread
     * when reached from checkEventTimeout, and the runnable posted there logs the user out when
     * the delay runs out.
     */
    private static class EventTimeout {

        private String eventId;
        private Handler handler;
        private int timeoutMillis;
        private Runnable timeoutRunnable;
        private TCActivity activity;

        public EventTimeout(final TCActivity activity, String eventId){

            this.activity = activity;
            this.eventId = eventId;

            DataRow row = AppDatabase.getFirstMatch(
                    "loginsettings",
                    "timeoutenabled = 1 AND eventid = ?",
                    new String[]{eventId}
            );

            try {
                // loginsettings stores minutes. For example, 15 becomes 15 × 1000 × 60 = 900000
                // ms. A missing row or value gives 0, and a non-numeric value is printed and also
                // leaves 0, which stops the timer from being stored.
                timeoutMillis = Integer.parseInt(row.getHtmlOrDefault("timeout", "0"));
                timeoutMillis = timeoutMillis * 1000;
                timeoutMillis = timeoutMillis * 60;

            } catch (Exception e){
                e.printStackTrace();
            }

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Removes any other pending copy of this runnable before logging out, so the
                    // logout happens once per expiry.
                    EventTimeout.this.activity.cancelEventTimeout(EventTimeout.this.eventId);
                    String eventId = EventTimeout.this.eventId;
                    TimeoutLogout.logout(EventTimeout.this.activity, eventId);
                    AppConstants.Logger.logWithTag("FRD_TIMEOUT TIME FINISH", EventTimeout.this.eventId);
                }
            };

            // The callback consumes plain messages. Runnables posted with postDelayed bypass it
            // and still run.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return true;
                }
            });

        }

        public int getTimeoutMillis() {
            return timeoutMillis;
        }

        public Runnable getTimeoutRunnable() {
            return timeoutRunnable;
        }

        /**
         * Re-reads the timeout without the timeoutenabled filter; a zero result keeps the previous
         * value. A non-numeric value throws here, because this parse is not caught. It also
         * rebinds the activity so that logout runs from the current screen.
         */
        public void updateTimeout(String eventId, EventTimeout timeout, TCActivity activity){
            DataRow row = AppDatabase.getRowWhere("loginsettings", "eventid", eventId);
            int timeVal = Integer.parseInt(row.getHtmlOrDefault("timeout", "0"));
            timeVal = timeVal * 1000;
            timeVal = timeVal * 60;
            if(timeVal > 0) {
                timeout.timeoutMillis = timeVal;
            }
            timeout.activity = activity;
        }

        public Handler getHandler(){
            return handler;
        }

    }

    /**
     * Static and keyed by event id, so one timer is shared by all activities of the process; an
     * entry stays until the process ends, even after cancelEventTimeout.
     */
    public static HashMap<String, EventTimeout> eventTimeouts = new HashMap<>();

    protected void onResume() {
        super.onResume();

        AppConstants.loggingEnabled=getResources().getBoolean(R.bool.tablet);
        checkEventTimeout();

        // Re-sync app and event data at most once every five minutes
        long curr = System.currentTimeMillis();
        // The first resume sets lastSyncTime five minutes ahead. With a first resume at time T, a
        // resume at T + 600001 ms differs by 300001 ms and syncs; any earlier one does not.
        if(lastSyncTime == 0) lastSyncTime = curr + (5*60*1000);
        if(curr-lastSyncTime > 5*60*1000) {
            lastSyncTime = curr;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String eventId = EventManager.getInstance().getEventId();

                    List<NameValuePair> pairs = new ArrayList<>();
                    pairs.add(new BasicNameValuePair("appid", AppConstants.appId));
                    pairs.add(new BasicNameValuePair("bundleid", getPackageName()));
                    pairs.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(TCActivity.this, eventId)));
                    // The pair object is kept so it can be found again with indexOf and replaced
                    // for the event request.
                    BasicNameValuePair timestamp = new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getHtml("timestamp"));
                    pairs.add(timestamp);
                    pairs.addAll(LoginManager.buildSessionParams(TCActivity.this));

                    String bundleId = getPackageName();
                    if(bundleId!=null && bundleId.contains(".demoapp")) pairs.add(new BasicNameValuePair("status", "pre-event"));

                    JsonSyncParser p = new JsonSyncParser(TCActivity.this);
                    // App data is parsed first, because the event request reads the app timestamp
                    // again and that value can change during this parse.
                    p.parseSyncStream(ServerApi.openGzipStream("getApp", pairs, true), true);

                    if (EventManager.getInstance().getEventId() != null) {
                        pairs.add(new BasicNameValuePair("eventid", eventId));
                        pairs.add(new BasicNameValuePair("os", "Android"));
                        // The app timestamp is swapped in place for the value written by the app
                        // sync, and the event's own timestamp is added as a second timestamp pair.
                        pairs.set(pairs.indexOf(timestamp),
                                new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getHtml("timestamp")));
                        pairs.add(new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("events", "id", eventId).getHtml("timestamp")));
                        pairs.add(new BasicNameValuePair("os", "Android"));
                        p.syncEventData(ServerApi.openGzipStream("getEvent", pairs, true), EventManager.getInstance().getEventId(), false);
                    }
                    // Runs only after both the app and event syncs in this thread have finished.
                    AppInitializer.initialize(getApplicationContext());


                }
            };
            new Thread(r).start();

            // Sends the same getApp and getEvent requests on a second thread at the same time,
            // without the inbox refresh afterwards.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String eventId = EventManager.getInstance().getEventId();

                    List<NameValuePair> pairs = new ArrayList<>();
                    pairs.add(new BasicNameValuePair("appid", AppConstants.appId));
                    pairs.add(new BasicNameValuePair("bundleid", getPackageName()));
                    pairs.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(TCActivity.this, eventId)));
                    BasicNameValuePair timestamp = new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getHtml("timestamp"));
                    pairs.add(timestamp);
                    pairs.addAll(LoginManager.buildSessionParams(TCActivity.this));

                    String bundleId = getPackageName();
                    if(bundleId!=null && bundleId.contains(".demoapp")) pairs.add(new BasicNameValuePair("status", "pre-event"));

                    JsonSyncParser p = new JsonSyncParser(TCActivity.this);
                    p.parseSyncStream(ServerApi.openGzipStream("getApp", pairs, true), true);

                    if (EventManager.getInstance().getEventId() != null) {
                        pairs.add(new BasicNameValuePair("eventid", eventId));
                        pairs.add(new BasicNameValuePair("os", "Android"));
                        pairs.set(pairs.indexOf(timestamp), new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("app", "id", AppConstants.appId).getHtml("timestamp")));
                        pairs.add(new BasicNameValuePair("timestamp", AppDatabase.getRowWhere("events", "id", eventId).getHtml("timestamp")));
                        pairs.add(new BasicNameValuePair("os", "Android"));
                        p.syncEventData(ServerApi.openGzipStream("getEvent", pairs, true), EventManager.getInstance().getEventId(), false);
                    }
                }
            }).start();
        }
    }

    /**
     * Kept per activity instance, so every new screen starts at 0 and skips its first resume.
     */
    long lastSyncTime = 0;


    @Override
    public void onUserInteraction() {
        // Every touch or key event restarts the inactivity countdown, because checkEventTimeout
        // removes the pending runnable and posts it again.
        checkEventTimeout();
    }

    public void checkEventTimeout(){
        String eventId = EventManager.getInstance().getEventId();
        if(eventId == null) return;

        if(!LoginManager.isTimeoutEnabled(EventManager.getInstance().getEventId()))
            return;

        // Login, splash, access-code, fingerprint, timeline and activation screens never start or
        // reset the timer, so the user is not logged out while signing in.
        if(this instanceof Login)
            return;
        if(this instanceof LoopdLoginActivity)
            return;

        if(this instanceof FingerprintActivity)
            return;

        if(this instanceof LoopdSplashActivity)
            return;

        if(this instanceof LoopdAccessCodeActivity)
            return;

        if(this instanceof LoopdEventTimelineActivity)
            return;

        if(this instanceof ActivateAccountActivity)
            return;

        // A logout done earlier on another screen shows up here: the flag is cleared, then the
        // launcher restarts to the splash screen and any other screen finishes with result code
        // 415. The method then goes on to the timer code.
        if(PrefsHelper.TimeoutLogoutStore.isLoggedOut(this, eventId)) {
            PrefsHelper.TimeoutLogoutStore.setLoggedOut(this, eventId, Boolean.FALSE);

            if(this instanceof BaseLauncher){
                BaseLauncher baseLauncher = (BaseLauncher) this;
                baseLauncher.restartToSplash(null);
            } else {
                this.setResult(415);
                TCActivity.this.finish();
            }
        }


        // A timer is stored only when the event has a positive timeout; a stored timer gets its
        // duration and activity refreshed on each call.
        if(!eventTimeouts.containsKey(eventId)){
            EventTimeout timeout = new EventTimeout(this, eventId);
            if(timeout.timeoutMillis > 0)
                eventTimeouts.put(eventId, timeout);
        } else {
            EventTimeout timeout = eventTimeouts.get(eventId);
            timeout.updateTimeout(eventId, timeout, this);
            AppConstants.Logger.logWithTag("FRD_TIMEOUT", getLocalClassName());
        }

        // The countdown only runs for a signed-in user of this event; without a user id no
        // runnable is posted.
        if(eventTimeouts.containsKey(eventId) && LoginManager.hasUserId(this, eventId)){

            EventTimeout timeout = eventTimeouts.get(eventId);

            if(timeout != null){
                Handler handler = timeout.getHandler();
                if(handler != null) {
                    Runnable r = timeout.getTimeoutRunnable();

                    //Remove earlier listeners
                    handler.removeCallbacks(r);

                    if (r != null) {
                        int time = timeout.getTimeoutMillis();

                        if (time != 0) {
                            // Example: with a 15-minute setting, each call moves the logout to
                            // 900000 ms after the latest interaction.
                            handler.postDelayed(timeout.getTimeoutRunnable(), timeout.getTimeoutMillis());

                            AppConstants.Logger.logWithTag("FRD_TIMEOUT HANDLER EVENT ID", timeout.eventId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the pending logout for the event but keeps its entry, so the next checkEventTimeout
     * posts it again.
     */
    public void cancelEventTimeout(String eventId){
        if(eventTimeouts.containsKey(eventId)){
            EventTimeout timeout = eventTimeouts.get(eventId);

            if(timeout != null) {
                Handler handler = timeout.getHandler();
                if(handler != null) {
                    Runnable r = timeout.getTimeoutRunnable();
                    handler.removeCallbacks(r);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts as back, except when the intent carries isChildActivity.
        // In both cases the item is then passed to super, and its return value is used.
        if (item.getItemId() == android.R.id.home && !getIntent().hasExtra("isChildActivity")) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is ignored while the video call container is showing.
     */
    @Override
    public void onBackPressed()
    {
        View videoCallContainer = this.findViewById(R.id.videoCallContainer);

        // Back is swallowed only while the container is visible; when it is hidden or missing,
        // normal back handling runs.
        if (videoCallContainer != null && videoCallContainer.getVisibility() == View.VISIBLE) {

        } else {
            super.onBackPressed();
        }

    }
    @Override
    public void setContentView(int id){
        super.setContentView(id);
        // Layouts without colouredtoolbar keep their default action bar. Any error while
        // installing the toolbar is ignored, so the layout still shows.
        View v=findColouredToolbar();
        if(v!=null)
            try{
                setSupportActionBar((Toolbar)v);
            }catch(Throwable r){}

        this.applyStatusBarColor();
    }

}
