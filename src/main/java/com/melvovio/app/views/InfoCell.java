package com.melvovio.app.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewUtils;

import appsettings.AppPrefs;

/**
 * A clickable info row built from a cell layout: the texts are set by view id and the calls chain,
 * e.g. new InfoCell(ctx, R.layout.cell_info_data_hint).setText(R.id.text, label).setText(R.id.hint, value).
 */
public class InfoCell extends LinearLayout {

	public InfoCell(Context context, int layoutId) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, layoutId, this);
		ViewUtils.applyFontsRecursively(this);
		setBackgroundDrawable(ViewUtils.getDefaultBackground());
	}

	public InfoCell setText(int viewId, String text) {
		TextView view = (TextView) findViewById(viewId);
		view.setText(text);
		view.setTextColor(AppPrefs.getInt("textcolor"));
		return this;
	}

	public InfoCell setOnClick(View.OnClickListener listener) {
		setOnClickListener(listener);
		setClickable(listener != null);
		return this;
	}
}
