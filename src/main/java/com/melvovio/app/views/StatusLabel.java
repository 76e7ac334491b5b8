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

    private void configure(Context context, String str, int i, int i2, CornerStyle c) {
        setText(str);
        setPadding(20, 8, 20, 8);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.rightMargin = 10;
        setLayoutParams(layoutParams);
        setTextColor(i);
        ViewUtils.applyFont(this);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i2);
        if (c == CornerStyle.ROUNDED_CORNERS) {
            gradientDrawable.setCornerRadius(10.0f);
        } else {
            gradientDrawable.setCornerRadius(100.0f);
        }
        gradientDrawable.setStroke(2, i);
        setBackgroundDrawable(gradientDrawable);
    }

    public void applySmallStyle() {
        getBackground().setAlpha(85);
        setTextSize(12.0f);
    }

    public StatusLabel(Context context, String str, int i, int i2) {
        super(context);
        configure(context, str, i, i2, CornerStyle.ROUNDED_CORNERS);
    }

    public StatusLabel(Context context, String str, int i, int i2, CornerStyle c) {
        super(context);
        configure(context, str, i, i2, c);
    }

    // The flag is not read; this constructor always applies the small style.
    public StatusLabel(Context context, String str, int i, int i2, boolean z) {
        super(context);
        configure(context, str, i, i2, CornerStyle.ROUNDED_CORNERS);
        applySmallStyle();
    }
}
