/*
 * Turns a fragment class name and an Intent into a visible screen, either by launching
 * BaseActivity with "clazz" and "title" extras or by swapping a fragment into the R.id.contentbox1
 * container of the current activity. The string constants hold fully qualified fragment class
 * names, and many aliases point at the same screen. The seven-argument navigate is the hub: it
 * strips HTML from the title and, for the attendee detail screen, may first fetch the attendee
 * from the server in an AsyncTask before handing off to dispatchNavigation, which picks the
 * display style from NavigationTarget. createFragmentFromIntent builds the fragment by reflection
 * from the "clazz" extra and passes the intent extras as its arguments. The static currentActivity
 * field is shared state, set before a fetch starts and cleared once its result is handled.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evbera.EvbeRaFragment;
import app.attendee.AttendeeListFragment;
import app.checkin.CheckInRegistrantDetail;
import app.checkin.CheckInSearchFragment;
import app.checkin.CheckinDetailFragment;
import app.checkin.CheckinScanFragment;
import app.checkin.EventCheckInFragment;
import app.checkin.SessionPagerFragment;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.modules.activityFeed1.ActivityShareFragment;
import com.melvovio.app.modules.activityFeed1.AddPostFragment;
import com.melvovio.app.modules.activityFeed1.FullScreenImageFragment;
import com.melvovio.app.modules.activityFeed1.PostDetailFragment;
import com.melvovio.app.modules.activityFeed1.PostLikesFragment;
import com.melvovio.app.modules.activityFeed1.SpeakerSelectFragment;
import com.melvovio.app.modules.agenda.AgendaFragment2;
import com.melvovio.sisglobalforum20197935.R;
import app.oblevio.OblevioFragment;
import app.loadevent.LoadEventFragment;
import app.bravano.ExhibitorListFragment;
import app.form.FormSuccessFragment;
import app.catalog.GroupListFragment;
import app.catalog.GroupMultipleChoiceFragment;
import app.catalog.ItemGridFragment;
import app.catalog.ItemListViewFragment;
import help.HelpFragment;
import app.ads.AdFragment;
import app.ads.LauncherFragment2;
import app.leaderboard.LeaderboardFragment;
import app.leaderboard.LeaderboardInfoFragment;
import app.leaderboard.UserDetailFragment;
import app.leads.LeadScanFragment;
import app.leads.LeadTrackingFragment;
import app.ui.DetailFragment;
import app.attendees.AddMeetingRequestFragment;
import app.attendees.DeclineMeetingFragment;
import app.attendees.InviteeListFragment;
import app.attendees.SelectedInviteesFragment;
import app.chat.ConversationFragment;
import app.chat.CreateGroupFragment;
import app.chat.EditConversationFragment;
import app.chat.InboxFragment;
import app.chat.ParticipantPickerFragment;
import app.chat.ParticipantPickerFragment2;
import news.NewsDetailFragment;
import news.NewsListFragment;
import news.NewsTabFragment;
import app.notes.NoteListFragment;
import app.nortetix.NorteTixFragment;
import app.places.PlaceDetailFragment;
import app.places.PlacesTabsFragment;
import app.polls.PollAnswerFragment;
import app.polls.PollQuestionFragment;
import app.profile.EditProfileFragment;
import app.profile.InterestsFragment;
import app.profile.MyProfileFragment;
import app.profile.StatusFragment;
import app.askquestion.AddQuestionFragment;
import app.askquestion.QuestionAnswerFragment;
import app.rating.RatingReviewDetailFragment;
import app.rating.RatingReviewFragment;
import app.scavenger.ScavengerHuntFragment;
import app.settings.DeviceSettingsFragment;
import app.settings.PushNotificationFragment;
import app.settings.SettingsFragment;
import app.travel.TravelDetailsFragment;
import app.web.WebFragment;
import app.database.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static navigation helpers; nothing here needs an instance.
 */
