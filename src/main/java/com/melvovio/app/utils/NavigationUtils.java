package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evbera.EvbeRaFragment;
import attendees.AttendeeFragment;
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
import com.melvovio.app.modules.activityFeed1.SelectTopicFragment;
import com.melvovio.app.modules.activityFeed1.SpeakerSelectFragment;
import com.melvovio.app.modules.agenda.AgendaFragment2;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.sisglobalforum20197935.R;
import app.oblevio.OblevioFragment;
import connect.ConnectFragment;
import contacts.ContactDetailFragment;
import com.melvovio.app.utils.DatabaseTransactions;
import app.loadevent.LoadEventFragment;
import bravano.ExhibitorDetailFragment;
import app.bravano.ExhibitorListFragment;
import bravano.ExhibitorSearchFragment;
import extras.ExtraDetailFragment;
import extras.ExtraFragment;
import forms.FormDetailFragment;
import forms.FormListFragment;
import forms.FormOverviewFragment;
import app.forms.SpecialFragment;
import formsubmission.FormFragment;
import app.form.FormSuccessFragment;
import gallery.GalleryFragment;
import app.catalog.GroupListFragment;
import app.catalog.GroupMultipleChoiceFragment;
import app.catalog.ItemGridFragment;
import app.catalog.ItemListViewFragment;
import help.HelpFragment;
import items.ItemFragment;
import app.ads.AdFragment;
import app.ads.LauncherFragment2;
import app.leaderboard.LeaderboardFragment;
import app.leaderboard.LeaderboardInfoFragment;
import app.leaderboard.UserDetailFragment;
import leads.LeadAttendeeDetailFragment;
import app.leads.LeadScanFragment;
import app.leads.LeadTrackingFragment;
import app.ui.DetailFragment;
import listing.ItemListFragment;
import app.attendees.AddMeetingRequestFragment;
import app.attendees.DeclineMeetingFragment;
import app.attendees.InviteeListFragment;
import app.attendees.SelectedInviteesFragment;
import app.messages.AppInitializer;
import meetings.MeetingDetailFragment;
import app.messages.MeetingHelpers;
import meetings.MeetingRequestFragment;
import messaging.ChatDetailFragment;
import app.chat.ConversationFragment;
import app.chat.CreateGroupFragment;
import app.chat.EditConversationFragment;
import app.chat.InboxFragment;
import app.chat.ParticipantPickerFragment;
import app.chat.ParticipantPickerFragment2;
import news.NewsDetailFragment;
import news.NewsListFragment;
import news.NewsTabFragment;
import notes.NoteDetailFragment;
import notes.NoteFragment;
import app.notes.NoteListFragment;
import offers.OfferFragment;
import app.nortetix.NorteTixFragment;
import app.places.PlaceDetailFragment;
import app.places.PlacesTabsFragment;
import app.polls.PollAnswerFragment;
import polls.PollListFragment;
import app.polls.PollQuestionFragment;
import app.profile.EditProfileFragment;
import app.profile.InterestsFragment;
import app.profile.MyProfileFragment;
import app.profile.StatusFragment;
import app.askquestion.AddQuestionFragment;
import app.askquestion.QuestionAnswerFragment;
import questions.QuestionFragment;
import questions.TabsFragment;
import registration.RegistrationFragment;
import registration.RegistrationListFragment;
import app.rating.RatingReviewDetailFragment;
import app.rating.RatingReviewFragment;
import app.scavenger.ScavengerHuntFragment;
import schedule.AgendaListFragment;
import app.agenda.MessageListFragment;
import app.agenda2.SessionDetailFragment;
import sessions.SessionListFragment;
import sessionview.SessionFragment;
import app.settings.DeviceSettingsFragment;
import app.settings.PushNotificationFragment;
import app.settings.SettingsFragment;
import speakers.FollowFragment;
import app.follow.SpeakerListFragment;
import sponsors.SponsorFragment;
import app.travel.TravelDetailsFragment;
import travel.TravelFragment;
import travel.TravelListFragment;
import app.web.WebFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationUtils {
	public static String attendeeFragmentName = AttendeeFragment.class
			.getCanonicalName(), attendeeListFragmentName = AttendeeListFragment.class
			.getCanonicalName(), itemFragmentName = ItemFragment.class
			.getCanonicalName(), checkinDetailFragmentName = CheckinDetailFragment.class
			.getCanonicalName(), checkinScanFragmentName = CheckinScanFragment.class
			.getCanonicalName(), sessionPagerFragmentName = SessionPagerFragment.class
			.getCanonicalName(), eventCheckInFragmentName = EventCheckInFragment.class
			.getCanonicalName(), loadEventFragmentName = LoadEventFragment.class
			.getCanonicalName(), exhibitorDetailFragmentName = ExhibitorDetailFragment.class
			.getCanonicalName(), exhibitorSearchFragmentName = ExhibitorSearchFragment.class
			.getCanonicalName(), exhibitorListFragmentName = ExhibitorListFragment.class
			.getCanonicalName(), oblevioFragmentName = OblevioFragment.class
			.getCanonicalName(), sponsorFragmentName = SponsorFragment.class
			.getCanonicalName(), formOverviewFragmentName = FormOverviewFragment.class
			.getCanonicalName(), formListFragmentName = FormListFragment.class
			.getCanonicalName(), sessionFragmentName = SessionFragment.class
			.getName(), detailFragmentName = DetailFragment.class.getName(),
			itemListFragmentName = ItemListFragment.class.getName(),
			groupListFragmentName = GroupListFragment.class.getName(),
			groupMultipleChoiceFragmentName = GroupMultipleChoiceFragment.class
					.getName(), itemListViewFragmentName = ItemListViewFragment.class
					.getName(), itemGridFragmentName = ItemGridFragment.class
					.getName(), helpFragmentName = HelpFragment.class.getName(),
			travelFragmentName = TravelFragment.class.getName(),
			travelListFragmentName = TravelListFragment.class.getName(),
			genericFragmentName = GenericFragment.class.getName(),
			launcherFragmentName = LauncherFragment2.class.getName(),
			leadTrackingFragmentName = LeadTrackingFragment.class.getName(),
			leadScanFragmentName = LeadScanFragment.class.getName(),
			leadEvbeRaFragmentName = LeadAttendeeDetailFragment.class
					.getName(), offerFragmentName = OfferFragment.class.getName(),
			registrationFragmentName = RegistrationFragment.class.getName(),
			registrationListFragmentName = RegistrationListFragment.class
					.getName(),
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
			chatDetailFragmentName = ChatDetailFragment.class.getName(),
			participantPicker2FragmentName = ParticipantPickerFragment2.class
					.getName(),
			newsDetailFragmentName = NewsDetailFragment.class.getName(),
			newsTabFragmentName = NewsTabFragment.class.getName(),
			newsListFragmentName = NewsListFragment.class.getName(),
			noteFragmentName = NoteFragment.class.getName(),
			noteDetailFragmentName = NoteDetailFragment.class.getName(),
			noteListFragmentName = NoteListFragment.class.getName(),
			meetingHelpersName = MeetingHelpers.class.getName(),
			appInitializerName = AppInitializer.class.getName(),
			meetingDetailFragmentName = MeetingDetailFragment.class.getName(),
			meetingRequestFragmentName = MeetingRequestFragment.class.getName(),
			agendaListFragmentName = AgendaListFragment.class.getName(),
			messageListFragmentName = MessageListFragment.class.getName(),
			norteTixFragmentName = NorteTixFragment.class
					.getName(),
			connectFragmentName = ConnectFragment.class.getName(),
			myProfileFragmentName = MyProfileFragment.class.getName(),
			editProfileFragmentName = EditProfileFragment.class.getName(),
			interestsFragmentName = InterestsFragment.class.getName(),
			statusFragmentName = StatusFragment.class.getName(),
			placeDetailFragmentName = PlaceDetailFragment.class.getName(),
			placesTabsFragmentName = PlacesTabsFragment.class.getName(),
			pushNotificationFragmentName = PushNotificationFragment.class
					.getCanonicalName(),
			evbeRaFragmentName = EvbeRaFragment.class.getName(),
			scanFragmentName = ScanFragment.class.getName(),
			scavengerHuntFragmentName = ScavengerHuntFragment.class.getName(),
			galleryFragmentName = GalleryFragment.class.getName(),
			sessionDetailFragmentName = SessionDetailFragment.class.getName(),
			sessionListFragmentName = SessionListFragment.class.getName(),
			settingsFragmentName = SettingsFragment.class.getName(),
			deviceSettingsFragmentName = DeviceSettingsFragment.class.getName(),
			followFragmentName = FollowFragment.class.getName(),
			speakerListFragmentName = SpeakerListFragment.class.getName(),
			extraFragmentName = ExtraFragment.class.getName(),
			extraDetailFragmentName = ExtraDetailFragment.class.getName(),
			travelDetailsFragmentName = TravelDetailsFragment.class.getName(),
			specialFragmentName = SpecialFragment.class.getName(), formDetailFragmentName = FormDetailFragment.class
					.getCanonicalName(), contactDetailFragmentName = ContactDetailFragment.class
					.getCanonicalName();

	public static final String leaderboardFragmentName = LeaderboardFragment.class.getCanonicalName(),
			userDetailFragmentName = UserDetailFragment.class.getCanonicalName(),
			leaderboardInfoFragmentName = LeaderboardInfoFragment.class.getCanonicalName(),
			speakerSelectFragmentName = SpeakerSelectFragment.class.getCanonicalName(),
			selectTopicFragmentName = SelectTopicFragment.class.getCanonicalName(),
			activityFeedFragmentName = ActivityFeedFragment.class.getCanonicalName(),
			addPostFragmentName = AddPostFragment.class.getCanonicalName(),
			postDetailFragmentName = PostDetailFragment.class.getCanonicalName(),
			postLikesFragmentName = PostLikesFragment.class.getCanonicalName(),
			fullScreenImageFragmentName = FullScreenImageFragment.class.getCanonicalName(),
			activityShareFragmentName = ActivityShareFragment.class.getCanonicalName();

	public static String tabsFragmentName = TabsFragment.class.getCanonicalName(), addQuestionFragmentName = AddQuestionFragment.class.getCanonicalName(),
			questionFragmentName = QuestionFragment.class.getCanonicalName(),
			questionAnswerFragmentName = QuestionAnswerFragment.class.getCanonicalName(),
			pollListFragmentName = PollListFragment.class.getCanonicalName(),
			pollQuestionFragmentName = PollQuestionFragment.class.getCanonicalName(),
			pollAnswerFragmentName = PollAnswerFragment.class.getCanonicalName();

	public static final String ratingReviewFragmentName = RatingReviewFragment.class.getCanonicalName(),
			ratingReviewDetailFragmentName = RatingReviewDetailFragment.class.getCanonicalName();

	public static String checkInSearchFragmentName = CheckInSearchFragment.class.getCanonicalName(),
			checkInRegistrantDetailName = CheckInRegistrantDetail.class.getCanonicalName(),
			formFragmentName = FormFragment.class.getCanonicalName(),
			formSuccessFragmentName = FormSuccessFragment.class.getCanonicalName();

	public static final String agendaFragment2Name = AgendaFragment2.class.getCanonicalName(),
			webFragmentName = WebFragment.class.getCanonicalName();

	private static FragmentActivity currentActivity;

	public static void startAndFinish(FragmentActivity activity, Intent intent,
			String clazz, String title) {
		String t = StringUtil.isBlankOrNull(title) ? "" : Html.fromHtml(title).toString();
		Intent a = new Intent(activity, BaseActivity.class);

		if (intent.getExtras() != null)
			a.putExtras(intent.getExtras());

		a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		a.setFlags(intent.getFlags());
		a.putExtra("clazz", clazz);
		a.putExtra("title", t);

		activity.startActivityForResult(a, 0);
		activity.finish();
	}

	public static void startForResult(FragmentActivity activity, Intent i,
			String clazz, String title, int requestCode) {
		startBaseActivityForResult(activity, i, clazz, title, requestCode);
	}

	public enum NavigationTarget {
		ContextBox, Activity, ActivityChild, Tablet
	}

	public static class NavigationRequest {
		public NavigationRequest(Intent intent, String clazz, String title) {
			super();
			this.intent = intent;
			this.clazz = clazz;
			this.title = title;
		}

		public Intent intent;
		public String clazz;
		public String title;
	}

	public static void startBaseActivityForResult(FragmentActivity activity,
			Intent i, String clazz, String title, int requestCode) {
		Intent a = new Intent(activity, BaseActivity.class);

		if (i.getExtras() != null)
			a.putExtras(i.getExtras());

		a.putExtra("clazz", clazz);
		a.putExtra("title", title);

		activity.startActivityForResult(a, requestCode);
	}

	public static void startWithTarget(FragmentActivity activity,
			Intent intent, String clazz, String title, NavigationTarget target,
			boolean addToBackStack) {
		navigate(activity, intent, clazz, title, target, addToBackStack, true);
	}

	public static void navigate(FragmentActivity activity, Intent intent,
			String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {

		if (StringUtil.isBlankOrNull(title)) {
			title = "";
		} else {
			title = Html.fromHtml(title).toString();
		}
		if (clazz.equals(attendeeFragmentName)) {
			currentActivity = activity;
			final String attId = intent.getStringExtra("id");
			// Attendee is not stored locally yet: fetch it from the server first, then navigate
			if (DatabaseTransactions.countWhere("attendees", "id", attId) == 0) {
				final String t = title;
				AsyncTask<Bundle, Void, Boolean> task = new AsyncTask<Bundle, Void, Boolean>() {

					protected void onPreExecute() {
						super.onPreExecute();
						if (currentActivity != null) {
							FragmentActivity activity = ((TCActivity) currentActivity);
							if (activity != null) {

								FragmentManager fm = activity
										.getSupportFragmentManager();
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
						boolean result = true;
						for (Bundle params : paramsList) {
							if (currentActivity != null) {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
									if (!json.isEmpty()) {

										JSONObject jObj = new JSONObject(json);
										JSONArray att = jObj.getJSONObject(
												"data").getJSONArray(
												"attendees");
										for (int j = 0; j < att.length(); j++) {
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
						if (result) {
							FragmentActivity current = ((TCActivity) currentActivity);
							if (current != null) {

								FragmentManager fm = current
										.getSupportFragmentManager();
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
							NavigationUtils.dispatch(activity, intent, clazz,
									t, target, addToBackStack, showHomeAsUp);
						}
					}
				};

				Bundle b = new Bundle();
				b.putString("attendeeid", attId);
				b.putString("eventid", EventManager.getInstance().getEventId());
				task.execute(b);

				return;
			}
		}
		dispatchNavigation(activity, intent, clazz, title, target,
				addToBackStack, showHomeAsUp);
	}

	static void dispatch(FragmentActivity activity, Intent intent,
			String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {
		dispatchNavigation(activity, intent, clazz, title, target,
				addToBackStack, showHomeAsUp);
	}

	private static void dispatchNavigation(FragmentActivity activity,
			Intent intent, String clazz, String title, NavigationTarget target,
			boolean addToBackStack, boolean showHomeAsUp) {
		switch (target) {
		case ContextBox:
			showFragmentInContainer(activity, intent, clazz, title,
					addToBackStack);
			break;
		case Activity:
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

	private static void startBaseActivity(FragmentActivity activity,
			Intent intent, String clazz, String title) {
		Intent a = new Intent(activity, BaseActivity.class);

		if (intent.getExtras() != null)
			a.putExtras(intent.getExtras());

		a.setFlags(intent.getFlags());
		a.putExtra("clazz", clazz);
		a.putExtra("title", title);

		activity.startActivityForResult(a, 0);

	}

	public static void startBaseActivityForClass(FragmentActivity activity,
			Intent intent, Class clazz, String title) {
		openActivity(activity, intent, clazz.getCanonicalName(), title);
	}

	public static void goBack(Fragment fragment) {

		if (fragment != null) {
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
				Activity activity = fragment.getActivity();

				if (activity != null) {

					activity.finish();
				}
			}
		}

	}

	public static Fragment createFragmentFromIntent(Activity activity,
			Intent intent) {
		String clazz = intent.getStringExtra("clazz");

		ClassLoader cl = activity.getClassLoader();
		Class<?> clazzObj = null;
		try {

			clazzObj = cl.loadClass(clazz);

			Fragment fragment = (Fragment) clazzObj.getConstructor()
					.newInstance();
			fragment.setArguments(intent.getExtras());

			return fragment;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static void openActivity(FragmentActivity activity, Intent i,
			String clazz, String title) {
		if (activity == null) {
			return;
		}
		navigate(activity, i, clazz, title, NavigationTarget.Activity, false,
				true);
	}

	private static void showFragmentInContainer(FragmentActivity activity,
			Intent intent, String clazz, String title, boolean addToBackStack) {
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.showHomeAsUpKey, false);
		Fragment fragment = null;

		fragment = createFragmentFromIntent(activity, intent);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.contentbox1, fragment);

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

		transaction.commit();
	}

	public static void refreshFragment(Activity activity, Fragment fragment) {

		if (activity.getClass() == LauncherDrawer.class) {
			FragmentManager frmManager = fragment.getFragmentManager();
			FragmentTransaction fragTransaction = frmManager.beginTransaction();

			fragTransaction.detach(fragment).commitNow();
			fragTransaction.attach(fragment).commitNow();
		} else {
			activity.finish();
			activity.startActivity(activity.getIntent());

		}
	}

	private static void showChildFragment(FragmentActivity activity,
			Intent intent, String clazz, String title, boolean addToBackStack,
			boolean showHomeAsUp) {
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.showHomeAsUpKey, showHomeAsUp);
		intent.putExtra("isChildActivity", true);

		Fragment fragment = null;
		fragment = createFragmentFromIntent(activity, intent);
		activity.getIntent().putExtra("isChildActivity", true);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.contentbox1, fragment);

		if (!addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();

	}

}
