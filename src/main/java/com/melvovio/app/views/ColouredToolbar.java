/*
 * Toolbar that recolours its icons and texts with the stored navigation colour after each layout
 * and, when a listener is set, reports the total width of its action menu items after drawing.
 * applyColorFilter walks a view tree recursively, tintToolbar applies it to every toolbar child,
 * and updateMenuWidth compares the summed width with the last reported one so the listener hears
 * only about changes.
 */
package com.melvovio.app.views;

import appsettings.AppPrefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.melvovio.app.utils.AppConstants;

public class ColouredToolbar extends Toolbar {
	private OnColorSelectedListener resizeListener;
	/**
	 * Starts at 0, so the first positive menu width is always reported.
	 */
	private int lastMenuWidth = 0;
	private Context activityContext;

	public void setNavBarLogoResizeListener(OnColorSelectedListener resizeListener) {
		this.resizeListener = resizeListener;
	}

	public ColouredToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColouredToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public static void applyColorFilter(View v, ColorFilter filter, int color) {
		if(v instanceof ImageButton) {

			ImageButton imgButton = ((ImageButton)v);
			if(imgButton.getDrawable() != null) {
				imgButton.getDrawable().setAlpha(255);
				imgButton.getDrawable().setColorFilter(filter);
			}

		}
		// ImageButton is also an ImageView, so its drawable gets the filter in both branches;
		// alpha is reset to 255 so faded icons show fully opaque.
		if(v instanceof ImageView) {
			Drawable drawable = ((ImageView)v).getDrawable();
			if(drawable != null) {
				drawable.setAlpha(255);
				drawable.setColorFilter(filter);
			}

		}

		if(v instanceof AutoCompleteTextView)  {
			((AutoCompleteTextView) v).setTextColor(color);
		}
		// TextView also covers AutoCompleteTextView and EditText, so all three text branches set
		// the same colour.
		if(v instanceof TextView) {

			((TextView) v).setTextColor(color);

		}
		if(v instanceof EditText) {
			((EditText) v).setTextColor(color);

		}



		if((v instanceof ViewGroup)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				applyColorFilter(((ViewGroup) v).getChildAt(i), filter, color);
			}
		}
		// ActionMenuView is a ViewGroup, so its children were already recoloured above; this pass
		// also filters the compound drawables of menu item views, which hold their icons.
		if((v instanceof ActionMenuView)) {

			for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
				final View innerView = ((ActionMenuView) v).getChildAt(j);

				if (innerView instanceof ActionMenuItemView) {
					int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
					for (int k = 0; k < drawablesCount; k++) {
						if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
							((ActionMenuItemView) innerView).getCompoundDrawables()[k].setColorFilter(filter);

						}
					}
				}
			}
		}

	}


	public static void tintToolbar(Toolbar toolbar, Activity ctx) {
			// SRC_IN keeps each drawable's alpha shape and replaces its colour with the navigation
			// colour.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(AppPrefs.getInt("navigationColor"), PorterDuff.Mode.SRC_IN);

			for (int i = 0; i < toolbar.getChildCount(); i++) {
				final View v = toolbar.getChildAt(i);
				applyColorFilter(v, filter, AppPrefs.getInt("navigationColor"));

			}

			toolbar.setTitleTextColor(AppPrefs.getInt("navigationColor"));
			toolbar.setSubtitleTextColor(AppPrefs.getInt("navigationColor"));


	}

	/**
	 * Requires a non-null resizeListener; onDraw checks that before calling.
	 */
	protected void updateMenuWidth() {
		int menuWidth = 0;
		final int childCount = getChildCount();
		if(childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				final View innerView = getChildAt(i);

				if(innerView instanceof ActionMenuView) {

					for(int j = 0; j < ((ActionMenuView) innerView).getChildCount(); j++) {
						menuWidth += ((ActionMenuView) innerView).getChildAt(j).getMeasuredWidth();

					}
				}
			}

			AppConstants.Logger.log("Toolbar : Menu Width : ", menuWidth + "");

			// Example: two menu items measured 48 and 56 wide sum to 104; the listener hears 104
			// once, and again only if the sum changes; a sum of 0 is never reported.
			if(menuWidth > 0) {
				final boolean hasMenuWidthChanged = (menuWidth != lastMenuWidth);

				if (hasMenuWidthChanged) {
					lastMenuWidth = menuWidth;

						resizeListener.onNavBarLogoResize(menuWidth);


				}
			}
		}

	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		AppConstants.Logger.log("Toolbar","onDraw");
		if(resizeListener == null)
			return;

		updateMenuWidth();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);


			// Re-tints after every layout pass so views added since the last pass, such as new
			// menu items, get the navigation colour.
			tintToolbar(this, (Activity)activityContext);
	}

	public static String getToolbaaaaar() {
		return "Ry^7q";
	}

}
