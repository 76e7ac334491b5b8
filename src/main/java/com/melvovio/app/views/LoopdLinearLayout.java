/*
 * Resolves a normal background colour for a linear layout and an optional selected colour, then
 * switches between the two in setSelected. The normal colour comes from one of four sources,
 * checked in this order: a preference key with a hex fallback, a colour attribute, a hex
 * attribute, or an existing solid background. A configured shape can then replace the background
 * with a drawable. A later setSelected call overwrites that drawable with a plain colour whenever
 * the matching colour is configured.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import appsettings.AppPrefs;
import com.melvovio.app.utils.StringUtil;
import resources.Styleables;

public class LoopdLinearLayout extends LinearLayout {

    private int normalBackgroundColor = -1;
    private int selectedBackgroundColor = -1;
    /**
     * This flag is kept separate from the colour so that a normal colour of -1, which is opaque
     * white, can still be restored.
     */
    private boolean hasNormalBackgroundColor = false;

    public LoopdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd);
        applyAttributes(ta);
        ta.recycle();

    }

    public LoopdLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd, defStyle, 0);
        applyAttributes(ta);
        ta.recycle();
    }

    private void applyAttributes(final TypedArray ta) {
        final Drawable drawable = getBackground();

        // A solid colour background already set on the view serves as the normal colour unless the
        // attributes below override it.
        if (null != drawable && drawable instanceof ColorDrawable) {
            normalBackgroundColor = ((ColorDrawable) drawable).getColor();
            hasNormalBackgroundColor = true;
        }

        if (ta.hasValue(10)
            || ta.hasValue(6)) {

            final String hexColor = ta.getString(6);
            // The preference named in index 10 wins. When it is missing, the hex string in index 6
            // is used, or -1 if that string is blank.
            normalBackgroundColor = AppPrefs.getIntOrDefault(
                ta.getString(10),
                StringUtil.isBlankOrNull(hexColor) ? -1 : Color.parseColor(hexColor)
            );
            // This overwrites any flag set from the existing background. With neither a preference
            // nor a hex string, the result is -1 and the flag is false, so the background is left
            // unchanged.
            hasNormalBackgroundColor = -1 != normalBackgroundColor || !StringUtil.isBlankOrNull(hexColor);

        } else {
            if (ta.hasValue(0)) {
                normalBackgroundColor = ta.getColor(0, -1);
                hasNormalBackgroundColor = true;
            } else if (ta.hasValue(5)) {
                normalBackgroundColor = Color.parseColor(ta.getString(5));
                hasNormalBackgroundColor = true;
            }
        }

        if (hasNormalBackgroundColor) {
            setBackgroundColor(normalBackgroundColor);
        }

        // The tint value is read but not applied
        if (ta.hasValue(27)) {
            AppPrefs.getInt(ta.getString(27));
        }

        if (ta.hasValue(34)) {
            selectedBackgroundColor = AppPrefs.getInt(ta.getString(34));
        } else {
            if (ta.hasValue(3)) {
                selectedBackgroundColor = ta.getColor(3, -1);
            }
        }

        // The selected colour is applied during construction only if the view already reports
        // itself as selected.
        if (isSelected()) {
            if (-1 != selectedBackgroundColor) {
                setBackgroundColor(selectedBackgroundColor);
            }
        }

        if (ta.hasValue(19) && (ta.hasValue(16) || ta.hasValue(1))) {
            final String shape = ta.getString(19);
            int shapeType;

            switch (shape) {
                case "RECTANGLE":
                    shapeType = GradientDrawable.RECTANGLE;
                    break;
                case "LINE":
                    shapeType = GradientDrawable.LINE;
                    break;
                case "OVAL":
                    shapeType = GradientDrawable.OVAL;
                    break;
                case "RING":
                    shapeType = GradientDrawable.RING;
                    break;
                default:
                    shapeType = -1;
                    break;
            }

            // Returning here skips only the shape. Both colours have already been resolved and
            // applied above.
            if (-1 == shapeType) return;

            int shapeColor = -1;

            if (ta.hasValue(16)) {
                shapeColor = AppPrefs.getInt(ta.getString(16));
            } else if (ta.hasValue(1)) {
                shapeColor = ta.getColor(1, -1);
            }

            if (ta.hasValue(17)) {
                final int alpha = ta.getInt(17, 0);

                // An alpha of 0, or a missing value, leaves the fill colour at full opacity.
                if (alpha > 0) {
                    shapeColor = DialogFactory.colorWithOpacity(shapeColor, alpha);
                }
            }

            int cornerRadius = 0;

            if (ta.hasValue(18)) {
                cornerRadius = ta.getInt(18, 0);
            }

            int strokeWidth = 0;
            int strokeColor = -1;

            // The stroke is applied only when both the width and the colour key are present.
            // Otherwise the width stays 0 and the colour stays -1.
            if (ta.hasValue(14) && ta.hasValue(15)) {
                strokeWidth = ta.getInt(14, 0);
                strokeColor = AppPrefs.getInt(ta.getString(15));
            }

            final Drawable shapeDrawable = DialogFactory.createDrawable(shapeType, shapeColor, cornerRadius, strokeWidth, strokeColor);
            setBackground(shapeDrawable);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            if (-1 != selectedBackgroundColor) {
                setBackgroundColor(selectedBackgroundColor);
            }
        } else {
            if (hasNormalBackgroundColor) {
                setBackgroundColor(normalBackgroundColor);
            }
        }
    }
}
