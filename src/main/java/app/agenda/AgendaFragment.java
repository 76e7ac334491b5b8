/*
 * A headless fragment that reads a "path" argument, parses it as a deep link on a background task
 * shown with a dialog, and leaves again as soon as the task ends. When the link's launcher has
 * module type id "95", the task blocks on a "meeting/get" request and stores the returned meetings
 * as session, meeting and persprog rows. On completion it opens the link's target screen only if
 * persprog now holds a row for the link's detail id. Whether or not anything opened, the fragment
 * then closes itself, so it works only as a pass-through.
 */
package app.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;

import app.database.AppDatabase;
import inbox.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaFragment extends BaseFragment implements BackgroundTaskUtil.TaskCallback {

    /**
     * Links one session to the logged-in attendee in persprog. It updates first, matching on
     * sessionid and attendeeid, and inserts only when no row changed, so repeated syncs keep one
     * row per pair. Both values go through sqlEscapeString before they are joined into the where
     * clause.
     */
    private void saveSession(JSONObject jsonObject) {
        ContentValues cv = new ContentValues();
        cv.put("sessionid", jsonObject.optString("id"));
        cv.put("eventid", jsonObject.optString("eventid"));
        cv.put("attendeeid", LoginManager.getAttendeeId(getContext()));
        cv.put("origin", "api");
        int i = AppDatabase.updateWhere("persprog", cv, "sessionid = " + DatabaseUtils.sqlEscapeString(jsonObject.optString("id")) + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(LoginManager.getAttendeeId(getContext()))));
        if (i > 0) {
            AppConstants.Logger.logWithTag("Loading Fragment", "Meeting already exist : " + jsonObject.optString("id"));
        } else {
            AppDatabase.insertRow("persprog", cv);
        }
    }

    /**
     * For each meeting object it stores the record under both "sessions" and "meetings". It then
     * writes one persprog row per participant. With no "participants" key or an empty array, it
     * falls back to saveSession for the current attendee.
     */
    private void saveMeetings(JSONArray jsonArray) {
        try {
            int total = jsonArray.length();
            for (int k = 0; k < total; k++) {
                JSONObject jobj = jsonArray.getJSONObject(k);
                JsonSyncParser2.parseNamedRecord("sessions", jobj);
                JsonSyncParser2.parseNamedRecord("meetings", jobj);

                if (jobj.has("participants")) {
                    JSONArray participants = jobj.optJSONArray("participants");
                    if (participants != null && participants.length() > 0) {
                        int participantTotal = participants.length();
                        for (int j = 0; j < participantTotal; j++) {
                            JSONObject participant = participants.optJSONObject(j);
                            if (participant == null) {
                                continue;
                            }
                            try {
                            ContentValues cv = new ContentValues();
                            cv.put("sessionid", jobj.optString("id"));
                            cv.put("eventid", jobj.optString("eventid"));
                            cv.put("origin", "api");
                            // getString throws JSONException when a participant lacks this key,
                            // and that participant is then skipped while the remaining ones and
                            // meetings are still stored.
                            cv.put("attendeeid", participant.getString("attendeeid"));
                            cv.put("mandatory", participant.getString("mandatory"));
                            cv.put("meetingstatus", participant.getString("meetingstatus"));
                            cv.put("meetingrole", participant.getString("meetingrole"));
                            // Same update-then-insert pattern as saveSession, but keyed on the
                            // participant's attendee id instead of the logged-in one.
                            int i = AppDatabase.updateWhere("persprog", cv, "sessionid = " + DatabaseUtils.sqlEscapeString(jobj.optString("id")) + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(participant.getString("attendeeid")));
                            if (i > 0) {
                                AppConstants.Logger.logWithTag("Loading Fragment", "Meeting already exist : " + jobj.optString("id"));
                            } else {
                                AppDatabase.insertRow("persprog", cv);
                            }
                            // An embedded attendee object is handed to the parser with the flag
                            // true.
                            if (participant.has("attendee")) {
                                JsonSyncParser2.parseAttendee(participant.optJSONObject("attendee"), true);
                            }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        saveSession(jobj);
                    }
                } else {
                    saveSession(jobj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tolerates a null response or a missing "meetings" array, in which case nothing is stored.
     */
    private void loadMeetings(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONArray meetings = jsonObject.optJSONArray("meetings");
            if (meetings != null) {
                saveMeetings(meetings);
            }
        }
    }

    @Override
    public void onTaskPreExecute(String taskFile) {
        // no need pre execute
    }

    /**
     * Receives the deep-link path as taskFile. It returns the parsed link even when no request was
     * made, so onTaskComplete can decide navigation from it.
     */
    @Override
    public Object doTask(String taskFile, Object result) {
        //parse the deep link into launcher id and detail id
        DeepLinkRouter.ParsedLink parsedLink = new DeepLinkRouter.ParsedLink(getContext(), taskFile);
        String id = parsedLink.getLauncherId();
        String detailId = parsedLink.getDetailId();
        if (id != null && detailId != null) {
            DataRow launcherRow = AppDatabase.getRowWhere("launchers", "id", id);
            String typeId = launcherRow.getHtml("moduletypeid");
            // Only module type id "95" triggers the meeting fetch; any other launcher type returns
            // the link untouched.
            if ("95".equals(typeId)) {
                // executeSync blocks until the callback has run, so the meetings are already in
                // persprog when doTask returns and onTaskComplete queries that table. The error
                // dialog is disabled for this request.
                new RequestBuilder(getContext(), "meeting/get")
                        .addParam("mId", detailId)
                        .addParam("eventid", launcherRow.getHtml("eventid"))
                        .disableErrorDialog()
                        .setCallback(new RequestBuilder.RequestCallback() {
                            @Override
                            protected void onReceivedJsonObject(JSONObject jobj) throws JSONException {
                                super.onReceivedJsonObject(jobj);
                                loadMeetings(jobj);
                            }
                        }).executeSync();
            }
        }
        return parsedLink;
    }

    @Override
    public void onTaskCancelled(String taskFile, Object result) {
        // A cancelled task simply closes the fragment without navigating.
        NavigationUtils.goBack(this);
    }

    @Override
    public void onTaskComplete(String taskFile, Object result) {
        if (result instanceof DeepLinkRouter.ParsedLink) {
            DeepLinkRouter.ParsedLink parsedLink = (DeepLinkRouter.ParsedLink) result;
            // The target opens only when persprog has any row whose sessionid equals the link's
            // detail id, whether it came from this fetch or an earlier sync.
            if (AppDatabase.getFirstMatch("persprog", "sessionid =?", new String[]{parsedLink.getDetailId()}).hasValue("sessionid")) {
                NavigationUtils.NavigationRequest navigationRequest = parsedLink.getResult();
                if (navigationRequest != null) {
                    Intent intent = navigationRequest.intent;
                    String fragmentName = navigationRequest.fragmentName;
                    String title = navigationRequest.title;
                    // All three parts of the navigation request must be present, otherwise nothing
                    // is opened.
                    if (intent != null && fragmentName != null && title != null) {
                        intent.putExtra("isFromAgendaMeeting", true);
                        NavigationUtils.openActivity(getActivity(), intent, fragmentName, title);
                    }
                }
            }
        }
        // Runs on every path, so the fragment is always removed after the task, including after it
        // opens another screen.
        NavigationUtils.goBack(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare empty view, since this fragment has no UI of its own.
        return new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The path comes from the bundle returned by getArguments(); when that bundle is null, path stays
        // null.
        String path = null;
        if (getArguments() == null) {
            path = null;
        } else {
            path = getArguments().getString("path");
        }
        // A blank or missing path closes the fragment at once and no background task starts.
        if (StringUtil.isBlankOrNull(path)) {
            NavigationUtils.goBack(this);
            return;
        }
        //execute here...and on task completed go back from here
        BackgroundTaskUtil.executeWithDialog(this, path, null);
    }
}
