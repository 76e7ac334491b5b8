/*
 * Paints a plain view with a single colour resolved from a preference key, with a hex string as
 * fallback. Only if index 11 is present is that colour's opacity adjusted. When neither index 10
 * nor index 6 is present, the background is left untouched.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import appsettings.AppPrefs;
import com.melvovio.app.utils.StringUtil;
import resources.Styleables;

public class LoopdSeparator extends View {

    public LoopdSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd);
        applyAttributes(ta);
        ta.recycle();

    }

    public LoopdSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd, defStyle, 0);
        applyAttributes(ta);
        ta.recycle();
    }

    private void applyAttributes(final TypedArray ta) {
        int color = -1;

        if (ta.hasValue(10) || ta.hasValue(6)) {
            final String hexColor = ta.getString(6);
            color = AppPrefs.getIntOrDefault(
                ta.getString(10),
                StringUtil.isBlankOrNull(hexColor) ? -1 : Color.parseColor(hexColor)
            );

            if (ta.hasValue(11)) {
                // If index 11 is present but its value cannot be read, an opacity of 100 is used.
                // When neither source resolves, the colour stays -1, which is opaque white.
                color = DialogFactory.colorWithOpacity(color, ta.getInteger(11, 100));
            }

            setBackgroundColor(color);
        }
    }
}
