package bravano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * Shows an exhibitor (a row of "bravano", arg id): name, booth, description and website.
 */
public class ExhibitorDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);

			DataRow exhibitor = AppDatabase.getRowWhere("bravano", "id", getArguments().getString("id"));
			ViewUtils.setTextViewText(R.id.name, exhibitor.getStringOrDefault("name", ""), rootView);
			((TextView) rootView.findViewById(R.id.name)).setTextColor(AppPrefs.getInt("titleFontColor"));
			if (exhibitor.hasValue("booth"))
				ViewUtils.addTextCell(rootView, AppPrefs.getRawString("exhibitor_label_booth") + " " + exhibitor.getString("booth"));
			if (exhibitor.hasValue("description"))
				ViewUtils.addTextCell(rootView, exhibitor.getString("description"));
			if (exhibitor.hasValue("web"))
				ViewUtils.addTextCell(rootView, exhibitor.getString("web"));
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPageView("exhibitor", getArguments().getString("id"));
	}
}
