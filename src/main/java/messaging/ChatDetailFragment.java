package messaging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import app.chat.ChatManager;
import app.database.AppDatabase;
import inbox.LoginManager;

/**
 * Sending a message (module type 64, NavigationUtils.SEND_MESSAGE): to the attendee of arg
 * attendeeid (the attendee detail's "send message"), the one-to-one chat conversation with that
 * attendee opens in place of this screen; from the tile, the event's attendees who allow
 * messaging are listed and a tap opens the conversation with one.
 */
public class ChatDetailFragment extends BaseFragment {

	private boolean opened;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);
			ViewUtils.hideView(R.id.name, rootView);
			if (!getArguments().containsKey("attendeeid")) {
				String eventId = getArguments().getString("eventid", EventManager.getInstance().getEventId());
				for (final DataRow attendee : AppDatabase.queryFilter("attendees", "eventid = ? AND allowmessaging = '1' AND registrantid IS NOT NULL", new String[]{eventId})) {
					ViewUtils.addClickableCellToContainer(rootView, StringUtil.joinWithSpace(attendee.getString("firstname"), attendee.getString("name")), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (LoginManager.isLoggedInNow())
								ChatManager.navigateToOneOnOneConversation(getActivity(), attendee.getString("registrantid"), null, null);
							else
								startLogin();
						}
					}, null);
				}
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments().containsKey("attendeeid") && !opened) {
			opened = true;
			DataRow attendee = AppDatabase.getRowWhere("attendees", "id", getArguments().getString("attendeeid"));
			ChatManager.navigateToOneOnOneConversation(getActivity(), attendee.getString("registrantid"), null, this);
		}
	}
}
