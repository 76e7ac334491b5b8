/*
 * Intercepts navigation inside an app WebView and routes each URL. When the webviewHttpsOnly
 * resource flag is set, any non-HTTPS load is replaced by a wrapped warning page. The schemes
 * market, tel, mailto, path and tweet go to helpers or external activities, while plain http(s)
 * links first get app cookies from setCookies and then load in place. A deep link to an attendee
 * that has no local row starts a background fetch; its result returns to the UI side through the
 * handler field, which opens the target screen. onReceivedError sets hasError and errorShown, and
 * pendingPath holds the last resolved deep link.
 */
package app.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.HashUtils;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageWebClient extends WebViewClient {
    FragmentActivity activity;
    BaseFragment session;
    private boolean firstRequest = true;
    /**
     * When true, shouldOverrideUrlLoading appends the logged-in login name to the URL and returns
     * false for opennativelauncher and submitted=1 URLs so the WebView loads them itself.
     */
    private boolean useUserLogin;
    /**
     * Both flags are set together by onReceivedError and never reset in this class.
     */
    public boolean hasError = false;
    public boolean errorShown = false;

    public PageWebClient(FragmentActivity activity, BaseFragment session) {
        this.activity = activity;
        this.session = session;
    }

    public PageWebClient(FragmentActivity activity, BaseFragment session, boolean useCookieLogin) {
        this.activity = activity;
        this.session = session;
        this.useUserLogin = useCookieLogin;
    }

    /**
     * Builds a minimal XHTML page around an HTML fragment with a device-width viewport, used here
     * for the HTTPS warning; the fragment is inserted without escaping, so it must already be
     * markup.
     */
    public static String wrapHtml(String html) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");                                        // <?xml version="1.0" encoding="UTF-8" ?>
        sb.append("<html><head>");
        // scale to fix size
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
        sb.append("</head>");
        sb.append("<body>");
        // main content
        sb.append(html);
        // end
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();

    }

    /**
     * Public entry that re-applies the app cookies for url through setCookies.
     */
    public void refreshCookies(String url){
        setCookies(url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // This check runs for every resource: any subresource that is not HTTPS replaces the whole
        // page with the warning, except a URL exactly equal to the data URL string listed.
        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)){
            if(!url.startsWith("https://") && !url.equals("data:text/html;charset=utf-8;base64,")){
                view.loadDataWithBaseURL("", wrapHtml(AppPrefs.getRawString("security_label_https_required")), "text/html", "utf-8", "");
                // Zoom is turned off so the warning page stays at its viewport scale.
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);
        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)){
            // The same check on page completion exempts about:blank instead of the data URL, so a
            // blank page finishing does not trigger the warning.
            if(!url.startsWith("https://") && !url.equals("about:blank")){
                view.loadDataWithBaseURL("", wrapHtml(AppPrefs.getRawString("security_label_https_required")), "text/html", "utf-8", "");
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
            }
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error swaps in the bundled asset error page and raises both flags for the owner
        // to read.
        view.loadUrl("file:///android_asset/errorpage.html");
        hasError = true;
        errorShown = true;
    }

    /**
     * Asks the user whether to continue after a certificate error; the SslErrorHandler receives
     * proceed from the positive listener and cancel from the negative one.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
        InfoDialog.PositiveListener positive = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                sslHandler.proceed();
                dialog.dismiss();
            }
        };

        InfoDialog.NegativeListener negative = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog dialog) {
                sslHandler.cancel();
                dialog.dismiss();
            }
        };

        DialogFactory.showDialog(activity, false,
                AppPrefs.getRawString("general_alert_ssl_verification_failed"),
                "",
                AppPrefs.getRawString("general_alert_button_yes"),
                AppPrefs.getRawString("general_alert_button_no"),
                positive, negative);
    }

    /**
     * Last deep link resolved by shouldOverrideUrlLoading; cleared at the start of every call, so
     * it only holds a value after a path link in the current call.
     */
    NavigationUtils.NavigationRequest pendingPath = null;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        pendingPath = null;
        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)){
            // Returning true stops the WebView from loading the URL itself; the warning page is
            // loaded instead.
            if(!url.startsWith("https://")){
                view.loadDataWithBaseURL("", wrapHtml(AppPrefs.getRawString("security_label_https_required")), "text/html", "utf-8", "");
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
                return true;
            }
        }

        if (useUserLogin) {
            if (LoginManager.isLoggedIn(activity)) {
                String loginName = LoginManager.getLogin(activity);

                // add the logged in user's login name to the query of the requested url
                try {
                    String separator = url.contains("?") ? "&" : "?";
                    String paramValue = URLEncoder.encode(loginName, "UTF-8");
                    url += separator + "set_userloginname=" + paramValue;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            // Returning false makes the WebView load its own original URL, so the appended login
            // parameter only affects URLs that reach the http branch below.
            if (url.contains("opennativelauncher")) {
                return false;
            }

            if (url.contains("submitted=1")) {
                return false;
            }

            firstRequest = false;

        }

        // Store links are opened externally and the activity is finished on every outcome, so the
        // WebView screen closes whether or not an app handled the intent.
        if (url.contains("market://") || url.contains("//play.google.com/store/apps")) {
            //Catch market intent, just go back.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.finish();
                return true;
            } catch (Throwable e) {
                activity.finish();
                return true;
            }

            activity.finish();
            return true;

        } else if (url.startsWith("tel:")) {

            // Only the first tel: prefix is removed; the remainder goes with the session to
            // IntentHelper.callPhoneWithConfirm.
            String tel = url.replaceFirst("tel:", "");
            IntentHelper.callPhoneWithConfirm(activity, tel, session);
            return true;

        } else if (url.startsWith("mailto:")) {

            String mail = url.replaceFirst("mailto:", "");
            IntentHelper.sendEmail(activity, mail);
            return true;

        } else if (url.startsWith("path:") || url.startsWith("http://path:")) {

            url = url.replace("http://path:", "").replace("path:", "");
            final NavigationUtils.NavigationRequest request = DeepLinkRouter.resolveLink(activity, url);
            pendingPath = request;
            // A link that does not resolve is swallowed, so the WebView stays on its current page.
            if (pendingPath == null) {
                return true;//ignore and return
            }
            // Attendee links whose id has no local row are fetched from the server first, but only
            // when the current event has an attendees launcher; otherwise they fall through and
            // open directly.
            if (pendingPath.fragmentName.equals(NavigationUtils.attendeeFragmentName) &&
                    AppDatabase.countWhere("attendees", "id", pendingPath.intent.getStringExtra("id")) == 0) {
                if (LauncherModules.hasLauncherForEvent(LauncherModules.ATTENDEES, EventManager.getInstance().getEventId())) {
                    // apply work around to show data based on deeplink from webview click
                    if (session != null)
                        session.progressDialog.show();
                    // The network call runs on a new thread, and the handler brings the request
                    // back so dialog dismissal and navigation run on the handler's looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> params = new ArrayList<>();
                            params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                            params.add(new BasicNameValuePair("attendeeid", request.intent.getStringExtra("id")));

                            String result = ServerApi.postAuthenticated("attendees/get", params, activity);

                            // An empty response skips parsing but still navigates; bad JSON is
                            // logged, and each attendee is parsed in its own try so one bad entry
                            // does not stop the rest.
                            try {
                                //handle json only when we have some data
                                if (!result.isEmpty()) {
                                    JSONObject json = new JSONObject(result).getJSONObject("data");

                                    JSONArray data = json.getJSONArray("attendees");
                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            JSONObject obj = data.getJSONObject(i);
                                            JsonSyncParser2.parseAttendee(obj, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // Sent whether or not parsing succeeded, so the progress dialog is
                            // dismissed and the screen opens even without new data.
                            handler.sendMessage(handler.obtainMessage(0, request));
                        }
                    }).start();
                    // Returns at once; the screen is opened later by the handler.
                    return true;
                }
            }

            NavigationUtils.openActivity(activity, pendingPath.intent, pendingPath.fragmentName, pendingPath.title);

            // After opening, a locked launcher module also shows the login dialog, titled with the
            // session title or, when there is no session, the activity title.
            if (DeepLinkRouter.isLauncherLink(url) && LoginManager.isModuleLocked(activity, DeepLinkRouter.extractLauncherId(url))) {
                LoginManager.showLoginDialog(activity, session, DeepLinkRouter.extractLauncherId(url), session != null ? session.getTitle() : String.valueOf(activity.getTitle()));
            }

            return true;

        } else if (url.startsWith("tweet:")) {

            IntentHelper.shareToTwitter(activity, url.replace("tweet:", ""));

            return true;

        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            //Load in this webview with the cookies set
            setCookies(url);
            // The WebView loads the URL only after the cookies are set, so every http(s) link that
            // reaches this branch first passes through setCookies.
            view.loadUrl(url);
            return true;

        } else {
            // Any other scheme is offered to the system; if no app handles it, the exception is
            // logged and the WebView still ignores the link.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Bound to the looper of the thread that built this client; msg.obj carries the
     * NavigationRequest from the attendee fetch thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (session != null && session.progressDialog != null && session.progressDialog.isShowing()) {
                session.progressDialog.dismiss();
            }
            NavigationUtils.NavigationRequest request = (NavigationUtils.NavigationRequest) msg.obj;
            NavigationUtils.openActivity(activity, request.intent, request.fragmentName, request.title);
        }
    };

    /**
     * Writes cookies for the cookie domain stored on the app row with AppConstants.APP_ID; it does
     * nothing when activity is null.
     */
    public void setCookies(String url) {

        if (activity == null) {
            return;
        }

        DataRow app = AppDatabase.getRowWhere("app", "id", AppConstants.APP_ID);

        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();

        String cookieDomain = app.getString("cookiedomain");
        String cd = "path=/; domain=" + cookieDomain;
        String udid = "udid=" + AppSettingsUtils.getDeviceId(activity) + "; path=/; domain=" + cookieDomain;
        String os = "os=android; " + cd;

        // Logged-in users also get their id, a timestamp and an MD5 over the user id, a fixed
        // string and that timestamp; unix is computed once so the time cookie and the hash use the
        // same seconds value.
        if (LoginManager.isLoggedIn(activity)) {
            long unix = System.currentTimeMillis() / 1000L;
            String myUserId = "tc_myuser_id=" + LoginManager.getUserId(activity) + "; " + cd;
            String myUserTime = "tc_myuser_time=" + unix + "; " + cd;
            String myUserHash = "tc_myuser_hash=" +
                    HashUtils.md5(LoginManager.getUserId(activity) + "HASH_SALT_PLACEHOLDER" + unix)
                    + "; " + cd;

            cookieManager.setCookie(url, myUserId);
            cookieManager.setCookie(url, myUserTime);
            cookieManager.setCookie(url, myUserHash);
        }

        cookieManager.setCookie(url, os);
        cookieManager.setCookie(url, cd);
        cookieManager.setCookie(url, udid);

        // Asks CookieSyncManager to persist the cookies just set.
        CookieSyncManager.getInstance().sync();

    }

}
