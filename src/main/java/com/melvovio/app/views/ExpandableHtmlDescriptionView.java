/*
 * Shows an HTML description in a WebView that starts clipped to a fixed 410 px height and can be
 * expanded to the full page height and collapsed again. loadContent inflates the child views,
 * configures the WebView, registers this view as the JavaScript object AventriJSInterface, wraps
 * the HTML in a styled page and loads it. When the page finishes, the client runs a script that
 * reports the body height back to setContentHeight, which picks a short layout (no expand button)
 * or a tall one. Tapping the button runs a script that calls back expand or collapse, and each
 * animation, when it ends, swaps the button's click listener to the opposite action. Nothing works
 * until loadContent has run, which only setHtml and the String constructor do.
 */
package com.melvovio.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

/**
 * It includes a web view with ability to collapse and expand the content of description. Partial
 * of description is displayed by default.
 */
public class ExpandableHtmlDescriptionView extends ConstraintLayout {

    /**
     * These child views are looked up from the inflated layout in loadContent and stay null until
     * it runs.
     */
    protected WebView webView;
    protected ImageButton expandButton;
    protected View gradientView;
    protected ProgressBar progressBar;
    protected View overlayView;
    /**
     * Kept for shouldOverrideUrlLoading, which opens http and https links through IntentHelper.
     */
    private Context context;

    /**
     * loadContent rewrites this field in place (quote entities, and plain text converted to linked
     * HTML) before wrapping it.
     */
    private String html;
    /**
     * Set only by setExpandableContentHeight and read by prepareContentFade, so it is 0 until the
     * former is called.
     */
    private int expandableContentHeight;

