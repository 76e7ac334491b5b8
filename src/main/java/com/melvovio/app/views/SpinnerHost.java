/*
 * Pairs a Spinner with its ImageView icon so that one call shows or hides both; the spinner is
 * also available on its own.
 */
package com.melvovio.app.views;

import android.widget.ImageView;
import android.widget.Spinner;

public class SpinnerHost {
	Spinner spinner;
	ImageView icon;

	public SpinnerHost(Spinner spinner, ImageView icon) {
		super();
		this.spinner = spinner;
		this.icon = icon;
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public void setVisibility(int visibility) {
		this.spinner.setVisibility(visibility);
		this.icon.setVisibility(visibility);
	}
}
