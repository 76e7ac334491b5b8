/*
 * Shows either the event's sponsors by name or one sponsor, chosen by whether the arguments carry
 * an "id". Each list cell opens MODULE_19_DETAIL with that sponsor's id. The detail path reads
 * that row and adds its description, website and images to the same root view.
 */
package sponsors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * The sponsors module (type 19, NavigationUtils.MODULE_19_DETAIL): the event's sponsors, from the
 * synced "sponsors" table. A sponsor (arg id: a tap here, or a link's detailId) shows its name,
 * description, website and images.
 */
public class SponsorFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and filled only once; a recreated view gets the cached rootView
		// back, so its cells are not added twice.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);
			String id = getArguments() == null ? null : getArguments().getString("id");
			if (id == null)
				showSponsors();
			else
				showSponsor(AppDatabase.getRowWhere("sponsors", "id", id));
		}
		return rootView;
	}

	private void showSponsors() {
		ViewUtils.hideView(R.id.name, rootView);
		// The event id comes from the "eventid" argument. It falls back to the current event when
		// there are no arguments or no such key, and the rows are sorted by name.
		String eventId = getArguments() == null ? EventManager.getInstance().getEventId() : getArguments().getString("eventid", EventManager.getInstance().getEventId());
		for (final DataRow sponsor : AppDatabase.queryList("sponsors", "eventid", eventId, "name ASC")) {
			ViewUtils.addClickableCellToContainer(rootView, sponsor.getStringOrDefault("name", ""), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", sponsor.getString("id"));
					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.MODULE_19_DETAIL, sponsor.getStringOrDefault("name", ""));
				}
			}, null);
		}
	}

	private void showSponsor(final DataRow sponsor) {
		ViewUtils.setTextViewText(R.id.name, sponsor.getStringOrDefault("name", ""), rootView);
		((TextView) rootView.findViewById(R.id.name)).setTextColor(AppPrefs.getInt("titleFontColor"));
		// Description and website cells are added only when the row has a value for them, so a
		// sponsor with neither shows just its name and images.
		if (sponsor.hasValue("description"))
			ViewUtils.addTextCell(rootView, sponsor.getString("description"));
		if (sponsor.hasValue("website")) {
			ViewUtils.addClickableCellToContainer(rootView, sponsor.getString("website"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.openWebPage(getActivity(), sponsor.getString("website"));
				}
			}, null);
		}
		ViewUtils.addSponsorImages(this, "sponsor", sponsor.getString("id"), rootView);
	}
}
