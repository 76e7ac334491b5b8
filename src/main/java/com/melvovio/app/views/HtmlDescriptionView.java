/*
 * Shows an HTML description fully, with no expand control: the visibility reset hides the button,
 * gradient and progress bar and shows the web view, and when page script reports its height the
 * view sizes itself and fades the overlay out.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;

public class HtmlDescriptionView extends ExpandableHtmlDescriptionView {

    public HtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected int getExtraHeight() {
        return 50;
    }
    
    @JavascriptInterface
    @Override
    public void setContentHeight(float contentHeight) {
        // Page script calls this on a background thread, so the sizing and animation are posted to
        // the web view's UI thread.
        webView.post(new Runnable() {
            
            @Override
            public void run() {
                fadeInContent();
            }
        });
    }
    
    private void fadeInContent() {
        setExpandableContentHeight();
        prepareContentFade();
        
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        // Keeps the overlay at zero alpha once the 300 ms fade ends; without it the overlay would
        // reappear.
        anim.setFillAfter(true);
        overlayView.startAnimation(anim);
    }

    public HtmlDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getExpandAnimationLength() {
        return 300;
    }
    
    @Override
    protected void resetViewVisibility() {
        super.resetViewVisibility();
        expandButton.setVisibility(View.GONE);
        gradientView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