    /**
     * Reports the page height to Java after loading and routes every link tap out of the WebView.
     */
    class ContentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // First height report, sent as soon as the page finishes, before layout may have given
            // the content any height.
            webView.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
            final ViewTreeObserver observer = webView.getViewTreeObserver();
            final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // getContentHeight stays 0 until the content is laid out; returning true lets
                    // that frame draw and keeps the listener for the next frame.
                    int height = webView.getContentHeight();
                    Log.v("FRD_LOADING", "pageFinished > preDraw - height: " + height);
                    if (height == 0) {
                        return true;
                    }
                    // Second height report once the content has a real height. The listener then
                    // removes itself so this fires once per page, and returning false cancels the
                    // current frame's draw.
                    webView.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
                    observer.removeOnPreDrawListener(this);
                    return false;
                }
            };

            observer.addOnPreDrawListener(onPreDrawListener);
            super.onPageFinished(webView, url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view, String url) {
            // Always returns true, so the WebView itself never navigates away from the
            // description.
            if (url != null) {
                // Schemes other than http and https (for example mailto: or tel:) go to whatever
                // activity handles them, and a missing handler is only logged.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.w("FRD_LOADING", "No activity to open link: " + url, e);
                    }
                } else {
                    IntentHelper.openInExternalBrowser(context, url);
                }
            }
            return true;
        }

    }


    /**
     * Returning true for move events consumes them, so the WebView gets no drag gestures, while
     * taps and other events still reach it.
     */
    private static boolean isActionMove(View view, MotionEvent event) {
        return (event.getAction() == MotionEvent.ACTION_MOVE);
    }

    /**
     * Consuming the long click blocks the WebView's text selection menu.
     */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    /**
     * Duration in milliseconds shared by the height, fade and rotate animations; subclasses may
     * override it.
     */
    protected int getExpandAnimationLength() {
        return 1000;
    }

    /**
     * Writes each animated height into the layout params and requests a new layout, frame by
     * frame.
     */
    private void applyCollapseHeight(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        getLayoutParams().height = value.intValue();
        requestLayout();
    }

    private void applyExpandHeight(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        getLayoutParams().height = value.intValue();
        requestLayout();
    }

    /**
     * The height arrives in CSS pixels and is scaled by screen density. For example, 150 at
     * density 2 gives 300, which is not below 300, so the tall layout with button and gradient is
     * shown. Either way, the overlay fades from opaque to transparent over one second and stays
     * transparent because of setFillAfter.
     */
    private void fadeInContent(float height) {
        getHeight();
        int newHeight = (int) Math.floor(height
                * this.webView.getContext().getResources().getDisplayMetrics().density);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        if (newHeight < 300) {
            new Handler(Looper.getMainLooper()).post(() -> showOverlayAfterFade(anim));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showContentViews(anim));
        }
    }

    private void onExpandButtonClick(View v) {
        runExpandScript();
    }

    /**
     * Short-content layout: only the WebView is visible, with no expand button, gradient or
     * spinner.
     */
    protected void resetViewVisibility() {
        expandButton.setVisibility(View.GONE);
        gradientView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the loaded page height in pixels for prepareContentFade.
     */
    protected void setExpandableContentHeight() {
        // getContentHeight is in CSS pixels, so it is scaled by density to match the 300 px
        // threshold used in prepareContentFade.
        expandableContentHeight = (int) Math.floor(webView.getContentHeight()
                * getResources().getDisplayMetrics().density);
    }

    /**
     * Same choice as fadeInContent: a page under 300 px shows only the description, a taller one
     * also shows the expand button and the gradient.
     */
    protected void prepareContentFade() {
        if (expandableContentHeight < 300) {
            resetViewVisibility();
        } else {
            expandButton.setVisibility(View.VISIBLE);
            gradientView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tall-content layout: the button and gradient appear, the spinner hides, and the overlay
     * fades away.
     */
    private void showContentViews(AlphaAnimation anim) {
        expandButton.setVisibility(View.VISIBLE);
        gradientView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        overlayView.startAnimation(anim);
    }

    /**
     * JavaScript bridge methods are called off the UI thread, so each one posts its view work to
     * the WebView's thread.
     */
    @JavascriptInterface
    public void collapse(float height) {
        webView.post(this::animateCollapse);
    }

    @JavascriptInterface
    public void setContentHeight(float height) {
        Log.v("FRD_LOADING", "setContentHeight - " + height);
        webView.post(() -> fadeInContent(height));
    }

    @JavascriptInterface
    public void expand(float height) {
        webView.post(this::animateExpand);
    }

    /**
     * Target height equals current height minus the WebView's clipped height, plus getExtraHeight,
     * plus content height scaled by density. For example, a 410 px view with a 410 px WebView and
     * 500 CSS px of content at density 2 grows to 410 - 410 + 0 + 1000 = 1000.
     */
    private void animateExpand() {
        int oldHeight = getHeight();
        int newHeight =
                oldHeight - webView.getHeight() + getExtraHeight()
                        + (int) (webView.getContentHeight() * getResources().getDisplayMetrics().density);
        ValueAnimator valueAnimator =
                ValueAnimator.ofInt(oldHeight, newHeight).setDuration(getExpandAnimationLength());
        valueAnimator.addUpdateListener(this::applyExpandHeight);
        // The button is disabled for the whole animation to block a second tap mid-run, then
        // rebound to collapse when it ends.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandButton.setEnabled(true);
                expandButton.setOnClickListener(this::onCollapseClick);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                expandButton.setEnabled(false);
            }

            private void onCollapseClick(View v) {
                triggerCollapseScript(ExpandableHtmlDescriptionView.this);
            }
        });
        // The AnimatorSet's interpolator is applied to the height animator it plays, giving an
        // ease-in-out resize.
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        set.start();

        // The gradient fades out and the button rotates 180 degrees; fill-after keeps both end
        // states after the animations finish.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(getExpandAnimationLength());
        anim.setFillAfter(true);
        gradientView.startAnimation(anim);
        RotateAnimation rotate =
                new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(getExpandAnimationLength());
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillAfter(true);
        expandButton.startAnimation(rotate);
    }

    /**
     * Static entry used by the anonymous listener to reach this view's collapse script.
     */
    static void triggerCollapseScript(ExpandableHtmlDescriptionView view) {
        view.runCollapseScript();
    }

    /**
     * Builds a full page with a device-width viewport, local font faces and a 36px body font. The
     * font drops to 16px on screens 768px wide or narrower, and images are capped at the page
     * width. Non-breaking space characters are written as the &nbsp; entity.
     */
    private String wrapHtml(String content) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("<html>") + "<head>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />")
                .append("<style>" + "@font-face\n"
                        + "{\n" + "    font-family: 'Geomanist-Regular';\n"
                        + "    src: local('Geomanist-Regular'),url('Geomanist-Regular.otf') format"
                        + "('opentype');\n" + "}\n" + "@font-face\n" + "{\n"
                        + "    font-family: 'Geomanist-Light';\n"
                        + "    src: local('Geomanist-Light'),url('Geomanist-Light.otf') format"
                        + "('opentype');\n" + "}\n" + "@font-face\n" + "{\n"
                        + "    font-family: 'Geomanist-Medium-Italic';\n"
                        + "    src: local('Geomanist-Medium-Italic'),url('Geomanist-Medium-Italic.otf') format"
                        + "('opentype');\n" +

                        "}\n" +

                        "body\n" +
                        "{\n" +
                        "    font-family: 'Geomanist-Regular';\n" +
                        "    font-size: 36px; \n" +
                        "}\n" +

                        "@media only screen and (device-width: 768px),\n" +
                        "       only screen and (max-width: 768px) {\n" +
                        "body {\n" +
                        "     font-size: 16px;\n" +
                        " }\n" +
                        "}\n" +
                        "\timg { max-width: 100%; height: auto; }</style>")
                .append("</head>").append("<body>").append(content.replace("\u00a0", "&nbsp;")).append("</body>")
                .append("</html>");
        return builder.toString();
    }

    /**
     * Shrinks back to the fixed 410 px that the constructors set as the starting height, then
     * rebinds the button to expand. The gradient fades back in and the button rotates back from
     * 180 to 0 degrees.
     */
    private void animateCollapse() {
        int height = getHeight();
        ValueAnimator valueAnimator =
                ValueAnimator.ofInt(height, 410)
                        .setDuration(getExpandAnimationLength());
        valueAnimator.addUpdateListener(this::applyCollapseHeight);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandButton.setEnabled(true);
                expandButton.setOnClickListener(this::onExpandClick);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                expandButton.setEnabled(false);
            }

            private void onExpandClick(View v) {
                runExpandScript();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        set.start();

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(getExpandAnimationLength());
        anim.setFillAfter(true);
        gradientView.startAnimation(anim);
        RotateAnimation rotate =
                new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(getExpandAnimationLength());
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillAfter(true);
        expandButton.startAnimation(rotate);
    }

    private void showOverlayAfterFade(AlphaAnimation anim) {
        resetViewVisibility();
        overlayView.startAnimation(anim);
    }

    /**
     * Subclass hook for extra pixels added to the expanded target height, 0 by default.
     */
    protected int getExtraHeight() {
        return 0;
    }

    /**
     * Loading a javascript: URL runs the script in the page, which calls back collapse on the
     * registered interface with the body height.
     */
    private void runCollapseScript() {
        String collapse =
                "javascript:AventriJSInterface.collapse(document.body.getBoundingClientRect().height);";
        webView.loadUrl(collapse);
    }

    /**
     * Same round trip as the collapse script, ending in expand.
     */
    protected void runExpandScript() {
        String expand =
                "javascript:AventriJSInterface.expand(document.body.getBoundingClientRect().height);";
        webView.loadUrl(expand);
    }

    /**
     * Replaces the content and rebuilds the view through loadContent. html must be non-null, since
     * loadContent calls replace on it.
     */
    public void setHtml(String html) {
        this.html = html;
        loadContent();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    protected void loadContent() {
        // Turns numeric quote entities back into literal quotes before the content is wrapped.
        html = html.replace("&#34;", "\"");
        // Inflating with this as the root attaches the layout's views as children of this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.html_description_view, this);
        this.webView = view.findViewById(R.id.webview);
        this.expandButton = view.findViewById(R.id.expand);
        this.gradientView = view.findViewById(R.id.gradient);
        this.progressBar = view.findViewById(R.id.progressbar);
        this.overlayView = view.findViewById(R.id.overlay);
        // Touch and long-click handlers that keep the content fixed in place inside its clipped
        // height.
        webView.setOnTouchListener(ExpandableHtmlDescriptionView::isActionMove);
        webView.setOnLongClickListener(ExpandableHtmlDescriptionView::consumeLongClick);
        webView.setLongClickable(false);


        webView.setWebViewClient(new ContentWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setTextZoom(100);
        settings.setDefaultFontSize(14);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page load http resources such as images even though it is rendered as a web
            // page.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name must match the AventriJSInterface object used by every javascript: URL in this
        // view, or the height callbacks never arrive.
        webView.addJavascriptInterface(this, "AventriJSInterface");
        // Plain text is linkified and converted to HTML so addresses, emails and phone numbers
        // show as anchors in the WebView.
        if (!StringUtil.containsHtml(html)) {
            Spannable spanned = new SpannableString(html);
            Linkify.addLinks(spanned, Linkify.ALL);
            html = Html.toHtml(spanned);
        }
        // A null base URL means relative references, such as the font files, have no page origin
        // to resolve against.
        webView.loadDataWithBaseURL(null, wrapHtml(html), "text/html", "utf-8", null);

        // The first tap always expands, and later taps alternate as the animation listeners swap
        // this listener.
        expandButton.setOnClickListener(this::onExpandButtonClick);
    }

    /**
     * Starts at full parent width and a fixed 410 px height, then loads the given content at once.
     */
    public ExpandableHtmlDescriptionView(Context context, String html) {
        super(context);
        this.context = context;
        this.html = html;
        setLayoutParams(new ConstraintLayout.LayoutParams(-1, 410));
        loadContent();
    }

    /**
     * Does not load content, so setHtml must be called before the view is usable.
     */
    public ExpandableHtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(-1, 410));
    }

    public ExpandableHtmlDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(-1, 410));
    }

}
