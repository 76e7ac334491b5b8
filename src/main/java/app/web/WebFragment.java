/*
 * Hosts a WebView screen whose options come from argument extras written by the nested
 * WebFragmentBuilder under Constants keys. onCreateView reads them, attaches a WebClient built on
 * PageWebClient and loads the URL; a spinner menu item shows during loading and onPageFinished
 * hides it. Cookie-domain links get a nonavbar flag, and with linksOpenOverlay each http(s) link
 * opens another WebFragment as an overlay. onPause and onResume keep the scroll position and can
 * hide and reload the page, while canGoBack chooses between web history and leaving the screen.
 */
package app.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import app.forms.PageWebClient;
import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class WebFragment<T extends WebFragment> extends BaseFragment {

    private WebView webView;
    private WebClient webClient;
    /**
     * Set true in onPause and not cleared after onCreate, so from the first pause on every page
     * finish makes the view visible and, with refresh enabled, every resume reloads.
     */
    private boolean paused;
    /**
     * Restored in onPageFinished for any page whenever it is above zero, not only for the page it
     * was taken from.
     */
    private int scrollPosition = 0;
    private MenuItem loadingItem;
    /**
     * URL seen by canGoBack after its previous history step; used to spot a back press that lands
     * on the same URL again.
     */
    private String lastUrl;

    // Arguments
    private String url, launcherId;
    private boolean linksOpenOverlay, showCloseButton, showBackButton, closeOnBackPress, overlayBackButton, refreshWhenBackFromOverlay;
    private int backgroundColor;

    /**
     * PDF downloads (mime type containing 'pdf', e.g. 'application/pdf') go to
     * IntentHelper.openWebPage, then canGoBack runs for its side effect of stepping back or
     * leaving the screen; other types set the login store's skip-next-logout flag and start an
     * ACTION_VIEW intent for the URL.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (webView == null) return;

        if (mimeType.contains("pdf")) {
            IntentHelper.openWebPage(getContext(), url);
            canGoBack();
        } else {
            PrefsHelper.LoginStore.setSkipNextLogoutDefault(Boolean.TRUE);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so fields such as scrollPosition and lastUrl
        // survive while the view is rebuilt.
        setRetainInstance(true);
        paused = false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Init loading menu item
        String loading = AppPrefs.getRawString("general_alert_message_loading");
        // Item id 2 is the spinner and id 1 the close button; onOptionsItemSelected reacts only to
        // id 1.
        loadingItem = menu.add(Menu.NONE, 2, Menu.NONE, loading);

        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        spinner.setPadding(24, 0, 24, 0);
        spinner.getIndeterminateDrawable().setColorFilter(AppPrefs.getInt("navigationColor"), PorterDuff.Mode.SRC_IN);

        loadingItem.setActionView(spinner);
        loadingItem.setEnabled(false);
        // Starts visible; onPageFinished hides it and onProgressChanged shows it again while
        // progress is below 100.
        loadingItem.setVisible(true);
        loadingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (showCloseButton) {
            String strClose = AppPrefs.getRawString("general_alert_button_close");
            MenuItem close = menu.add(Menu.NONE, 1, Menu.NONE, strClose);
            close.setIcon(com.melvovio.sisglobalforum20197935.R.drawable.ad_close_x);
            close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.melvovio.sisglobalforum20197935.R.layout.fragment_web_module, null, false);
        if (rootView == null) return null;

        Bundle args = getArguments();
        // Without arguments no URL is loaded and every option keeps its field default.
        if (args == null) return rootView;

        // Get args
        url = args.getString(Constants.ARGS_URL);
        launcherId = args.getString("launcherid");
        linksOpenOverlay = args.getBoolean(Constants.LINKS_OPEN_OVERLAY);
        showCloseButton = args.getBoolean(Constants.SHOW_CLOSE_BUTTON);
        showBackButton = args.getBoolean(Constants.SHOW_BACK_BUTTON);
        refreshWhenBackFromOverlay = args.getBoolean(Constants.REFRESH_WHEN_BACK_FROM_OVERLAY);
        // getInt gives 0, a fully transparent color, when the extra is missing; the builder always
        // writes white unless changed.
        backgroundColor = args.getInt(Constants.ARGS_BACKGROUNDCOLOR);
        // Derived rather than passed: e.g. a builder with showCloseButton and hideNavigation gives
        // true, so back leaves the screen without using web history.
        closeOnBackPress = showCloseButton && !showBackButton;
        overlayBackButton = args.getBoolean(Constants.OVERLAY_BACK_BUTTON);

        webClient = new WebClient(getActivity(), this);
        // Called before loadUrl so whatever it prepares for this URL is in place for the first
        // request.
        webClient.setCookies(url);

        // Init webview
        webView = rootView.findViewById(R.id.webview);

        if (webView == null) return rootView;

        webView.setBackgroundColor(backgroundColor);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Handle downloads
        webView.setDownloadListener(this::handleDownload);

        // Set js settings
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadsImagesAutomatically(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUseWideViewPort(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (loadingItem == null) return;
                if (progress < 100) loadingItem.setVisible(true);
            }
        });

        webView.setWebViewClient(webClient);

        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so handleDownload, canGoBack and onPause skip their work once the view is gone,
        // while the retained fragment itself lives on.
        webView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            NavigationUtils.goBack(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            scrollPosition = webView.getScrollY();
            // With refresh on, the page stays hidden from here until the reload started in
            // onResume finishes and onPageFinished shows it again.
            if (refreshWhenBackFromOverlay) webView.setVisibility(View.INVISIBLE);
        }
        paused = true;
    }

    @Override
    public void onResume() {
        // Refresh the page behind the overlay
        if (paused && refreshWhenBackFromOverlay) webView.reload();

        super.onResume();

        if (launcherId != null) {
            String id = (getArguments().getString("launcherid", null));
            AnalyticsTracker.instance.track("launcher", id);
        }
    }

    /**
     * Decides what a back press does, checking in order: a pending client error, closeOnBackPress,
     * an empty web history, then stepping back in the WebView and inspecting the resulting
     * history. Leaving the screen always goes through NavigationUtils.goBack.
     */
    @Override
    public boolean canGoBack() {
        if (webClient == null || webView == null) return false;
        // hasError is consumed here, so only the first back press after an error defers to the
        // base class.
        if (webClient.hasError) {
            webClient.hasError = false;
            return super.canGoBack();
        }

        if (closeOnBackPress) {
            NavigationUtils.goBack(this);
            return false;
        }

        if (!webView.canGoBack()) {
            NavigationUtils.goBack(this);
            return false;
        }

        webView.goBack();
        WebBackForwardList list = webView.copyBackForwardList();

        if (list.getCurrentIndex() > 0) {

            // Current page between two empty data pages: leave the screen instead
            if (3 == list.getSize() && 1 == list.getCurrentIndex()) {
                if ("data:text/html;charset=utf-8;base64,".equals(list.getItemAtIndex(0).getUrl()) && "data:text/html;charset=utf-8;base64,".equals(list.getItemAtIndex(2).getUrl())) {
                    NavigationUtils.goBack(this);
                    return true;
                }
            }

            String currentUrl = list.getCurrentItem().getUrl();
            if (!StringUtil.isBlankOrNull(currentUrl)) {

                // The first step only records the URL. Later, landing on the same URL as the
                // previous step with at most 2 history entries leaves the screen; e.g. two entries
                // at index 1 showing A on two presses in a row: the second press leaves.
                if (StringUtil.isBlankOrNull(lastUrl)) {
                    lastUrl = currentUrl;
                } else {
                    if (currentUrl.equals(lastUrl)) {

                        if (2 >= list.getSize()) {
                            NavigationUtils.goBack(this);
                            return true;
                        }
                    }
                    lastUrl = currentUrl;
                }

            }
        }
        // Otherwise the result is the negation of PageWebClient's errorShown flag.
        return !webClient.errorShown;
    }




    class WebClient extends PageWebClient {

        public WebClient(FragmentActivity activity, BaseFragment fragment) {
            super(activity, fragment);
        }


        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Reshows a view hidden in onPause; scrollPosition is then reapplied to whatever page
            // has just finished.
            if (paused) view.setVisibility(View.VISIBLE);
            if (loadingItem != null) loadingItem.setVisible(false);
            if (scrollPosition > 0) view.setScrollY(scrollPosition);

            // The page's own title becomes the action bar title; the cast requires the host
            // activity to be a TCActivity.
            ViewUtils.setActionBarTitle((TCActivity) WebFragment.this.getActivity(), view.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url == null) return false;

            // Check webview links
            String cookieDomain = ServerUrls.getCookieDomain(WebFragment.this.getContext());
            // Substring match on the cookie domain; e.g. '.../page' becomes '.../page?nonavbar'
            // and '.../page?a=1' becomes '.../page?a=1&nonavbar', while a URL already holding
            // either flag is left as is.
            if (url.contains(cookieDomain) && !(url.contains("?nonavbar") || url.contains("&nonavbar"))) {
                String postfix = "?nonavbar";
                if (url.contains("?")) postfix = "&nonavbar";
                url += postfix;
            }

            // open links in new overlay webview
            if(linksOpenOverlay && (url.startsWith("http://") || url.startsWith("https://"))) {
                // The overlay always gets a close button and hides navigation unless
                // overlayBackButton is set; it keeps the builder default of linksOpenOverlay
                // false, so its own links are not sent to a further overlay.
                WebFragmentBuilder w = new WebFragmentBuilder(WebFragment.this.getContext(), WebFragment.class, url);
                if (!overlayBackButton) w.hideNavigation();
                w.showCloseButton();
                // Returning true stops this WebView from loading the link itself.
                NavigationUtils.startWithTarget(WebFragment.this.getActivity(), w.getIntent(), WebFragment.class.getCanonicalName(), "", NavigationUtils.NavigationTarget.Activity, true);
                return true;
            } else {
                // Non-http(s) links, or all links when overlays are off, go to PageWebClient with
                // the possibly extended URL.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    /////// BUILDER
    /////////////////////////////////////////////////////////////////////////////


    /**
     * Builder for web fragment that returns a {@link Intent} to create an instance of a web fragment
     * with the options specified thru the builder.
     * <p>
     * e.g. <br/>
     *  Intent i = new WebFragmentBuilder(getContext(), WebFragment.class, url)<br/>
     *  .hideNavigation()<br/>
     *  .backgroundColor(-16711936)<br/>
     *  .showCloseButton()<br/>
     *  .refreshOnBack()<br/>
     *  .getIntent();
     */
    public static class WebFragmentBuilder {

        private Intent intent;

        /**
         * Writes a default for each option so WebFragment finds every key: overlay links off,
         * close button off, back button on, overlay back button on, refresh off, white background.
         */
        public WebFragmentBuilder(Context context, Class cls, String url) {
            intent = new Intent(context, cls);
            intent.putExtra(Constants.ARGS_URL, url);
            intent.putExtra(Constants.LINKS_OPEN_OVERLAY, false);
            intent.putExtra(Constants.SHOW_CLOSE_BUTTON, false);
            intent.putExtra(Constants.SHOW_BACK_BUTTON, true);
            intent.putExtra(Constants.OVERLAY_BACK_BUTTON, true);
            intent.putExtra(Constants.REFRESH_WHEN_BACK_FROM_OVERLAY, false);
            intent.putExtra(Constants.ARGS_BACKGROUNDCOLOR, Color.WHITE);
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * Besides the fragment's back button, also sets showHomeAsUpKey and 'homebutton' to false
         * for code that reads those extras.
         */
        public WebFragmentBuilder hideNavigation() {
            intent.putExtra(Constants.SHOW_BACK_BUTTON, false);
            intent.putExtra(showHomeAsUpKey, false);
            intent.putExtra("homebutton", false);
            return this;
        }

        public WebFragmentBuilder backgroundColor(int backgroundColor) {
            intent.putExtra(Constants.ARGS_BACKGROUNDCOLOR, backgroundColor);
            return this;
        }

        public WebFragmentBuilder showCloseButton() {
            intent.putExtra(Constants.SHOW_CLOSE_BUTTON, true);
            return this;
        }

        public WebFragmentBuilder refreshOnBack() {
            intent.putExtra(Constants.REFRESH_WHEN_BACK_FROM_OVERLAY, true);
            return this;
        }

        public WebFragmentBuilder launcherId(String launcherId) {
            intent.putExtra("launcherid", launcherId);
            return this;
        }

        public WebFragmentBuilder linksOpenOverlay() {
            intent.putExtra(Constants.LINKS_OPEN_OVERLAY, true);
            return this;
        }

        /**
         * Only takes effect in overlays this fragment opens: they then hide their navigation.
         */
        public WebFragmentBuilder noOverlayBackButton() {
            intent.putExtra(Constants.OVERLAY_BACK_BUTTON, false);
            return this;
        }
    }

}
