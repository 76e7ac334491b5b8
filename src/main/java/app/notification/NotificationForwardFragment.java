/*
 * Routes a notification to its event. It reads the event id and the forwarded intent from the
 * fragment arguments. When the user is logged in to that event, it sets it as the current event,
 * opens the event-loading fragment with both values as extras, and goes back. A blank id is logged
 * and also goes back; a user not logged in only gets a log entry and stays here.
 */
package app.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import inbox.LoginManager;

public class NotificationForwardFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; a null bundle would throw on the next line.
        Bundle bundle = getArguments();
        Intent intent = bundle.getParcelable("forwardIntent");
        String eventId = bundle.getString("eventid");

        if (StringUtil.isBlankOrNull(eventId)) {
            AppConstants.Logger.logWithTag("NotificationFragment", "Event Id is empty");
            NavigationUtils.goBack(this);
            return;
        }
        if (LoginManager.hasUserId(getContext(), eventId)) {
            EventManager.getInstance().setEventId(getContext(), eventId);
            Intent forwardIntent = new Intent();
            forwardIntent.putExtra("eventid", eventId);
            forwardIntent.putExtra("forwardIntent", intent);
            String fragmentName = NavigationUtils.loadEventFragmentName;
            String connections = "";
            NavigationUtils.openActivity(getActivity(), forwardIntent, fragmentName, connections);
            NavigationUtils.goBack(this);
        } else {
            AppConstants.Logger.logWithTag("NotificationFragment","User is not login to event : "+ eventId);
        }
    }
}
