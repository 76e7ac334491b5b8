/*
 * Shows the signed-in user's messages as a list, built from a SQL query handed in through
 * newInstance and run again by loadMessages on every resume. The query is bound with the user id,
 * the event id and the app id, and each row becomes an Attendee keyed "messages:<id>" in a freshly
 * built MessageAdapter. A click marks the row read, opens the detail screen and broadcasts a
 * launcher update. updateCheckedPosition switches the row layout, and in the checkbox layout the
 * adapter's listeners keep selectedKeys in step with the ticked rows.
 */
package app.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class MessageListFragment extends ListFragment {
    /**
     * Inflated once and handed back on later onCreateView calls, so the same list view survives
     * the fragment's view being recreated.
     */
    private View view;
    private MessageAdapter adapter;
    private String query;
    /**
     * Holds the layout resource id last given to updateCheckedPosition, so each new adapter built
     * by loadMessages gets it again; -1 keeps the adapter's default layout.
     */
    private int checkedPosition = -1;
    /**
     * Keys of the ticked rows; it is null until the first loadMessages, and each reload replaces
     * it with an empty list.
     */
    private ArrayList<String> selectedKeys;

    /**
     * The query must have three placeholders, which loadMessages binds in the order user id, event
     * id, app id, as MESSAGES_QUERY does.
     */
    public static MessageListFragment newInstance(String query) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the "query" argument set by newInstance; without arguments this dereferences
        // null.
        query = getArguments().getString("query");
        Analytics.trackScreen(this, Analytics.buildScreenName("65", "list", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a cached view still attached to an old container is
        // detached before it is returned for re-adding.
        if (view == null) {
            view = inflater.inflate(R.layout.listview, container, false);
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up new messages and the read flag set by a click, so a
        // row opened in the detail screen shows as read on return.
        loadMessages();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Keys have the form "table:id"; for example "messages:42" yields table "messages" and id
        // "42".
        Attendee attendee = (Attendee) l.getItemAtPosition(position);
        String tablename = attendee.getKey().split(":")[0];
        final String id2 = attendee.getKey().split(":")[1];
        ContentValues updateArgs = new ContentValues();

        // The read flag is written before navigating, so the reload in onResume draws the row in
        // normal weight.
        updateArgs.put("read", "1");
        AppDatabase.updateWhere(tablename, updateArgs, "id == '" + id2 + "'");

        if (tablename.equals("push")) {
            Intent intent = new Intent();
            intent.putExtra("text", attendee.getTitle());
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.messageDetailFragment, AppPrefs.getRawString("inbox_title_detail"));
        } else if (tablename.equals("messages")) {
            Intent intent = new Intent();
            intent.putExtra("id", id2);
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.messageDetailFragment, attendee.getTitle());
        }
        // The action name is the package name joined directly to "ACTION_UPDATE_LAUNCHER" with no
        // separator, and the bundle names module "65".
        Bundle bundle = new Bundle();
        bundle.putString("MODULE_TYPE_ID", "65");
        FeatureFlags.sendBroadcast(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", bundle);
    }

    /**
     * Returns the live list, not a copy, so later checkbox changes show up in it.
     */
    public ArrayList<String> getSelectedKeys() {
        return selectedKeys;
    }

    @SuppressLint("SimpleDateFormat")
    public void loadMessages() {
        Activity activity = getActivity();
        // When the fragment is not attached there is no context for the database or the
        // formatters, so nothing is loaded.
        if (activity == null) return;

        selectedKeys = new ArrayList<>();

        // Timestamps are read as GMT text such as "2020-01-31 09:00:00"; DateUtils.isToday then
        // compares the parsed instant in the device's zone.
        SimpleDateFormat simpledateformat1 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        simpledateformat1.setTimeZone(TimeZone.getTimeZone("GMT"));

        Cursor c = null;
        Date d;
        String langCode2 = AppSettingsUtils.getLanguage(getActivity(), EventManager.getInstance().getEventId());
        String date;
        ArrayList<Attendee> items = new ArrayList<>();
        String user = LoginManager.getUserId(getActivity());
        // Falls back to "-1" so the user id bind argument is never null.
        if (user == null)
            user = "-1";
        try {
            c = AppDatabase.getDatabase().rawQuery(query, new String[]{user, EventManager.getInstance().getEventId(), AppConstants.APP_ID});

            if (c.moveToFirst()) {
                int titleCol = c.getColumnIndex("title");
                int timestampcreatedCol = c.getColumnIndex("timestampcreated");
                int meetingconfirmedCol = c.getColumnIndex("meetingconfirmed");
                int descriptionCol = c.getColumnIndex("description");
                int idCol = c.getColumnIndex("id");
                int nameCol = c.getColumnIndex("name");
                int senderCol = c.getColumnIndex("senderusername");
                int eventCol = c.getColumnIndex("eventid");
                do {

                    // A bad timestamp only blanks that row's date; a timestamp from today shows
                    // the time, and any other shows the date.
                    try {
                        d = simpledateformat1.parse(c.getString(timestampcreatedCol));
                        if (DateUtils.isToday(d.getTime())) {
                            date = DateFormatter.formatEventTimeLocale(getActivity(), d, langCode2);
                        } else {
                            date = DateFormatter.formatEventDateLocale(getActivity(), d, langCode2);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        date = "";
                    }

                    // The sender is the first of name (any non-null value, even empty), a
                    // non-empty senderusername, then title.
                    String tempFrom = null;
                    if (c.getString(nameCol) != null)
                        tempFrom = c.getString(nameCol);
                    else if (c.getString(senderCol) != null && !c.getString(senderCol).isEmpty()) {
                        tempFrom = c.getString(senderCol);
                    } else if (c.getString(titleCol) != null) {
                        tempFrom = c.getString(titleCol);
                    }

                    // When no sender was found, or it is literally "Push", the row's event name is
                    // used, or the app name when eventid is null; either lookup defaults to the
                    // app_name string.
                    if (tempFrom == null || tempFrom.equals("Push")) {
                        if (c.getString(eventCol) == null) {
                            // Inbox or App push
                            tempFrom = AppDatabase.getRowWhere("app", "id", AppConstants.APP_ID).getOrDefault("name", getString(R.string.app_name));
                        } else {
                            tempFrom = AppDatabase.getRowWhere("events", "id", c.getString(eventCol)).getOrDefault("name", getString(R.string.app_name));
                        }
                    }

                    // A null, empty or "Push" title is replaced by the description.
                    String title = c.getString(titleCol);
                    if (title == null || title.equals("") || title.equals("Push"))
                        title = c.getString(descriptionCol);

                    // When the meeting status has a label it is appended in parentheses; a title
                    // "Lunch" with label L becomes "Lunch (L)", and a null title becomes " (L)".
                    MeetingHelpers.MeetingStatus status = new MeetingHelpers.MeetingStatus(getActivity(), c.getString(meetingconfirmedCol));
                    if (status.hasLabel()) {
                        title = MiscUtils.nullToEmpty(title) + String.format(" (%1$s)", status.getLabel());
                    }

                    // Passes the awaiting-response flag, then the sender, the title and the
                    // formatted date, followed by null.
                    Attendee a = new Attendee("messages:" + c.getString(idCol), status.isAwaitingResponse(), tempFrom, title, date, null);
                    items.add(a);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // An error ends the loop early, but the rows already added to items are still shown.
            AppConstants.Logger.logError("MessageList","Error while parsing the DB data : "+e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        // A new adapter is built on each load, and the stored layout is applied again so the
        // chosen layout survives reloads.
        adapter = new MessageAdapter(items);

        if (checkedPosition != -1)
            adapter.setLayoutId(checkedPosition);

        setListAdapter(adapter);
    }

    /**
     * Needs loadMessages to have run first, or adapter is null; setting the adapter again makes
     * the list rebuild its rows with the new layout.
     */
    public void updateCheckedPosition(int checkedPosition) {
        adapter.setLayoutId(checkedPosition);
        setListAdapter(adapter);

        this.checkedPosition = checkedPosition;
    }

    private class MessageAdapter extends ArrayAdapter {
        /**
         * Default row layout until setLayoutId changes it.
         */
        private int layoutId = R.layout.cell_tcobject_time_old;
        /**
         * The text color is read once, when the adapter is built.
         */
        private int textColor = AppPrefs.getInt("textcolor");
        private LayoutInflater mInflater;

        public MessageAdapter(List items) {
            super(getActivity(), 0, items);
            mInflater = LayoutInflater.from(getActivity());
        }

        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object obj = getItem(position);
            // Only the exact Attendee class is drawn; any other item, subclasses included, gets an
            // empty View.
            if (obj.getClass() == Attendee.class) {
                final Attendee attendee = (Attendee) obj;
                View v;
                if (convertView == null) {
                    v = mInflater.inflate(layoutId, null);
                } else {
                    v = convertView;
                }

                ViewUtils.applyFont((TextView) v.findViewById(R.id.text));
                ViewUtils.applyFont((TextView) v.findViewById(R.id.sub1));
                ViewUtils.applyFont((TextView) v.findViewById(R.id.sub2));

                final TextView tv = (TextView) v.findViewById(R.id.text);
                TextView tv2 = (TextView) v.findViewById(R.id.sub1);
                TextView tv3 = (TextView) v.findViewById(R.id.sub2);
                v.findViewById(R.id.icon).setVisibility(View.GONE);
                tv.setTextColor(textColor);
                tv2.setTextColor(textColor);
                tv3.setTextColor(textColor);

                try {
                    if (attendee.getTitle() == null) {
                        tv.setVisibility(View.GONE);
                    } else {
                        // Html.fromHtml turns stored markup into plain text.
                        tv.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getTitle()).toString()));
                        tv.setVisibility(View.VISIBLE);
                    }


                    // Read state is looked up in the database for each drawn row; only a stored
                    // "0" gives bold, and a missing value counts as read.
                    if (AppDatabase.getRowWhere(attendee.getKey().split(":")[0], "id", attendee.getKey().split(":")[1]).getOrDefault("read", "1").equals("0"))
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    else
                        tv.setTypeface(Typeface.DEFAULT);

                    if (attendee.getSubtitle() != null) {
                        tv2.setText(MiscUtils.nullToEmpty(Html.fromHtml(attendee.getSubtitle()).toString()));
                        tv2.setVisibility(View.VISIBLE);
                    } else {
                        // With no subtitle the title gets margins of 10 and 15 pixels.
                        tv2.setVisibility(View.GONE);

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                        lp.setMargins(10, 15, 10, 15);
                        tv.setLayoutParams(lp);
                    }

                    if (attendee.getSubtitle2() == null) {
                        tv3.setVisibility(View.GONE);
                    } else {
                        tv3.setText(attendee.getSubtitle2());
                    }

                    // Only the checkbox layout has a checkbox, so the other layouts skip this.
                    if (layoutId == R.layout.cell_tcobject_checkbox) {
                        final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                        if (attendee.showCheckbox) {
                            checkbox.setVisibility(View.VISIBLE);
                        } else {
                            checkbox.setVisibility(View.INVISIBLE);
                        }

                        // The old listener is removed before setChecked, so a recycled row does
                        // not edit selectedKeys for the attendee it showed before.
                        checkbox.setOnCheckedChangeListener(null);
                        checkbox.setChecked(attendee.isChecked());
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    selectedKeys.add(attendee.getKey());
                                    attendee.setChecked(true);
                                } else {
                                    selectedKeys.remove(attendee.getKey());
                                    attendee.setChecked(false);
                                }
                            }
                        });
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Any binding error yields a blank row instead of a crash.
                    return new View(getContext());
                }
                return v;
            }
            return new View(getContext());
        }
    }

}