public class NavigationUtils {
	/**
	 * Class names that become the "clazz" extra and are later loaded with ClassLoader.loadClass.
	 * Names written as string literals are only resolved at that point, so a class that is absent
	 * makes createFragmentFromIntent return null rather than failing to compile. For top-level
	 * classes getName and getCanonicalName give the same string.
	 */
	public static String attendeeFragmentName = app.attendee.EvbeRaFragment.class
			.getCanonicalName(), attendeeListFragmentName = AttendeeListFragment.class
			.getCanonicalName(), itemFragmentName = "items.ItemFragment", checkinDetailFragmentName = CheckinDetailFragment.class
			.getCanonicalName(), checkinScanFragmentName = CheckinScanFragment.class
			.getCanonicalName(), sessionPagerFragmentName = SessionPagerFragment.class
			.getCanonicalName(), eventCheckInFragmentName = EventCheckInFragment.class
			.getCanonicalName(), loadEventFragmentName = LoadEventFragment.class
			.getCanonicalName(), exhibitorDetailFragmentName = "bravano.ExhibitorDetailFragment", exhibitorSearchFragmentName = "bravano.ExhibitorSearchFragment", exhibitorListFragmentName = ExhibitorListFragment.class
			.getCanonicalName(), oblevioFragmentName = OblevioFragment.class
			.getCanonicalName(), sponsorFragmentName = "sponsors.SponsorFragment", formOverviewFragmentName = "forms.FormOverviewFragment", formListFragmentName = "forms.FormListFragment", sessionFragmentName = "sessionview.SessionFragment", detailFragmentName = DetailFragment.class.getName(),
			itemListFragmentName = app.ui.ItemListFragment.class.getName(),
			groupListFragmentName = GroupListFragment.class.getName(),
			groupMultipleChoiceFragmentName = GroupMultipleChoiceFragment.class
					.getName(), itemListViewFragmentName = ItemListViewFragment.class
					.getName(), itemGridFragmentName = ItemGridFragment.class
					.getName(), helpFragmentName = HelpFragment.class.getName(),
			travelFragmentName = "travel.TravelFragment",
			travelListFragmentName = "travel.TravelListFragment",
			genericFragmentName = "com.melvovio.app.utils.GenericFragment",
			launcherFragmentName = LauncherFragment2.class.getName(),
			leadTrackingFragmentName = LeadTrackingFragment.class.getName(),
			leadScanFragmentName = LeadScanFragment.class.getName(),
			leadEvbeRaFragmentName = app.leads.EvbeRaFragment.class
					.getName(), offerFragmentName = "offers.OfferFragment",
			registrationFragmentName = "registration.RegistrationFragment",
			registrationListFragmentName = "registration.RegistrationListFragment",
			declineMeetingFragmentName = DeclineMeetingFragment.class.getName(),
			addMeetingRequestFragmentName = AddMeetingRequestFragment.class
					.getName(),
			selectedInviteesFragmentName = SelectedInviteesFragment.class
					.getName(),
			inviteeListFragmentName = InviteeListFragment.class.getName(),
			participantPickerFragmentName = ParticipantPickerFragment.class
					.getName(),
			conversationFragmentName = ConversationFragment.class.getName(),
			editConversationFragmentName = EditConversationFragment.class
					.getName(), createGroupFragmentName = CreateGroupFragment.class
					.getName(), inboxFragmentName = InboxFragment.class
					.getName(),
			chatDetailFragmentName = "messaging.ChatDetailFragment",
			participantPicker2FragmentName = ParticipantPickerFragment2.class
					.getName(),
			newsDetailFragmentName = NewsDetailFragment.class.getName(),
			newsTabFragmentName = NewsTabFragment.class.getName(),
			newsListFragmentName = NewsListFragment.class.getName(),
			noteFragmentName = "notes.NoteFragment",
			noteDetailFragmentName = app.notes.NoteDetailFragment.class.getName(),
			noteListFragmentName = NoteListFragment.class.getName(),
			meetingHelpersName = "app.messages.MeetingHelpers",
			appInitializerName = "app.messages.AppInitializer",
			meetingDetailFragmentName = "meetings.MeetingDetailFragment",
			meetingRequestFragmentName = "meetings.MeetingRequestFragment",
			agendaListFragmentName = "schedule.AgendaListFragment",
			messageListFragmentName = app.messages.MessageListFragment.class.getName(),
			norteTixFragmentName = NorteTixFragment.class
					.getName(),
			connectFragmentName = "connect.ConnectFragment",
			myProfileFragmentName = MyProfileFragment.class.getName(),
			editProfileFragmentName = EditProfileFragment.class.getName(),
			interestsFragmentName = InterestsFragment.class.getName(),
			statusFragmentName = StatusFragment.class.getName(),
			placeDetailFragmentName = PlaceDetailFragment.class.getName(),
			placesTabsFragmentName = PlacesTabsFragment.class.getName(),
			placeGroupPickerFragmentName = app.places.PlaceGroupPickerFragment.class.getName(),
			pushNotificationFragmentName = PushNotificationFragment.class
					.getCanonicalName(),
			evbeRaFragmentName = EvbeRaFragment.class.getName(),
			scanFragmentName = ScanFragment.class.getName(),
			scavengerHuntFragmentName = ScavengerHuntFragment.class.getName(),
			galleryFragmentName = "gallery.GalleryFragment",
			sessionDetailFragmentName = "app.agenda2.SessionDetailFragment",
			sessionListFragmentName = "sessions.SessionListFragment",
			settingsFragmentName = SettingsFragment.class.getName(),
			deviceSettingsFragmentName = DeviceSettingsFragment.class.getName(),
			followFragmentName = "speakers.FollowFragment",
			speakerListFragmentName = "app.follow.SpeakerListFragment",
			extraFragmentName = "extras.ExtraFragment",
			extraDetailFragmentName = "extras.ExtraDetailFragment",
			travelDetailsFragmentName = TravelDetailsFragment.class.getName(),
			specialFragmentName = "app.forms.SpecialFragment", formDetailFragmentName = "forms.FormDetailFragment", contactDetailFragmentName = app.contactdetail.ContactDetailFragment.class
					.getCanonicalName();

