/*
 * Builds a rounded FrameLayout with three centred children (a label, an icon and a spinner) that
 * share the space, and their visibility decides which one shows. startSpinner makes the visible
 * label or icon INVISIBLE rather than GONE, so they keep their layout space, and stopSpinner
 * brings those back. setText and setImageResource check isSpinning, so content set during a
 * request stays hidden until the spinner stops. The colours come from AppPrefs at construction and
 * can be replaced later through the two colour setters.
 */
package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appsettings.AppPrefs;

/**
 * The rounded button of the container (Loopd) screens: access code, lost access code and the
 * fingerprint wizard. It shows a label or an icon, in the app's button colours
 * (buttonBackgroundColor / textcolorButtons) unless a screen sets its own, and swaps its content
 * for a spinner while a request runs (startSpinner / stopSpinner).
 */
public class LoopdContainerButton extends FrameLayout {

    private TextView textView;
    private ImageView imageView;
    private ProgressBar spinner;
    private GradientDrawable background;
    /**
     * True after a nonzero icon resource; the spinner methods use it to decide whether the icon
     * should be hidden and shown again.
     */
    private boolean hasImage;

    public LoopdContainerButton(Context context) {
        super(context);
        init(context);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        setFocusable(true);
        // 10 dp converted to pixels, e.g. 20 px at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        // The one drawable is kept so setButtonBackgroundColor recolours it in place and keeps the
        // 5 dp corners.
        background = new GradientDrawable();
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        setBackground(background);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));

        if (!isInEditMode()) {
            setButtonBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));
            setButtonTextColor(AppPrefs.getInt("textcolorButtons"));
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // A null label becomes GONE, and stopSpinner only restores an INVISIBLE label, so it stays
        // hidden.
        textView.setVisibility(text == null ? View.GONE : (isSpinning() ? View.INVISIBLE : View.VISIBLE));
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /** Shows an icon in place of the label. */
    public void setImageResource(int resId) {
        // Resource 0 clears the icon and makes it GONE.
        hasImage = resId != 0;
        imageView.setImageResource(resId);
        imageView.setVisibility(hasImage ? (isSpinning() ? View.INVISIBLE : View.VISIBLE) : View.GONE);
    }

    public void setButtonTextColor(int color) {
        textView.setTextColor(color);
        // The icon is tinted with the text colour, so the label and the icon always match.
        imageView.setColorFilter(color);
    }

    public void setButtonBackgroundColor(int color) {
        background.setColor(color);
    }

    private boolean isSpinning() {
        return spinner.getVisibility() == View.VISIBLE;
    }

    /** Replaces the label (or icon) by a spinner and ignores taps until stopSpinner. */
    public void startSpinner() {
        spinner.setVisibility(View.VISIBLE);
        // Only a visible label is hidden; a GONE one stays GONE, which stopSpinner relies on.
        if (textView.getVisibility() == View.VISIBLE) textView.setVisibility(View.INVISIBLE);
        if (hasImage) imageView.setVisibility(View.INVISIBLE);
        setEnabled(false);
    }

    public void stopSpinner() {
        spinner.setVisibility(View.GONE);
        // A label that was GONE before startSpinner is not brought back.
        if (textView.getVisibility() == View.INVISIBLE) textView.setVisibility(View.VISIBLE);
        if (hasImage) imageView.setVisibility(View.VISIBLE);
        // Enables the button in every case, even if it was disabled before startSpinner.
        setEnabled(true);
    }
}
