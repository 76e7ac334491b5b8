/*
 * Shows the signed-in attendee's personal program for one event as tabbed lists: a ViewPager whose
 * pages are list fragments built from local database queries that join the persprog table with
 * sessions, exhibitors or attendees. onCreateView keeps one inflated root view across recreations
 * and raises viewReused. onActivityCreated then either refreshes the existing pager adapter or
 * wires up the pager, tab strip and round action button. Each resume starts a sync whose
 * completion calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that call
 * rebuilds every page and so re-runs the queries. The action button opens a meeting request when
 * logged in and the login screen otherwise.
 */
package app.nortetix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.oblevio.ListFragmentFactory;
import app.oblevio.FavoritesFragment.ItemType;
import app.database.AppDatabase;
import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NorteTixApi;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener so the round action button can route clicks back here through
 * onClick.
 */
public class NorteTixFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Read from the fragment arguments in onActivityCreated; the session query and the outgoing
	 * intents use it, so pages must not be built before that read.
	 */
	private String eventId;

	/**
	 * Maps each pager position to an ItemType and delegates both title and page creation to the
	 * outer fragment's builder methods.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Held by reference, so positions follow whatever order the caller filled the list in.
		 */
		private List<ItemType> tabs;

		@Override
		public int getCount() {
			return tabs.size();
		}

		public TabPagerAdapter(FragmentManager fm, List<ItemType> tabs) {
			super(fm);
			this.tabs = tabs;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any ItemType without a case here gets a null title.
			switch (tabs.get(position)) {
			case Session:
				return sessionsTitle();
			case Exhibitor:
				return bravanoTitle();
			case Attendee:
				return attendeesTitle();
			default:
				return null;
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (tabs.get(position)) {
			case Session:
				return sessionsFragment();
			case Exhibitor:
				return bravanoFragment();
			case Attendee:
				return attendeesFragment();
			default:
				return null;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE: pages are rebuilt whenever the data changes
			return -2;
		}

		/**
		 * Returning null hands no saved page state back, so after recreation pages come from fresh
		 * queries rather than restored fragments.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Tab titles come from the launchers row with the matching moduletypeid; this one falls back
	 * to an empty string when the row has no title.
	 */
	private String sessionsTitle() {
		DataRow lrow = AppDatabase.getRowWhere("launchers",
				"moduletypeid", "10");
		return lrow.getStringOrDefault("title", "");
	}

	private String bravanoTitle() {
		DataRow lrow = AppDatabase.getRowWhere("launchers",
				"moduletypeid", "2");
		return lrow.getString("title");
	}

	private String attendeesTitle() {
		DataRow lrow = AppDatabase.getRowWhere("launchers",
				"moduletypeid", "14");
		return lrow.getString("title");
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien, which SQLite reads back as the single quote it
		// started with.
		return value == null ? null : value.replace("'", "''");
	}

	private Fragment attendeesFragment() {
		// Every persprog row whose attendeeid matches an attendee yields that attendee's columns.
		String query = "SELECT attendees.* FROM persprog INNER JOIN attendees ON persprog.attendeeid == attendees.id";
		List<DataRow> rows = AppDatabase.rawQueryRows(query);

		List<Object> objects = new ArrayList<>();
		for (DataRow row : rows) {
			// Display name is firstname, a space, then name; a missing imageurl becomes an empty
			// string.
			objects.add(new Attendee(row.getString("id"), row.getString("firstname") + " " + row.getString("name"), row.getString("company"), null, row.getStringOrDefault("imageurl", ""), false));
		}
		Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), objects, R.drawable.l_def_bravano);

		return ListFragmentFactory.createListFragment(adapter, ItemType.Attendee, ListFragmentFactory.Source.NorteTix);
	}

	private Fragment bravanoFragment() {
		String query = "SELECT bravano.* FROM persprog INNER JOIN bravano ON persprog.exhibitorsid == bravano.id";
		List<DataRow> rows = AppDatabase.rawQueryRows(query);

		List<Object> objects = new ArrayList<>();
		// Becomes true once any row has a non-null imageurl; the placeholder drawable is passed
		// only then, and 0 otherwise.
		boolean hasImage = false;
		for (DataRow row : rows) {
			String booth = "";
			if (row.hasValue("booth")) {
				// Booth subtitle is the configured booth label, a space, then the booth value;
				// rows without a booth keep an empty subtitle.
				booth = AppPrefs.getRawString("exhibitor_label_booth") + " " + row.getString("booth");
			}
			objects.add(new Attendee(row.getString("id"), row.getString("name"), booth, null, row.getStringOrDefault("imageurl", "")));
			if (row.getString("imageurl") != null) {
				hasImage = true;
			}
		}

		Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(getActivity(), objects, hasImage ? R.drawable.l_def_bravano : 0);
		return ListFragmentFactory.createListFragment(adapter, ItemType.Exhibitor, ListFragmentFactory.Source.NorteTix);
	}

	private Fragment sessionsFragment() {

		String attid = LoginManager.getAttendeeId(getActivity());
		// Selects this attendee's sessions for the current event, one per session id. The ' '
		// column is a slot that the loop below overwrites. The CASE sorts 'awaiting response' rows
		// (0) before all others, including null status (1), then by date(startdate), starttime and
		// endtime. With statuses null, 'awaiting response' and 'accepted', the awaiting one comes
		// first and the other two follow by date.
		String query = "SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime, ' ' AS speakernames, persprog.meetingstatus" +
				" FROM persprog" +
				" INNER JOIN sessions ON persprog.sessionid == sessions.id" +
				" WHERE sessions.eventid == '" + escapeSql(eventId) + "' AND persprog.attendeeid == '" + escapeSql(attid) + "' GROUP BY sessions.id" +
				" ORDER BY CASE WHEN meetingstatus IS NULL THEN 1 WHEN meetingstatus = 'awaiting response' THEN 0 WHEN meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime";

		List<DataRow> rows = AppDatabase.rawQueryRows(query);
		// section titles and session items share one list
		List<Object> objects = new ArrayList<>();
		// The date column is parsed as day/month/year in this fixed pattern, whatever the device
		// locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		String programLanguage = AppSettingsUtils.getLanguage(getActivity(), EventManager.getInstance().getEventId());

		// May be null when the fragment is detached; status labels are only attached when it is
		// not.
		Context c = getContext();
		String full = AppPrefs.getRawString("session_label_full");
		// Full and closed share one colour, so the label text alone tells them apart.
		int fullColor = Color.rgb(231, 76, 60);
		String closed = AppPrefs.getRawString("session_label_closed");
		int closedColor = Color.rgb(231, 76, 60);
		String required = AppPrefs.getRawString("session_label_registrationrequired");
		int requiredColor = Color.rgb(243, 156, 18);
		String registered = AppPrefs.getRawString("session_label_registered");
		int registeredColor = Color.rgb(46, 204, 113);

		for (DataRow row : rows) {
			String subtitle_speaker = "";
			// Pending rows skip the speaker lookup and date headers. Their header is added once,
			// found again by String.equals through contains, and because the query sorts these
			// rows first they all sit under it.
			if (row.getStringOrDefault("meetingstatus", "").equals("awaiting response")){
				String pendingParentSectionName = AppPrefs.getRawString("meetingrequest_label_PENDING_REQUESTS");
				if (!objects.contains(pendingParentSectionName)){
					objects.add(pendingParentSectionName);
				}
				subtitle_speaker = AppPrefs.getRawString("meetingrequest_label_PENDING");
				// The pending label replaces the speaker names, which is what ProgramItemAdapter
				// later matches to highlight the row.
				row.values.put("speakernames", subtitle_speaker);
			}
			else {
				// Joins each speaker as firstname, space, name, separated by ", ", ordered
				// case-insensitively by surname then first name. IFNULL keeps one missing part
				// from turning the whole pair null, so a speaker with no first name still appears
				// as a space then the surname.
				String speakerquery = "SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ')  AS speakernames FROM (" +
						"SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid " +
						"WHERE speaker_session.sessionid  = '" + escapeSql(row.getString("id")) + "'" +
						" ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE" +
						")";
				List<DataRow> speakerRows = AppDatabase.rawQueryRows(speakerquery);

				if (!(speakerRows.size() == 0)) {
					subtitle_speaker = speakerRows.get(0).getString("speakernames");
					row.values.put("speakernames", subtitle_speaker);
				}
				else{
					row.values.put("speakernames", null);
				}


				// A day header is added before the first session of that day; later sessions on
				// the same day find it through contains and add nothing.
				if (row.hasValue("date")) {
					try {
						Date date = simpleDateFormat.parse(row.getString("date"));
						String sectionTitle = DateFormatter.formatEventDateLocale(getActivity(), date, programLanguage);

						if (!objects.contains(sectionTitle)){
							objects.add(sectionTitle);
						}

					}
					catch (ParseException e) {
						// An unparsable date only loses its header; the session itself is still
						// added below.
						e.printStackTrace();
					}
				}
			}

			// Stored times use h as the separator, so 09h30 becomes 09:30 before being formatted
			// with the HH:mm pattern in the program language.
			String starttimeString = DateFormatter.formatParsedEventTime(getActivity(), row.getString("starttime").replace("h", ":"), "HH:mm", programLanguage);
			String endTimeString = DateFormatter.formatParsedEventTime(getActivity(), row.getString("endtime").replace("h", ":"), "HH:mm", programLanguage);

			String subtitle_date = starttimeString + " - " + endTimeString;


			// Title is the session name, first subtitle the start-end range, second subtitle the
			// speaker names or pending label, with a single space when the column is absent.
			Attendee attendee = new Attendee(row.getString("id"), row.getString("name"), subtitle_date, row.getStringOrDefault("speakernames", " "), null);

			row.getString("id").equals("320160");

			// Status labels appear only when the session requires registration and agenda settings
			// enable session registration.
			if (row.getStringOrDefault("registrationrequired", "0").equals("1") && AgendaSettings.getCurrentSettings().isSessionRegistrationEnabled()) {
				// Registration needed label

				boolean isRegistered = AppDatabase.countWhere("persprog", "sessionid", row.getString("id")) > 0;
				boolean isClosed = row.getStringOrDefault("isclosed", "0").equals("1");
				boolean isFull = row.getStringOrDefault("isfull", "0").equals("1");


				if (c != null) {
					// Full and closed can both show. Registered shows whenever it applies, and
					// required only when the session is neither registered, full nor closed. A
					// full session the user has not joined therefore shows only the full label.
					if (isFull) {
						attendee.addLabel(new StatusLabel(c, full, -1, fullColor));
					}
					if (isClosed) {
						attendee.addLabel(new StatusLabel(c, closed, -1, closedColor));
					}
					if (isRegistered) {
						attendee.addLabel(new StatusLabel(c, registered, -1, registeredColor));
					} else if (!isFull && !isClosed) {
						attendee.addLabel(new StatusLabel(c, required, -1, requiredColor));
					}

				}
			}

			objects.add(attendee);
		}

		// Built with placeholder 0 and reloadData false, then given the session cell layout before
		// the list fragment wraps it.
		Attendee.FilterableAdapter adapter = new ProgramItemAdapter(getActivity(), objects, 0, false);

		adapter.setCellLayout(R.layout.cell_session);
		return ListFragmentFactory.createListFragment(adapter, ItemType.Session, ListFragmentFactory.Source.NorteTix);
	}

	/**
	 * Recolours rows whose second subtitle equals the pending label; header strings are left
	 * exactly as the base adapter renders them.
	 */
	private class ProgramItemAdapter extends Attendee.FilterableAdapter {

		/**
		 * Read once when the adapter is built and compared by equals against each row's second
		 * subtitle.
		 */
		private String pendingLabel = AppPrefs.getRawString("meetingrequest_label_PENDING");

		public ProgramItemAdapter(Context context, List<Object> objects,
								  int placeholderResId, boolean reloadData) {
			super(context, objects, placeholderResId, reloadData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Object item = getItem(position);
			if (item instanceof Attendee) {
				TextView sub1 = view.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
				TextView sub2 = view.findViewById(R.id.sub1);
				TextView sub3 = view.findViewById(R.id.sub2);
				if(((Attendee) item).getSubtitle2().equals(pendingLabel)) {
					sub1.setTextColor(AppPrefs.getInt("premiumCellTextColor"));
					sub2.setTextColor(AppPrefs.getInt("premiumCellTextColor"));
					sub3.setTextColor(AppPrefs.getInt("premiumCellTextColor"));
					view.setBackgroundColor(AppPrefs.getInt("premiumCellBgColor"));
				} else {
					sub1.setTextColor(AppPrefs.getInt("textcolor"));
					sub2.setTextColor(AppPrefs.getInt("textcolor"));
					sub3.setTextColor(AppPrefs.getInt("textcolor"));
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return view;
		}
	}

	private TabPagerAdapter tabAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen(this, Analytics.buildScreenName("43", "list", null));
		// Read before the early return so a refreshed page also queries with the current argument.
		eventId = getArguments().getString("eventid");

		// A kept root view already has its pager wired, so only the pages are rebuilt.
		if (viewReused && tabAdapter != null) {
			tabAdapter.notifyDataSetChanged();
			return;
		}

		List<ItemType> tabs = new ArrayList<>();
		// sessions is the only tab
		tabs.add(ItemType.Session);
		
		tabAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs);
		ViewPager pager = getView().findViewById(R.id.pager);
		pager.setAdapter(tabAdapter);

		PagerSlidingTabStrip tabs2 = getView().findViewById(R.id.tabs);
		tabs2.setViewPager(pager);
		tabs2.setIndicatorColor(AppPrefs.getInt("topTabTextColor"));
		tabs2.setTextColor(AppPrefs.getInt("topTabTextColor"));

		final View tabsContainer = getView().findViewById(R.id.tabscontainer);
		tabsContainer.setBackgroundColor(AppPrefs.getInt("topTabBackgroundcolor"));
		// With the single sessions tab the strip is hidden.
		if (tabs.size() < 2) {
			tabsContainer.setVisibility(View.GONE);
		}

		ImageView iv = getView().findViewById(R.id.fab);
		ShapeDrawable sd;

		sd = new ShapeDrawable(new OvalShape());
		sd.getPaint().setColor(AppPrefs.getInt("navbarColor"));
		// On a white circle the icon is tinted with the navigation colour; on any other circle it
		// is tinted white.
		if(AppPrefs.getInt("navbarColor") == Color.WHITE) {
			iv.setImageDrawable(ViewUtils.tintDrawable(this.getActivity().getResources().getDrawable(R.drawable.icon_meeting_request), AppPrefs.getInt("navigationColor")));
		} else {
			iv.setImageDrawable(ViewUtils.tintDrawable(this.getActivity().getResources().getDrawable(R.drawable.icon_meeting_request), Color.WHITE));
		}
		iv.setBackground(sd);
		iv.setContentDescription(AppPrefs.getRawString("meetingrequest_action_create"));
		iv.setOnClickListener(this);
		// The button is made visible here only when the event has a meeting-request launcher;
		// otherwise its visibility is left untouched.
		if (LauncherModules.hasLauncherForEvent(LauncherModules.MEETING_REQUEST, eventId)) {
			iv.setVisibility(View.VISIBLE);
		}

		// The tab container is marked important for accessibility only after a 500 ms delay.
		tabsContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}, 500);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On result code 415 with no data, passes the event id and a module link built from
		// launcherid to the host activity's result, then finishes it. A launcherid of 7 gives
		// /launcherId:7.
		if (resultCode == 415 && data == null) {
			Intent intent = new Intent();
			intent.putExtra("eventid", eventId);
			intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
			getActivity().setResult(415, intent);
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view survives across view recreation; it is detached from its old parent first
		// because an Android view can belong to only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The callback checks both adapter and activity because the fragment may be detached or
		// not yet set up when the sync finishes.
		NorteTixApi.syncThenNotify(getActivity(), eventId, new NorteTixApi.OnCompleteCallback() {
			@Override
			public void onComplete() {
				if (tabAdapter != null && getActivity() != null) {
					tabAdapter.notifyDataSetChanged();
				}
			}
		});

		// Logged on every resume, so returning to the screen counts as another page view.
		AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.fab:
				if(LoginManager.isLoggedIn(getActivity())) {
					openMeetingRequest();
				} else {
					Intent intent = Login.createIntent(this.getActivity());
					intent.putExtra("homebutton", true);
					intent.putExtra("restart", true);
					// Started from the activity with request code 0, so the result goes to the
					// activity rather than straight to this fragment.
					getActivity().startActivityForResult(intent, 0);
				}
				break;
		}
	}
	/**
	 * Opens the meeting-request screen for this event, titled from that module's launcher, and
	 * logs the action under this screen's launcherid.
	 */
	private void openMeetingRequest() {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameMeetingRequest, LauncherModules.getLauncherTitle("95", eventId));
		AnalyticsTracker.instance.trackAction("requestmeeting", "persprog", getArguments().getString("launcherid", ""));
	}
}
