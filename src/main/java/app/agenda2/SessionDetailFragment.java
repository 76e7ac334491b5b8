/*
 * Builds a session detail screen from the sessions row whose id is in the arguments, adding cells
 * to the layout in a fixed order: location, speakers, description, then, for meetings opened from
 * the agenda, accept and decline actions. The polls cell is appended by refreshPolls, which runs
 * once here from stored data and is public, so it can run again later; the pollsCell field makes
 * sure the cell appears at most once. Accepting a meeting changes the local persprog row only
 * after the server call succeeds.
 */
package app.agenda2;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import app.database.AppDatabase;
import app.follow.FollowFragment;
import app.polls.VotingPollsLoader;
import appsettings.AppPrefs;
import inbox.LoginManager;
import meeting.api.MeetingApi;

/**
 * Detail of a session or meeting (argument "id"): name, date and time, location, speakers,
 * description and, when the session has polls, a cell that opens them.
 */
public class SessionDetailFragment extends BaseFragment {

    private String sessionId;
    private Cell pollsCell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.session_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionId = getArguments() != null ? getArguments().getString("id") : null;
        DataRow session = AppDatabase.getRowWhere("sessions", "id", sessionId);

        ((TextView) view.findViewById(R.id.session_name)).setText(Html.fromHtml(session.getHtmlOrDefault("name", "")));
        String eventId = EventManager.getInstance().getEventId();
        // Date, time range and the event's zone abbreviation joined by spaces; stored times use h
        // as the separator, so 09h30 and 10h15 become 09:30 - 10:15.
        String time = StringUtil.joinWithSpace(session.getHtmlOrDefault("date", ""),
                (session.getHtmlOrDefault("starttime", "") + " - " + session.getHtmlOrDefault("endtime", "")).replace("h", ":"),
                DateUtils3.getZoneAbbreviation(eventId));
        ((TextView) view.findViewById(R.id.session_time)).setText(time);

        String location = session.getHtml("location");
        // A name from the locations table, when the session's locationid finds a row that has one,
        // replaces the session's own free-text location.
        DataRow locationRow = AppDatabase.getRowWhere("locations", "id", session.getHtml("locationid"));
        if (locationRow.hasValue("name")) {
            location = locationRow.getHtml("name");
        }
        // No location cell at all when neither source gives a value.
        if (!StringUtil.isBlankOrNull(location)) {
            ViewUtils.addClickableCellToContainer(view, location, null, null);
        }

        // Speakers linked through speaker_session, sorted by the name column ignoring case, so
        // adams comes before Baker instead of after it.
        List<DataRow> speakers = AppDatabase.rawQueryList(
                "SELECT speakers.* FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid"
                        + " WHERE speaker_session.sessionid = ? ORDER BY speakers.name COLLATE NOCASE",
                new String[]{sessionId});
        for (final DataRow speaker : speakers) {
            String name = StringUtil.joinWithSpace(speaker.getHtmlOrDefault("firstname", ""),
                    speaker.getHtmlOrDefault("name", "")).trim();
            ViewUtils.addClickableCellToContainer(view, name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The tapped speaker's id goes to FollowFragment under id, with the speaker's
                    // name passed alongside.
                    intent.putExtra("id", speaker.getHtml("id"));
                    NavigationUtils.openActivity(getActivity(), intent, FollowFragment.class.getCanonicalName(), name);
                }
            }, null);
        }

        String description = session.getHtml("description");
        if (!StringUtil.isBlankOrNull(description)) {
            ViewUtils.addSpannedTextCell(view, Html.fromHtml(description));
        }

        // The accept and decline cells are added only when the caller sets isFromAgendaMeeting.
        if (getArguments() != null && getArguments().getBoolean("isFromAgendaMeeting")) {
            addMeetingResponse(view);
        }

        // refreshPolls first shows the cell if polls are already stored; the loader is started
        // after it.
        refreshPolls();
        new VotingPollsLoader(this).loadPolls();
    }

    /**
     * A meeting the logged-in attendee is invited to and has not answered: accept it, or decline
     * it with a comment (DeclineMeetingFragment).
     */
    private void addMeetingResponse(View view) {
        // The persprog row for this session and attendee must still be awaiting response; once
        // answered, neither cell is added.
        final String attendeeId = LoginManager.getAttendeeId(getContext());
        if (AppDatabase.getFirstMatch("persprog", "sessionid =? AND attendeeid =? AND meetingstatus =?",
                new String[]{sessionId, String.valueOf(attendeeId), "awaiting response"}).hasValue("sessionid")) {
            ViewUtils.addClickableCellToContainer(view, AppPrefs.getRawString("inbox_action_accept"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server is answered first; the local row is marked confirmed and the
                    // screen closed only in onSuccess, so a failed call leaves the meeting
                    // awaiting response and shows the error message in an alert.
                    MeetingApi.respondToMeetingWithMessage(getActivity(), new MeetingApi.MeetingCallback() {
                        @Override
                        public void onSuccess() {
                            ContentValues cv = new ContentValues();
                            cv.put("meetingstatus", "confirmed");
                            // Updated by session and attendee without the status filter, so any
                            // persprog row of this pair becomes confirmed.
                            AppDatabase.updateRows("persprog", cv, "sessionid = ? AND attendeeid = ?", new String[]{sessionId, attendeeId});
                            getActivity().finish();
                        }

                        @Override
                        public void onError(String message) {
                            DialogFactory.showAlert(getActivity(), false, "", message);
                        }
                    }, sessionId, true, "");
                }
            }, null);
            ViewUtils.addClickableCellToContainer(view, AppPrefs.getRawString("inbox_action_decline"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decline makes no server call here; it opens the decline screen with the
                    // session id under id.
                    Intent intent = new Intent();
                    intent.putExtra("id", sessionId);
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.declineMeetingFragmentName, AppPrefs.getRawString("inbox_action_decline"));
                }
            }, null);
        }
    }

    /**
     * Shows the polls cell once the session has polls stored.
     */
    public void refreshPolls() {
        // Three exits: no view yet or any more, the cell already added, or no votingpolls row for
        // this session.
        if (getView() == null || pollsCell != null
                || AppDatabase.countWhere("votingpolls", "sessionid", sessionId) == 0) {
            return;
        }
        // Keeping the returned cell is what stops a second call from adding it twice.
        pollsCell = ViewUtils.addClickableCellToContainer(getView(), AppPrefs.getRawString("polls_title"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("eventid", EventManager.getInstance().getEventId());
                intent.putExtra("sessionid", sessionId);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.pollsFragmentName, AppPrefs.getRawString("polls_title"));
            }
        }, null);
    }
}