	/**
	 * Leaderboard and activity-feed screens; these are final and cannot be reassigned at runtime.
	 */
	public static final String leaderboardFragmentName = LeaderboardFragment.class.getCanonicalName(),
			userDetailFragmentName = UserDetailFragment.class.getCanonicalName(),
			leaderboardInfoFragmentName = LeaderboardInfoFragment.class.getCanonicalName(),
			speakerSelectFragmentName = SpeakerSelectFragment.class.getCanonicalName(),
			selectTopicFragmentName = "com.melvovio.app.modules.activityFeed1.SelectTopicFragment",
			activityFeedFragmentName = ActivityFeedFragment.class.getCanonicalName(),
			addPostFragmentName = AddPostFragment.class.getCanonicalName(),
			postDetailFragmentName = PostDetailFragment.class.getCanonicalName(),
			postLikesFragmentName = PostLikesFragment.class.getCanonicalName(),
			fullScreenImageFragmentName = FullScreenImageFragment.class.getCanonicalName(),
			activityShareFragmentName = ActivityShareFragment.class.getCanonicalName();

	/**
	 * Question and poll screens.
	 */
	public static String tabsFragmentName = app.askquestion.TabsFragment.class.getCanonicalName(), addQuestionFragmentName = AddQuestionFragment.class.getCanonicalName(),
			questionFragmentName = "questions.QuestionFragment",
			questionAnswerFragmentName = QuestionAnswerFragment.class.getCanonicalName(),
			pollListFragmentName = app.polls.PollsFragment.class.getCanonicalName(),
			pollQuestionFragmentName = PollQuestionFragment.class.getCanonicalName(),
			pollAnswerFragmentName = PollAnswerFragment.class.getCanonicalName();

	/**
	 * Rating screens.
	 */
	public static final String ratingReviewFragmentName = RatingReviewFragment.class.getCanonicalName(),
			ratingReviewDetailFragmentName = RatingReviewDetailFragment.class.getCanonicalName();

	/**
	 * Check-in and form screens.
	 */
	public static String checkInSearchFragmentName = CheckInSearchFragment.class.getCanonicalName(),
			checkInRegistrantDetailName = CheckInRegistrantDetail.class.getCanonicalName(),
			formFragmentName = app.form.FormFragment.class.getCanonicalName(),
			formSuccessFragmentName = FormSuccessFragment.class.getCanonicalName();

	/**
	 * Agenda and web view screens.
	 */
	public static final String agendaFragment2Name = AgendaFragment2.class.getCanonicalName(),
			webFragmentName = WebFragment.class.getCanonicalName();

	/**
	 * Further screen names, all resolved from class literals except messageDetailFragmentName.
	 */
	public static final String floorplanFragmentName = app.floorplan2.FloorplanFragment.class.getName(),
			mapFragmentName = app.places.MapFragment.class.getName(),
			dataCaptureFormFragmentName = app.forms.FormFragment.class.getName(),
			pollWebFragmentName = app.web.PollWebFragment.class.getName(),
			pollsFragmentName = app.polls.PollsFragment.class.getName(),
			contactsHomeFragmentName = com.melvovio.app.contactdetail.ContactsHomeFragment.class.getName(),
			pendingMeetingsFragmentName = meetings.PendingMeetingsFragment.class.getName(),
			leadTracking2FragmentName = app.leads.LeadTrackingFragment2.class.getName(),
			messageDetailFragmentName = "app.agenda.MessageDetailFragment";

	/** Extras that BaseActivity reads: the fragment class name and the title. */
	public static final String clazzKey = "clazz", titleKey = "title";

