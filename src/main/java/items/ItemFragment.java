package items;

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
 * Shows a catalog item (a row of "catalog", arg id): its name and description.
 */
public class ItemFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);

			DataRow item = AppDatabase.getRowWhere("catalog", "id", getArguments().getString("id"));
			ViewUtils.setTextViewText(R.id.name, item.getStringOrDefault("name", ""), rootView);
			((TextView) rootView.findViewById(R.id.name)).setTextColor(AppPrefs.getInt("titleFontColor"));
			if (item.hasValue("description"))
				ViewUtils.addTextCell(rootView, item.getString("description"));
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPageView("catalog", getArguments().getString("id"));
	}
}
