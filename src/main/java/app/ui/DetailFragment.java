/*
 * Shows a name and description taken from the fragment arguments. The name is upper-cased in the
 * default locale and coloured with the titleFontColor preference, or hidden when absent, and the
 * description becomes a text cell.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.Locale;

public class DetailFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// rootView is kept between calls, so the layout is inflated and filled only the first time
		// and later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);

			// The fragment must be created with an arguments bundle; with none, args is null and
			// the getString calls throw NullPointerException.
			Bundle args = getArguments();
			String name = args.getString("name");
			String description = args.getString("description");

			if (name == null) {
				ViewUtils.hideView(R.id.name, rootView);
			} else {
				// Upper-casing uses the default locale, so the result can differ by device
				// language.
				ViewUtils.setTextViewText(R.id.name, name.toUpperCase(Locale.getDefault()),
						rootView);
				((TextView) rootView.findViewById(R.id.name))
						.setTextColor(AppPrefs
								.getInt("titleFontColor"));
			}

			// A null description adds no text cell, leaving only the name area.
			if (description != null) {
				ViewUtils.addTextCell(rootView, description);
			}
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