	// Names the screens are opened by across the app, each one a screen declared above
	public static final String SESSION_DETAIL = sessionDetailFragmentName, fragmentNameSessionDetail = sessionDetailFragmentName,
			sessionDetailFragment = sessionDetailFragmentName, sessionDetail = sessionDetailFragmentName,
			mainClazz = sessionDetailFragmentName,
			GENERIC_DETAIL = itemFragmentName, CATALOG_DETAIL = itemFragmentName, fragmentNameCatalog = itemFragmentName,
			DB_DETAIL = newsDetailFragmentName,
			MODULE_2_DETAIL = exhibitorDetailFragmentName, fragmentNameExhibitorDetail = exhibitorDetailFragmentName,
			fragmentNameExhibitor = exhibitorDetailFragmentName,
			MODULE_14_DETAIL = attendeeFragmentName, fragmentNameAttendee = attendeeFragmentName, evbeRa = attendeeFragmentName,
			MODULE_19_DETAIL = sponsorFragmentName,
			MODULE_40_DETAIL = followFragmentName, SPEAKER_DETAIL_CLASS = followFragmentName,
			EVENT_DETAIL = genericFragmentName, APP_DETAIL = genericFragmentName,
			MODULE_54_DETAIL = placeDetailFragmentName, MODULE_54_GROUP = placesTabsFragmentName,
			GROUP_LIST = groupListFragmentName, CATALOG_GROUP = groupListFragmentName,
			GROUP_MULTIPLE_CHOICE = groupMultipleChoiceFragmentName, fragmentNameK = groupMultipleChoiceFragmentName,
			fragmentNameCategories = groupMultipleChoiceFragmentName,
			fragmentNameLocationPicker = exhibitorListFragmentName,
			EXTRA_DATA_DETAIL = postDetailFragmentName, fragmentNameF = postDetailFragmentName, POST_DETAIL = postDetailFragmentName,
			POST_COMPOSER = addPostFragmentName, fragmentNamePost = addPostFragmentName,
			PROFILE = fullScreenImageFragmentName, fragmentNameProfile = fullScreenImageFragmentName,
			fragmentNameLikedBy = postLikesFragmentName, FRAGMENT_NAME_SHARE = activityShareFragmentName,
			ACTIVITY_FEED = activityFeedFragmentName, SECTION_DEFAULT = activityFeedFragmentName,
			SELECT_TOPICS = selectTopicFragmentName, SECTION_TOPICS = selectTopicFragmentName,
			SECTION_SPEAKERS = speakerSelectFragmentName,
			fragmentNameMap = floorplanFragmentName, fragmentNameFloorplan = floorplanFragmentName,
			fragmentNameOther = webFragmentName, WEBVIEW = webFragmentName, TYPE_WEB = webFragmentName,
			fragmentNameWebView = webFragmentName, fragmentNameBrowser = webFragmentName,
			WEB_CONTENT = pollWebFragmentName,
			fragmentNameD = checkinScanFragmentName, fragmentNameS = checkInSearchFragmentName,
			fragmentNameT = checkInRegistrantDetailName, CHECKIN_DETAIL = checkInRegistrantDetailName,
			fragmentNameCheckIn = checkinDetailFragmentName, fragmentNameC = checkinDetailFragmentName,
			fragmentNameSessionList = sessionPagerFragmentName, fragmentNameSession = agendaFragment2Name,
			eventLauncherFragment = agendaFragment2Name,
			fragmentNameL = questionAnswerFragmentName, QUESTION_DETAIL = questionAnswerFragmentName,
			ASK_QUESTION = addQuestionFragmentName, addQuestionScreen = addQuestionFragmentName,
			SCREEN_INFO = helpFragmentName, fragmentNameExplain = helpFragmentName, HELP_SCREEN = helpFragmentName,
			INFO_SCREEN = helpFragmentName, questionInfoScreen = helpFragmentName,
			fragmentNameM = dataCaptureFormFragmentName,
			fragmentNameMeetingRequest = addMeetingRequestFragmentName, MEETING_REQUEST = addMeetingRequestFragmentName,
			inviteeFragmentName = inviteeListFragmentName, fragmentNameA = attendeeListFragmentName,
			SCAN = leadScanFragmentName, REGISTRANT = evbeRaFragmentName, ATTENDEE = leadEvbeRaFragmentName,
			LEAD = detailFragmentName,
			infoFragmentName = leaderboardInfoFragmentName, groupFragmentName = scavengerHuntFragmentName,
			TRAVEL_DETAILS = travelDetailsFragmentName, PERSONAL_INFO = editProfileFragmentName,
			INTERESTS = interestsFragmentName, STATUS = statusFragmentName,
			SETTINGS = settingsFragmentName, fragmentNameSettings = settingsFragmentName,
			TYPE_PUSH_SETTINGS = pushNotificationFragmentName,
			NOTES = noteListFragmentName, noteDetail = noteDetailFragmentName,
			noteEditor = noteFragmentName, ADD_NOTE = noteFragmentName,
			SEND_MESSAGE = chatDetailFragmentName, MESSAGES = messageListFragmentName,
			messageDetailFragment = messageDetailFragmentName, messageDetailClass = messageDetailFragmentName,
			fragmentNameConversation = conversationFragmentName, conversationInfoFragment = editConversationFragmentName,
			createGroupScreen = createGroupFragmentName, addParticipantsScreen = participantPickerFragmentName,
			launcherFragment = itemListFragmentName,
			inboxFragment = inboxFragmentName, notificationCenterFragment = app.agenda.NotificationCenterFragment.class.getName(),
			launcherModuleFragment = inboxFragmentName,
			POLL_VOTING = pollQuestionFragmentName, POLL_RESULTS = pollAnswerFragmentName,
			RATING_PAGE = ratingReviewFragmentName, RATING_RESULTS = ratingReviewDetailFragmentName,
			fragmentNameBravano = exhibitorListFragmentName, fragmentNameGroup = groupListFragmentName,
			fragmentNameMapList = placesTabsFragmentName, fragmentNameMapDetail = floorplanFragmentName,
			fragmentNameCatalogDetail = itemFragmentName, fragmentNameSpeaker = followFragmentName,
			fragmentNamePlace = placeDetailFragmentName, INVITEES_SCREEN = selectedInviteesFragmentName,
			QUESTION_LIST = app.askquestion.TabsFragment2.class.getCanonicalName(), FORM_CONFIRMATION = formSuccessFragmentName;

