/*
 * Builds a small colored text label with an outlined background, used as a badge or tag. Every
 * constructor routes through configure, which sets the text, padding, font and layout margin, then
 * draws a fill-and-stroke background whose corner radius comes from CornerStyle. applySmallStyle
 * then changes that background, so it only works after configure has run.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

public class StatusLabel extends AppCompatTextView {
    public enum CornerStyle {
        ROUND,
        ROUNDED_CORNERS
    }

    private void configure(Context context, String text, int textColor, int backgroundColor, CornerStyle c) {
        setText(text);
        // Padding and margin are raw pixels, not dp, so their physical size changes with screen
        // density.
        setPadding(20, 8, 20, 8);
        // These LinearLayout parameters assume the label goes into a LinearLayout, where the 10 px
        // right margin spaces neighboring labels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = 10;
        setLayoutParams(layoutParams);
        setTextColor(textColor);
        ViewUtils.applyFont(this);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(backgroundColor);
        if (c == CornerStyle.ROUNDED_CORNERS) {
            gradientDrawable.setCornerRadius(10.0f);
        } else {
            gradientDrawable.setCornerRadius(100.0f);
        }
        // The 2 px border reuses the text color, so text and outline always match.
        gradientDrawable.setStroke(2, textColor);
        setBackgroundDrawable(gradientDrawable);
    }

    public void applySmallStyle() {
        // getBackground() returns the GradientDrawable made in configure, and 85 of 255 makes it
        // about one third opaque; the 12 is in sp.
        getBackground().setAlpha(85);
        setTextSize(12.0f);
    }

    public StatusLabel(Context context, String text, int textColor, int backgroundColor) {
        super(context);
        // Labels built without a style get ROUNDED_CORNERS, meaning a 10 px radius.
        configure(context, text, textColor, backgroundColor, CornerStyle.ROUNDED_CORNERS);
    }

    public StatusLabel(Context context, String text, int textColor, int backgroundColor, CornerStyle c) {
        super(context);
        configure(context, text, textColor, backgroundColor, c);
    }

    // The flag is not read; this constructor always applies the small style.
    public StatusLabel(Context context, String text, int textColor, int backgroundColor, boolean small) {
        super(context);
        configure(context, text, textColor, backgroundColor, CornerStyle.ROUNDED_CORNERS);
        applySmallStyle();
    }
}
