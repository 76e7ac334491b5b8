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
 * Shows a catalog item (a row of "catalog", arg id): its name and description. A subclass shows
 * a row of another table (its page view named pageType) with cells of its own.
 */
public class ItemFragment extends BaseFragment {

	private final String table, pageType;

	public ItemFragment() {
		this("catalog", "catalog");
	}

	protected ItemFragment(String table, String pageType) {
		this.table = table;
		this.pageType = pageType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);

			DataRow item = AppDatabase.getRowWhere(table, "id", getArguments().getString("id"));
			ViewUtils.setTextViewText(R.id.name, item.getStringOrDefault("name", ""), rootView);
			((TextView) rootView.findViewById(R.id.name)).setTextColor(AppPrefs.getInt("titleFontColor"));
			addCells(item);
		}
		return rootView;
	}

	/** The cells under the name. */
	protected void addCells(DataRow item) {
		if (item.hasValue("description"))
			ViewUtils.addTextCell(rootView, item.getString("description"));
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPageView(pageType, getArguments().getString("id"));
	}
}