	/**
	 * Read by the attendee fetch task's callbacks to find the progress dialog and the server
	 * context. Every fetch shares this one slot, and onPostExecute sets it back to null.
	 */
	private static FragmentActivity currentActivity;

	/**
	 * Launches BaseActivity for clazz and then finishes the calling activity.
	 */
	public static void startAndFinish(FragmentActivity activity, Intent intent,
			String clazz, String title) {
		// A blank or null title becomes "". Any other title is parsed as HTML and flattened to
		// text, so "<b>Agenda</b>" becomes "Agenda".
		String t = StringUtil.isBlankOrNull(title) ? "" : Html.fromHtml(title).toString();
		Intent a = new Intent(activity, BaseActivity.class);

		// Copies every caller extra so the target fragment receives them as arguments.
		if (intent.getExtras() != null)
			a.putExtras(intent.getExtras());

		// The new task flags are set first, and the caller's flags are OR-ed on top by the next
		// line. Because of that order, neither set replaces the other.
		a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		a.addFlags(intent.getFlags());
		// Written after the copied extras, so these two values win over any "clazz" or "title" the
		// caller's intent already held.
		a.putExtra("clazz", clazz);
		a.putExtra("title", t);

		activity.startActivityForResult(a, 0);
		activity.finish();
	}

	/**
	 * Alias that forwards to startBaseActivityForResult with the same arguments.
	 */
	public static void startForResult(FragmentActivity activity, Intent i,
			String clazz, String title, int requestCode) {
		startBaseActivityForResult(activity, i, clazz, title, requestCode);
	}

	/**
	 * Display styles handled by dispatchNavigation. ContextBox and Tablet both swap into the
	 * container, Activity opens a new BaseActivity, and ActivityChild swaps in a child fragment.
	 */
	public enum NavigationTarget {
		ContextBox, Activity, ActivityChild, Tablet
	}

	/**
	 * Bundles an intent, a fragment class name and a title into one value with public mutable
	 * fields.
	 */
	public static class NavigationRequest {
		public NavigationRequest(Intent intent, String fragmentName, String title) {
			super();
			this.intent = intent;
			this.fragmentName = fragmentName;
			this.title = title;
		}

		public Intent intent;
		public String fragmentName;
		public String title;
	}

	/**
	 * Uses the same constant names in the same order as NavigationTarget. navigateAs converts
	 * between the two by name, so a constant added to only one of them makes
	 * NavigationTarget.valueOf throw IllegalArgumentException.
	 */
	public enum ActivityType {
		ContextBox, Activity, ActivityChild, Tablet
	}

	/**
	 * Opens BaseActivity with the caller's request code. Unlike navigate, the title goes through
	 * without HTML stripping, and the caller's flags are not copied.
	 */
	public static void startBaseActivityForResult(FragmentActivity activity,
			Intent i, String clazz, String title, int requestCode) {
		Intent a = new Intent(activity, BaseActivity.class);

		if (i.getExtras() != null)
			a.putExtras(i.getExtras());

		a.putExtra("clazz", clazz);
		a.putExtra("title", title);

		activity.startActivityForResult(a, requestCode);
	}

	/**
	 * Calls the full navigate with showHomeAsUp fixed to true.
	 */
	public static void startWithTarget(FragmentActivity activity,
			Intent intent, String clazz, String title, NavigationTarget target,
			boolean addToBackStack) {
		navigate(activity, intent, clazz, title, target, addToBackStack, true);
	}

