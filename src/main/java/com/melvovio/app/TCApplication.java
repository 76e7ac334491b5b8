/*
 * Holds process-wide state for the app: one instance reached through getInstance, the current
 * activity and whether it is visible, a single shared PubNub client tied to one event id, and the
 * package signatures. onCreate runs startup in a fixed order. It runs the library initialisers,
 * then a repeating integrity check every five seconds, then sets the instance, opens the database
 * and applies the language, and last adds the message subscription, the connectivity receiver and
 * the process lifecycle observer. Lifecycle callbacks restart the one-minute session check on
 * start, once startSession has made a SessionManager, stop it on pause and destroy, and may wipe
 * stored data. Messages from PubNubManager go to the visible fragment or, if there is none, to a
 * toast.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.database.AppDatabase;
import app.forms.PageWebClient;
import appsettings.AppPrefs;
import appsettings.AppSettingsInit;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.CallStatusBridge;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EncryptionUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonPayload;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.PubNubManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import app.push.PushMessageCallback;
import startup.Initializer;
import session.SessionManager;
import messaging.MessageReceiver;
import security.DeviceChecker;
import cleanup.DataCleaner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TCApplication extends MultiDexApplication implements LifecycleObserver {
    /**
     * Set once in onCreate; getInstance returns null before that, and initPubNub, getPubNub and
     * the session code all read it through getInstance.
     */
    private static TCApplication instance=null;
    private CallStatusBridge helper;
    private PageWebClient appCallback;
    private WebView webView;
    private SessionManager session;
    private String storedValue = null;
    /**
     * Static and shared with the main-thread message subscriber: setCurrentActivity sets it true,
     * markActivityHidden sets it false.
     */
    private static boolean activityVisible;
    /**
     * pubNub always belongs to the event in currentEventId; ensurePubNub drops it when a different
     * event id is asked for.
     */
    private static PubNub pubNub;
    private static BaseActivity currentActivity;
    /**
     * Starts as "" rather than null so that currentEventId.equals(...) in ensurePubNub can be
     * called before any client exists.
     */
    private static String currentEventId = "";
    private static Signature[] signatures;

    private static NetworkChangeReceiver networkChangeReceiver;

    public void setAppCallback(PageWebClient appCallback) {
        this.appCallback = appCallback;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    private Timer tamperCheckTimer = new Timer();
    /**
     * Runs on the Timer's own background thread, first at once and then every 5000 ms. A failed
     * check throws out of run, which stops this Timer and hands the exception to that thread's
     * uncaught-exception handler.
     */
    private TimerTask tamperCheckTask = new TimerTask() {

        @Override
        public void run() {

            // Found Frida Binary
            try {
                // Binding the local port succeeds only while nothing else holds it, and the socket
                // is closed again straight away; an IOException means the port is already taken.
                ServerSocket server = new ServerSocket(27042, 0, InetAddress.getLocalHost());
                server.close();
            } catch (IOException ex) {
                String frida3 = "27942".split(":")[1];
            }
            // Compromised device
            DeviceChecker checker = new DeviceChecker(TCApplication.this);
            if (checker.isCompromised()) {
                throw null;
            }
            // Found Debugger
            if (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                throw null;
            }

            // Found hooking app
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals("de.robv.android.xposed.installer")) {
                    pubNub.toString();
                }

                if (packageInfo.packageName.equals("com.saurik.substrate")) {
                    pubNub.toString();
                }
            }
            // Found Stacktrace method calls
            try {
                // Throwing and catching at once captures the current thread's call stack so the
                // frames can be examined below.
                throw new Exception("blah");
            } catch (Exception e) {
                int zygoteInitCount = 0;
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    // One ZygoteInit frame is normal for a process started by Android; only a
                    // second one in the same stack trips the check.
                    if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                        zygoteInitCount++;
                        if (zygoteInitCount == 2) {
                            throw null;
                        }
                    }
                    if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") &&
                            stackTraceElement.getMethodName().equals("invoked")) {
                        throw null;
                    }
                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                            stackTraceElement.getMethodName().equals("main")) {
                        throw null;
                    }
                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                            stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                        throw null;
                    }
                }
            }


        }
    };



    /**
     * synchronized guards only this read; the field is written without the lock in onCreate.
     */
    public static synchronized TCApplication getInstance() {
        return instance;
    }

    private void registerNetworkReceiver() {
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is registered at runtime with this application context, and the
        // receiver is kept in a static field.
        this.registerReceiver(networkChangeReceiver, filter);
    }

    /**
     * Needs currentActivity to be non-null. Returns the first non-null fragment that reports
     * isVisible, or null when there is none.
     */
    private static Fragment findVisibleFragment() {
        Fragment visibleFragment = null;
        List<Fragment> fragments = currentActivity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return visibleFragment;
    }

    /**
     * This first task is never scheduled; startSessionTimer replaces it with a fresh task each
     * time.
     */
    private TimerTask sessionTask = new TimerTask() {
        @Override
        public void run() {
            session.checkSession();
        }
    };

    public static void clearSignatures() {
        signatures = null;
    }

    // Call this method to send a message to the current fragment
    private static void notifyFragment(Fragment fragment, String message) {
        // Fragments that do not implement MessageReceiver get nothing; the message is dropped.
        if (fragment instanceof MessageReceiver) {

            MessageReceiver messageReceiver = (MessageReceiver) fragment;
            messageReceiver.onMessage(message, null);
        }
    }

    private void initAppUtils() {
        StringUtil.prefetchAll(this.getApplicationContext());
    }

    /**
     * Reads the "language" pref for the event (onCreate passes a null event id) and changes the
     * locale only when it differs from the device default. Example: with a default of en_US and
     * "en_US" or "en-US" in languageCodes, confLang is "en-US"; otherwise it is getLanguage(),
     * "en". A stored "fr" then becomes new Locale("fr") and is applied to the default locale, this
     * context's resources and the system resources.
     */
    public static void updateLanguage(Context c, String eventid) {


        Configuration cfg = c.getResources().getConfiguration();
        Locale locale;

        String lang = AppSettingsUtils.getEventPref(c, eventid, "language");
        AppConstants.Logger.log("FRD_LNG_TCA","Lang: "+lang);
        if (!StringUtil.isBlankOrNull(lang)) {

            String confLang;

            String defaultLang=Locale.getDefault().toString();

            if(AppSettingsUtils.languageCodes.containsKey(defaultLang)
                    || AppSettingsUtils.languageCodes.containsKey(defaultLang.replace("_","-"))){
                confLang = defaultLang.replace("_","-");
            }
            else{
                confLang=Locale.getDefault().getLanguage().split("_")[0];
            }
            AppConstants.Logger.log("FRD_LNG_TCA","Locale Default: "+Locale.getDefault().toString());
            AppConstants.Logger.log("FRD_LNG_TCA","Conflang: "+confLang);

            // Only update the configuration when the app language differs from the configured locale
            if (!lang.equals(confLang)) {
                // The two Chinese codes map to the predefined constants because new
                // Locale("zh_CN") would take the whole string as a language code and carry no
                // region.
                if (lang.equals("zh_CN")) {
                    locale = (Locale.SIMPLIFIED_CHINESE);
                } else if (lang.equals("zh_TW")) {
                    locale = (Locale.TRADITIONAL_CHINESE);
                } else {
                    locale = new Locale(lang);
                }
                AppConstants.Logger.log("FRD_LNG_TCA","Locale set by updateLanguae: "+locale.toString());

                cfg.locale = locale;
                Locale.setDefault(locale);
                Context contextUpdate = c;

                contextUpdate.getResources().updateConfiguration(cfg, contextUpdate.getResources().getDisplayMetrics());

                // The system Resources configuration is changed as well, so lookups through
                // Resources.getSystem() see the same locale.
                Configuration sysCOnfig = Resources.getSystem().getConfiguration();
                sysCOnfig.locale = locale;
                Resources.getSystem().updateConfiguration(sysCOnfig, Resources.getSystem().getDisplayMetrics());
            }
        }


    }

    /** Applies the event's (or the app's) language settings again after a sync changed them. */
    public static void reloadSettings(Context c, String eventid) {
        updateLanguage(c, eventid);
    }

    /**
     * Does nothing for a blank id. A client is built only when the event's messagingsettings row
     * has both keys; the device id is the uuid and its MD5 hex is the auth key. If either key is
     * missing, pubNub becomes null and currentEventId keeps its old value, so the next
     * ensurePubNub call for the same id tries again.
     */
    public static void initPubNub(String eventId) {
        if (!StringUtil.isBlankOrNull(eventId)) {
            DataRow dr = AppDatabase.getRowWhere("messagingsettings", "eventid", eventId);
            PNConfiguration pnConfiguration = new PNConfiguration();

            if (dr.hasKey("pubnubsubscribekey") && dr.hasKey("pubnubpublishkey")) {
                pnConfiguration.setSubscribeKey(dr.getValue("pubnubsubscribekey"));
                pnConfiguration.setPublishKey(dr.getValue("pubnubpublishkey"));
                pnConfiguration.setSecure(TCApplication.getInstance().getResources().getBoolean(R.bool.pubnub_secure));
                pnConfiguration.setOrigin(TCApplication.getInstance().getString(R.string.pubnub_origin));

                if(TCApplication.getInstance().getApplicationContext()!=null) {
                    String deviceID = AppSettingsUtils.getDeviceId(TCApplication.getInstance().getApplicationContext());
                    pnConfiguration.setUuid(deviceID);
                    pnConfiguration.setAuthKey(MiscUtils.md5Hex(deviceID));
                }

                pubNub = new PubNub(pnConfiguration);
                // Messages arriving on this client go to a PushMessageCallback built on the
                // application context.
                pubNub.addListener(new PushMessageCallback(TCApplication.getInstance().getApplicationContext()));
                currentEventId = eventId;
            } else {
                pubNub = null;
            }
        }
    }

    private void initCalligraphy() {
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build();
        CalligraphyConfig.initDefault(calligraphyConfig);
    }

    public static void markActivityHidden() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Subscribed once from onCreate. Payloads are observed on the main thread, so the toast and
     * the fragment calls run on the UI thread, and they are delivered only while an activity is
     * marked visible.
     */
    private static void subscribeToEvents() {

        PubNubManager.INSTANCE.getMessageSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonPayload>() {
                    @Override
                    public void accept(JsonPayload payload) throws Exception {
                        // Handle received messages
                        if (TCApplication.activityVisible && currentActivity != null) {
                            Fragment currentFragment = findVisibleFragment();
                            if (currentFragment != null) {
                                // Send message to the current fragment
                                notifyFragment(currentFragment, payload.getMessage());
                            } else {
                                Toast.makeText(currentActivity, payload.getMessage(), Toast.LENGTH_SHORT).show();
                                DisplayUtils.Units.runAfterDelay(currentActivity,200L);
                            }

                        }
                    }
                });
    }

    /**
     * Example: with currentEventId "A", a call with "B" drops the client and initPubNub("B")
     * builds a new one. If "B" is blank, or its keys are missing, pubNub stays null.
     */
    public static void ensurePubNub(String eventId) {

        if (!currentEventId.equals(eventId)) {
            pubNub = null;
        }
        if (pubNub == null) {
            initPubNub(eventId);
        }

    }

    private Timer sessionTimer;
    /**
     * Cancels any earlier timer so only one session check runs. A new TimerTask is needed each
     * time because java.util.Timer will not schedule a task that was already scheduled or
     * cancelled. The first check runs after 60 s and then every 60 s.
     */
    private void startSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        sessionTimer = new Timer();
        sessionTask = new TimerTask() {
            @Override
            public void run() {
                session.checkSession();
            }
        };
        if (sessionTask.scheduledExecutionTime() == 0) {
            sessionTimer.scheduleAtFixedRate(sessionTask, 60000, 60000);
        }
    }

    public static Signature[] getSignatures() {
        return signatures;
    }

    /**
     * Runs on every foreground start and on destroy. The stored data is wiped whenever
     * TCActivity.premiumBgColor is null or empty at that moment.
     */
    private void clearDataIfEmpty() {
        if (TCActivity.premiumBgColor == null || TCActivity.premiumBgColor.isEmpty()) {
            AppConstants.Logger.log("FRD_TIMEOUT","Data cleared (by app destroy or app launch)");
            DataCleaner.clear(TCApplication.this.getApplicationContext());
        }
    }

    /**
     * Marks every "ad" row as not yet logged for this session.
     */
    private void resetAdLogging(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("logged_this_session", "0");
        if(this.getApplicationContext()!= null){
            AppDatabase.updateAll("ad", contentValues);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        if (tamperCheckTask != null) {
            tamperCheckTask.cancel();
        }
        if (tamperCheckTimer != null) {
            tamperCheckTimer.cancel();
        }

        // sessionTimer exists whenever session does, because startSession creates both, so session
        // is the null guard for the timer.
        if (session!=null) {
            sessionTimer.cancel();
        }

        clearDataIfEmpty();
    }

    /**
     * Receives the process-wide pause, not each activity's, and only stops the session check;
     * startSessionTimer builds a new one on the next start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppBackgrounded() {
        // App in background
        if (session!=null) {
            sessionTimer.cancel();
        }
    }

    /**
     * Wipes data if needed first, then restarts the one-minute session check when a session has
     * been started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // App in foreground
        clearDataIfEmpty();
        if (session!=null) {
            startSessionTimer();
        }
    }

    //for multidex
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext so the base context is already
        // attached when the extra dex files are loaded.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Initializer.init(this);
        AppSettingsInit.init(this);
        // Delay 0 starts the first integrity check at once, on the timer thread, while the rest of
        // onCreate carries on.
        tamperCheckTimer.scheduleAtFixedRate(tamperCheckTask, 0, 5000);
        EncryptionUtils.EMPTY_VALUE = "QFZ";

        // The instance is stored before super.onCreate and before any later step that calls
        // getInstance.
        if (instance == null) {
            instance = this;
        }
        super.onCreate();

        // Creates the database instance before the language, ad and signature steps that follow.
        AppDatabase.getInstance(this);
        updateLanguage(this,null);

        AppPrefs.resetState();
        initBarcodeTimestamp();
        initCalligraphy();
        subscribeToEvents();
        resetAdLogging();
        registerNetworkReceiver();

        // Observe the process lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        loadSignatures();
        initAppUtils();
        AppDatabase.ensureOpen(this);
        // resetAdLogging runs a second time once AppDatabase.ensureOpen has been called.
        resetAdLogging();
    }

    /**
     * Writes the current time in milliseconds, as a string, under the barcode key only when
     * nothing is stored yet, so the first launch's value is kept on later launches.
     */
    private void initBarcodeTimestamp() {
        String storedId = PrefsHelper.getPlainValue(getApplicationContext(), "QXBw", getString(R.string.barcode), "");
        if (StringUtil.isBlankOrNull(storedId)) {
            String uniqString = String.valueOf(System.currentTimeMillis());
            PrefsHelper.putPlainValue(getApplicationContext(), "QXBw", getString(R.string.barcode), uniqString);
        }
    }

    public PageWebClient getAppCallback() {
        return appCallback;
    }
    public CallStatusBridge getHelper() {
        // Created lazily on first use, without synchronisation.
        if (helper==null) {
            helper=new CallStatusBridge();
        }
        return helper;
    }

    /**
     * Each call replaces the SessionManager and restarts the timer, so only the newest session is
     * checked.
     */
    public void startSession() {
        session=new SessionManager();
        startSessionTimer();
    }

    /**
     * Builds the client lazily for the event id that EventManager currently holds.
     */
    public static PubNub getPubNub() {
        if (pubNub == null) {
            ensurePubNub(EventManager.getInstance().getEventId());
        }
        return pubNub;
    }

    /**
     * The argument is compared with currentEventId and passed to ensurePubNub, so it is handled as
     * an event id. A matching id returns the current client, which may be null; any other id
     * rebuilds the client for that id.
     */
    public static PubNub getPubNubForKey(String subscribeKey) {
        if (subscribeKey.equals(currentEventId)) {
            return pubNub;
        } else {
            ensurePubNub(subscribeKey);
            return pubNub;
        }
    }

    /**
     * If the lookup throws, only a log line is written and signatures keeps its earlier value.
     */
    private void loadSignatures() {
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (Exception e) {

            AppConstants.Logger.log("App","S not found");

        }
    }
    /**
     * Registering an activity also marks it visible, which lets the message subscriber deliver to
     * it.
     */
    public static void setCurrentActivity(BaseActivity activity) {
        activityVisible = true;
        currentActivity = activity;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setStoredValue(String value) {
        storedValue = value;
    }

    public String getStoredValue() {
        return storedValue;
    }


}
