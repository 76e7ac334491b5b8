/*
 * Inflates the separator layout into a vertical LinearLayout and keeps its TextView, which then
 * takes the app font and the separator colours from AppPrefs; the title constructor sets the text
 * at once, while the XML constructors leave it to setText.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import appsettings.AppPrefs;
import com.melvovio.app.utils.ViewUtils;

/**
 * Section header of lists and detail screens: the separator layout with its title, coloured like
 * the list separators (seperatorBackgroundColor / separatorTextColor).
 */
public class Separator extends LinearLayout {

	private TextView text;

	public Separator(Context context, String title) {
		super(context);
		init();
		setText(title);
	}

	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Separator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		inflate(getContext(), com.melvovio.sisglobalforum20197935.R.layout.separator, this);
		text = (TextView) findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
		// In the layout editor the font and the AppPrefs colours are skipped, so the preview shows
		// the inflated layout's own styling.
		if (isInEditMode()) {
			return;
		}
		ViewUtils.applyFont(text);
		text.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
		text.setTextColor(AppPrefs.getInt("separatorTextColor"));
	}

	public void setText(String title) {
		text.setText(title);
	}
}