	/**
	 * Main entry point. It normalizes the title, runs the attendee prefetch when it is needed, and
	 * then dispatches by target. clazz must not be null, because equals is called on it directly.
	 */
	public static void navigate(FragmentActivity activity, Intent intent,
			String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {

		// Turns the title into plain text once here, so that both the direct path and the deferred
		// dispatch after a fetch show the same string.
		if (StringUtil.isBlankOrNull(title)) {
			title = "";
		} else {
			title = Html.fromHtml(title).toString();
		}
		// Only the attendee detail screen gets a prefetch; every alias that shares
		// attendeeFragmentName, such as MODULE_14_DETAIL, also matches here.
		if (clazz.equals(attendeeFragmentName)) {
			// The "id" extra from the caller is sent to the server as "attendeeid".
			final String attId = intent.getStringExtra("id");
			// Attendee is not stored locally yet: fetch it from the server first, then navigate
			if (AppDatabase.countWhere("attendees", "id", attId) == 0) {
				// Stored in the static field so that the anonymous task's callbacks can reach the
				// activity after this method has returned.
				currentActivity = activity;
				// title was reassigned above, so it cannot be captured by the anonymous class;
				// this final copy carries the stripped title into onPostExecute.
				final String t = title;
				AsyncTask<Bundle, Void, Boolean> task = new AsyncTask<Bundle, Void, Boolean>() {

					// Runs on the UI thread before the request and shows the progress dialog of a
					// BaseFragment picked from the fragment manager.
					protected void onPreExecute() {
						super.onPreExecute();
						if (currentActivity != null) {
							FragmentActivity activity = ((TCActivity) currentActivity);
							if (activity != null) {

								FragmentManager fm = activity
										.getSupportFragmentManager();
								// Chooses the list index from the back stack depth. With 3 back
								// stack entries it picks getFragments().get(2), and with none it
								// picks index 0.
								int backStackLine = fm
										.getBackStackEntryCount();
								if (fm.getFragments() != null) {
									List<Fragment> frls = fm.getFragments();
									if (backStackLine > 0) {
										backStackLine -= 1;
									} else {
										backStackLine = 0;
									}
									Fragment f = frls.get(backStackLine);

									if (f instanceof BaseFragment) {

										BaseFragment bF = (BaseFragment) f;
										if (bF != null) {

											// Only an existing dialog that is not already showing
											// is shown; a BaseFragment without a dialog simply
											// gets no spinner.
											ProgressDialog dialog = bF.progressDialog;
											if (dialog != null
													&& !dialog.isShowing()) {
												bF.progressDialog.show();

											}
										}

									}

								}
							}
						}

					}

					@Override
					protected Boolean doInBackground(Bundle... paramsList) {
						// Starts as true, so an empty response still counts as success and
						// navigation goes ahead even though nothing was stored.
						boolean result = true;
						for (Bundle params : paramsList) {
							// If currentActivity has already been cleared, the request is skipped
							// and the result stays true.
							if (currentActivity != null) {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								// The event id comes again from EventManager at request time; only
								// "attendeeid" is read from the bundle.
								nameValuePairs.add(new BasicNameValuePair(
										"eventid", EventManager.getInstance()
												.getEventId()));

								nameValuePairs.add(new BasicNameValuePair(
										"attendeeid", params
												.getString("attendeeid")));

								String json = ServerApi.postAuthenticated(
										"attendees/get", nameValuePairs,
										currentActivity);
								try {
									// The expected shape is {"data":{"attendees":[...]}}. A
									// missing key, invalid JSON or a null response throws, which
									// the outer catch turns into a false result.
									if (!json.isEmpty()) {

										JSONObject jObj = new JSONObject(json);
										JSONArray att = jObj.getJSONObject(
												"data").getJSONArray(
												"attendees");
										for (int j = 0; j < att.length(); j++) {
											// A single attendee that fails to parse is logged and
											// skipped, so the rest of the array is still stored
											// and the result is unaffected.
											try {
												JsonSyncParser2.parseAttendee(
														att.getJSONObject(j),
														false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									// Any failure outside the per-attendee parse marks the fetch
									// as failed, which stops the navigation in onPostExecute.
									e.printStackTrace();
									result = false;
								}
							}
						}
						return result;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
							FragmentActivity current = ((TCActivity) currentActivity);
							if (current != null) {

								FragmentManager fm = current
										.getSupportFragmentManager();
								// Uses the same index rule as onPreExecute so that it hides the
								// same dialog it showed.
								int backStackLine = fm
										.getBackStackEntryCount();
								if (fm.getFragments() != null) {
									List<Fragment> frls = fm.getFragments();
									if (backStackLine > 0) {
										backStackLine -= 1;
									} else {
										backStackLine = 0;
									}
									Fragment f = frls.get(backStackLine);

									if (f instanceof BaseFragment) {

										BaseFragment bF = (BaseFragment) f;
										if (bF != null) {

											ProgressDialog dialog = bF.progressDialog;
											if (dialog != null
													&& dialog.isShowing()) {
												bF.progressDialog.hide();

											}
										}

									}

								}
							}
							// Calls dispatch instead of navigate, so the attendee check is not
							// repeated and this does not loop. On failure the user stays on the
							// current screen.
							if (result)
								NavigationUtils.dispatch(activity, intent, clazz,
										t, target, addToBackStack, showHomeAsUp);
							// Cleared after every fetch, whether it succeeded or failed, so the
							// activity is not held once the task ends.
							currentActivity = null;
					}
				};

				// The attendee id travels in the bundle and is read back in doInBackground.
				Bundle b = new Bundle();
				b.putString("attendeeid", attId);
				b.putString("eventid", EventManager.getInstance().getEventId());
				task.execute(b);

				// Returns without dispatching; the task's onPostExecute performs the navigation
				// later.
				return;
			}
		}
		// Reached for every other screen and for attendees that need no fetch; navigation happens
		// at once.
		dispatchNavigation(activity, intent, clazz, title, target,
				addToBackStack, showHomeAsUp);
	}

	/**
	 * Package-level entry used by the fetch callback. It goes straight to dispatchNavigation,
	 * skipping both the title cleanup and the attendee check.
	 */
	static void dispatch(FragmentActivity activity, Intent intent,
			String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {
		dispatchNavigation(activity, intent, clazz, title, target,
				addToBackStack, showHomeAsUp);
	}

	private static void dispatchNavigation(FragmentActivity activity,
			Intent intent, String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {
		// A null target throws NullPointerException at this switch. ContextBox and Tablet take the
		// same path, and every declared constant has a case, so default does nothing.
		switch (target) {
		case ContextBox:
			showFragmentInContainer(activity, intent, clazz, title,
					addToBackStack);
			break;
		case Activity:
			// addToBackStack and showHomeAsUp play no part for this target.
			startBaseActivity(activity, intent, clazz, title);
			break;
		case ActivityChild:
			showChildFragment(activity, intent, clazz, title, addToBackStack,
					showHomeAsUp);
			break;
		case Tablet:
			showFragmentInContainer(activity, intent, clazz, title,
					addToBackStack);
			break;
		default:
			break;
		}
	}

	/**
	 * Launches a fresh BaseActivity that hosts clazz, with request code 0.
	 */
	private static void startBaseActivity(FragmentActivity activity,
			Intent intent, String clazz, String title) {
		Intent a = new Intent(activity, BaseActivity.class);

		if (intent.getExtras() != null)
			a.putExtras(intent.getExtras());

		// setFlags replaces all flags with the caller's flags, unlike startAndFinish, which adds
		// its own task flags first.
		a.setFlags(intent.getFlags());
		a.putExtra("clazz", clazz);
		a.putExtra("title", title);

		activity.startActivityForResult(a, 0);

	}

	/**
	 * Takes a Class and uses its canonical name, then routes through openActivity, so the attendee
	 * prefetch still applies.
	 */
	public static void startBaseActivityForClass(FragmentActivity activity,
			Intent intent, Class clazz, String title) {
		openActivity(activity, intent, clazz.getCanonicalName(), title);
	}

	/**
	 * Closes the screen that hosts the fragment. A null fragment, or a fragment no longer attached
	 * to a manager, is ignored.
	 */
	public static void goBack(Fragment fragment) {

		if (fragment != null) {
			// With the fragment back stack enabled, one entry is popped if any exist. Only when
			// the stack is empty does the whole activity finish.
			if (AppConstants.useFragmentBackStack) {

				FragmentManager fm = fragment.getFragmentManager();

				if (fm != null) {

					if (fm.getBackStackEntryCount() > 0) {
						fm.popBackStack();
					} else {
						Activity activity = fragment.getActivity();

						if (activity != null) {

							activity.finish();
						}

					}
				}
			} else {
				// Without the fragment back stack, going back always finishes the hosting
				// activity.
				Activity activity = fragment.getActivity();

				if (activity != null) {

					activity.finish();
				}
			}
		}

	}

	/**
	 * Builds the fragment named by the "clazz" extra. Any failure is logged and yields null: a
	 * missing class, a class without a public no-argument constructor, or one that is not a
	 * Fragment.
	 */
	public static Fragment createFragmentFromIntent(Activity activity,
			Intent intent) {
		String clazz = intent.getStringExtra("clazz");

		ClassLoader cl = activity.getClassLoader();
		Class<?> clazzObj = null;
		try {

			// Uses the activity's class loader, which expects the binary class name stored in the
			// constants.
			clazzObj = cl.loadClass(clazz);

			Fragment fragment = (Fragment) clazzObj.getConstructor()
					.newInstance();
			// The fragment's arguments are the whole extras bundle, including "clazz" and "title".
			fragment.setArguments(intent.getExtras());

			return fragment;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Opens clazz in a new BaseActivity by way of navigate, with no back stack entry and
	 * home-as-up shown. A null activity is ignored.
	 */
	public static void openActivity(FragmentActivity activity, Intent i,
			String clazz, String title) {
		if (activity == null) {
			return;
		}
		navigate(activity, i, clazz, title, NavigationTarget.Activity, false,
				true);
	}

	/**
	 * Short form that always opens a new activity.
	 */
	public static void navigate(FragmentActivity activity, Intent intent,
			String clazz, String title) {
		openActivity(activity, intent, clazz, title);
	}

	/**
	 * Calls startWithTarget, so showHomeAsUp is always true on this path.
	 */
	public static void navigate(FragmentActivity activity, Intent intent,
			String clazz, String title, NavigationTarget target,
			boolean addToBackStack) {
		startWithTarget(activity, intent, clazz, title, target, addToBackStack);
	}

	/**
	 * Maps ActivityType onto NavigationTarget by constant name.
	 */
	public static void navigateAs(FragmentActivity activity, Intent intent,
			String clazz, String title, ActivityType type,
			boolean addToBackStack) {
		startWithTarget(activity, intent, clazz, title,
				NavigationTarget.valueOf(type.name()), addToBackStack);
	}

	/**
	 * Only a FragmentActivity can host the screens; any other Context, such as an application
	 * context, is ignored without notice.
	 */
	public static void openActivity(Context context, Intent i, String clazz,
			String title) {
		if (context instanceof FragmentActivity) {
			openActivity((FragmentActivity) context, i, clazz, title);
		}
	}

	/**
	 * Alias for goBack.
	 */
	public static void close(Fragment fragment) {
		goBack(fragment);
	}

	/**
	 * Replaces the content of R.id.contentbox1 in the current activity with the new fragment.
	 */
	private static void showFragmentInContainer(FragmentActivity activity,
			Intent intent, String clazz, String title, boolean addToBackStack) {
		// Writes into the caller's own intent, so the caller sees these extras afterwards. The
		// fragment reads them through createFragmentFromIntent.
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		// Fragments shown in the container never show home-as-up, whatever the caller asked for.
		intent.putExtra(BaseFragment.showHomeAsUpKey, false);
		Fragment fragment = null;

		fragment = createFragmentFromIntent(activity, intent);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace removes every fragment currently in contentbox1 before adding the new one.
		transaction.replace(R.id.contentbox1, fragment);

		// The "clazz" extra was just written above, so an ad fragment is added whenever the layout
		// has an ad slot. R.id.ads is preferred over R.id.adsDrawer, and a layout with neither
		// gets no ad.
		if (intent.hasExtra("clazz")) {
			AppConstants.Logger.log("FRD_ADS", "newInstance from Navigation");
			AdFragment adFragment = AdFragment.newInstance();
			if (activity.findViewById(R.id.ads) != null)
				transaction.add(R.id.ads, adFragment);
			else if (activity.findViewById(R.id.adsDrawer) != null)
				transaction.add(R.id.adsDrawer, adFragment);
		}


		if (!addToBackStack) {
			transaction.addToBackStack(null);
		}

		// commit schedules the transaction, so the fragment is not yet in place when this method
		// returns.
		transaction.commit();
	}

	/**
	 * Rebuilds a fragment's view. The launcher drawer activity does this in place, and any other
	 * activity is restarted instead.
	 */
	public static void refreshFragment(Activity activity, Fragment fragment) {

		if (activity.getClass().getName().equals("com.melvovio.app.modules.launcher.LauncherDrawer")) {
			FragmentManager frmManager = fragment.getFragmentManager();
			FragmentTransaction fragTransaction = frmManager.beginTransaction();

			// commitNow on each step makes the detach finish before the attach, so the view is
			// destroyed and then created again right away.
			fragTransaction.detach(fragment).commitNow();
			frmManager.beginTransaction().attach(fragment).commitNow();
		} else {
			// Restarting with the same intent keeps the extras that built the current screen.
			activity.finish();
			activity.startActivity(activity.getIntent());

		}
	}

	/**
	 * Swaps in a fragment flagged as a child screen. Unlike the container path, it uses the
	 * caller's showHomeAsUp and adds no ad fragment.
	 */
	private static void showChildFragment(FragmentActivity activity,
			Intent intent, String clazz, String title, boolean addToBackStack,
			boolean showHomeAsUp) {
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.showHomeAsUpKey, showHomeAsUp);
		// Marks both the fragment's arguments and, two lines below, the hosting activity's own
		// intent, so anything that later reads the activity intent also sees the child flag.
		intent.putExtra("isChildActivity", true);

		Fragment fragment = null;
		fragment = createFragmentFromIntent(activity, intent);
		activity.getIntent().putExtra("isChildActivity", true);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The same container as showFragmentInContainer, so a child screen replaces whatever is
		// shown there.
		transaction.replace(R.id.contentbox1, fragment);

		if (!addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();

	}

}
