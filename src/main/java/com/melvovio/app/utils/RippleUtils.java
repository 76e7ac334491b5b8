/*
 * Builds a ripple drawable over a solid background color, taking the ripple color from the
 * tableviewHighlight app preference.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import appsettings.AppPrefs;

public class RippleUtils {

    @SuppressLint("NewApi")
    public static Drawable createRippleDrawable(final int color) {
        // With no mask layer the ripple is clipped to the color layer; RippleDrawable needs API 21
        // and the lint check is suppressed, so callers must guard older versions.
        return new RippleDrawable(ColorStateList.valueOf(AppPrefs.getColor("tableviewHighlight")), new ColorDrawable(color), null);
    }

}
