/*
 * Shows a session location as a pin on the floor plan. When tapped, it opens a dialog listing the
 * sessions of the same event held at that location. The base class builds and positions the pin,
 * and addTo only adds the click listener. Both a click and onTapped lead to onClick, which records
 * analytics and shows SessionDialog. The dialog queries the database in onCreate, builds a list of
 * date header strings interleaved with session items, and hands it to SessionAdapter in a
 * RecyclerView, with the location as the dialog title.
 */
package app.floorplan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import app.database.AppDatabase;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends Marker implements View.OnClickListener
{
    private String sessionId;
    private String eventId;

    public SessionMarker(BaseFragment activity, DataRow row, String columnForRelX, String columnForRelY, float scale)
    {
        // Only id and eventid are kept; they drive the dialog's location and event filters.
        super(activity, row, columnForRelX, columnForRelY, "name", scale);
        sessionId = row.getString("id");
        eventId = row.getString("eventid");
        row.getString("name");
    }

    //Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void addTo(ViewGroup layout, Bitmap src, Matrix matrix)
    {
        // The base addTo can leave view unset, so the listener is attached only when a view
        // exists.
        super.addTo(layout, src, matrix);
        if (view == null)
            return;

        view.setOnClickListener(this);
    }

    @Override
    public void onTapped()
    {
        // A tap coming from the plan passes no view; onClick does not use its argument.
        onClick(null);
    }

    @Override
    public void onClick(View v)
    {
        AnalyticsTracker.instance.trackAction("sessionfromfloorplan", "session", sessionId);

        // Any exception while creating or showing the dialog is logged instead of propagating to
        // the tap handler.
        try {
            SessionDialog sd = new SessionDialog(host.getActivity());
            sd.show();
        } catch (Exception e) {
            AppConstants.Logger.log("SessionMarker", "Error while showing the session dialog : " + e.getLocalizedMessage());
        }
    }

    private class SessionDialog extends Dialog implements AdapterView.OnItemClickListener
    {
        public SessionDialog(Context context)
        {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before content is added, which happens at the end of
            // onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = getLayoutInflater();
            View popup = inflater.inflate(R.layout.sessionlist, null);

            String safeSessionId = escapeSql(sessionId);

            // SQL AND binds before OR. A row therefore matches when it shares the tapped session's
            // non-empty location text, or when it shares its locationid.
            String locationLimiter = "(location IN (SELECT location FROM sessions WHERE id =='" + safeSessionId +
                    "') AND NULLIF(sessions.location, '')  IS NOT NULL OR (locationid IN (SELECT locationid FROM sessions WHERE id =='" + safeSessionId +"')))";

            // GROUP BY sessions.id collapses the tag join to one row per session, and GROUP_CONCAT
            // joins that session's tags with spaces. speakernames is "firstname name" per speaker,
            // sorted by surname then first name and joined by commas, with missing parts taken as
            // empty text. Rows are ordered by date, start, end and name, which keeps each date's
            // sessions together under one header.
            List<DataRow> sessions = AppDatabase.rawQueryRows("SELECT sessions.*, sessions.starttime, sessions.endtime," +
                    "locations.name as locationname, " +
                    "GROUP_CONCAT(tagsv2.tag, ' ') AS tag, " +
                    "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM " +
                    "(SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)" +
                    ") AS speakernames " +
                    "FROM sessions " +
                    "LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' " +
                    "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id " +
                    "WHERE " + locationLimiter +
                    " AND " +
                    "sessions.eventid == '" + escapeSql(eventId) + "' GROUP BY sessions.id " +
                    "ORDER BY " +
                    "sessions.date," +
                    " sessions.starttime," +
                    " sessions.endtime," +
                    " sessions.name COLLATE NOCASE");

            // With no matching session there is nothing to show, and the later sessions.get(0)
            // would fail, so the dialog closes itself.
            if (sessions.size() == 0) {
                dismiss();
                return;
            }


            // Session dates are stored as day/month/year text. lang selects the language for the
            // formatted dates and times.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            String lang = AppSettingsUtils.getLanguage(host.getActivity(), EventManager.getInstance().getEventId());

            List<Object> sessionObjects = new ArrayList<>();
            for (DataRow session : sessions) {
                String sDate = "";

                //Add the date header:
                try {
                    String sessionDateString = session.getString("date");
                    // The placeholder date leaves sDate empty, so such sessions fall under an
                    // empty-text header.
                    if (!"00/00/0000".equalsIgnoreCase(sessionDateString)) {
                        Date sessionDate = sdf.parse(sessionDateString);

                        sDate = DateFormatter.formatEventDateLocale(host.getActivity(), sessionDate, lang);

                    }

                    // Each distinct header string is added only once, when its first session is
                    // reached. A parse failure skips the header, but the session is still listed
                    // below.
                    if (!sessionObjects.contains(sDate))  {
                        sessionObjects.add(sDate);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Add the Session data:
                String sStartTime = session.getString("starttime");
                // Stored times use "h" as the separator, so "09h30" becomes "09:30" before being
                // formatted with the HH:mm pattern.
                sStartTime = sStartTime.replace("h", ":");

                String sEndTime = session.getString("endtime");
                sEndTime = sEndTime.replace("h", ":");

                // Attendee holds the row for a session: its id, name, "start - end" time text and
                // speaker names.
                Attendee session01 = new Attendee(session.getString("id"), session.getString("name"), DateFormatter.formatParsedEventTime(host.getActivity(), sStartTime, "HH:mm", lang)
                                                  + " - " + DateFormatter.formatParsedEventTime(host.getActivity(),  sEndTime, "HH:mm", lang),
                                                  session.getString("speakernames"), null);

                //Add the tag to the object:
                sessionObjects.add(session01.withTags(session.getStringOrDefault("tag", "")));
            }


            // The list mixes String headers and Attendee items in display order.
            SessionAdapter eaa = new SessionAdapter(sessionObjects, host.getActivity());

            RecyclerView sessionList01 = popup.findViewById(R.id.recycle_view_session);

            sessionList01.setVisibility(View.VISIBLE);
            sessionList01.setLayoutManager(new LinearLayoutManager(host.getActivity()));
            sessionList01.setAdapter(eaa);

            // The plain list view in the layout is hidden in favour of the RecyclerView.
            popup.findViewById(R.id.list).setVisibility(View.GONE);

            ImageView close = (ImageView) popup.findViewById(R.id.close);
            close.setOnClickListener(closeListener);
            close.setContentDescription(AppPrefs.getRawString("general_alert_button_close"));
            // 0xff000000 is opaque black, used as the tint for the close icon.
            close.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.ad_close_x, 0xff000000));

            String location = "";


            // The title uses the first session's free-text location, or the joined location
            // record's name when that text is blank.
            if (StringUtil.isBlankOrNull(sessions.get(0).getString("location"))) {
                //location is empty, use locationname
                location = sessions.get(0).getString("locationname");
            } else {
                location = sessions.get(0).getString("location");
            }

            TextView tv = (TextView) popup.findViewById(R.id.location);
            tv.setText(location);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The popup is added to fill the dialog window.
            addContentView(popup, lp);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object selectedItem = adapterView.getItemAtPosition(position);
            // The exact class comparison skips the String header rows, so only session items open
            // a detail screen.
            if (selectedItem.getClass() == Attendee.class) {
                Attendee selectedSession = (Attendee) selectedItem;


                //Open the session detail:
                Intent intent;
                // Both branches pass the session id to the session detail screen. isFromAgenda is
                // also set only when launcher module "107" is present.
                if (LauncherModules.hasLauncher("107")) {
                    intent = new Intent();
                    intent.putExtra("id", selectedSession.getId());
                    intent.putExtra("isFromAgenda", true);
                    NavigationUtils.openActivity(host.getActivity(), intent, NavigationUtils.fragmentNameSessionDetail, AppPrefs.getRawString("session_title_detail"));
                } else {
                    intent = new Intent();
                    intent.putExtra("id", selectedSession.getId());
                    NavigationUtils.openActivity(host.getActivity(), intent, NavigationUtils.fragmentNameSessionDetail, AppPrefs.getRawString("session_title_detail"));
                }
            }
        }

        /**
         * Dismisses the dialog when the close icon is tapped.
         */
        View.OnClickListener closeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        };
    }
}
