/*
 * Shows one attendee's detail screen, loading the row from the local "attendees" table by the id
 * in the fragment arguments or, failing that, the saved state. onCreateView builds the header
 * (photo or initials, name, function and company) and then appends an action cell for each field
 * or feature the row and the "launchers" and "messagingsettings" tables allow. Most cells fire an
 * intent or open an app screen and log the action to AnalyticsTracker. The id is written back in
 * onSaveInstanceState, and launcherId is set in onCreateView before onActivityResult reads it.
 */
package app.attendee;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import appsettings.AppPrefs;
import app.chat.ChatManager;
import app.database.AppDatabase;
import inbox.LoginManager;
import androidx.core.content.ContextCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AgendaCache;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FileNameUtils;
import image.ImageUtil;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.LinkedObjectsHelper;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NorteTix;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

public class EvbeRaFragment extends BaseFragment {

	/**
	 * Database row for the shown attendee; every click listener reads its fields at click time
	 * rather than copying them when the view is built.
	 */
	DataRow attendee;
	private String attendeeId;
	/**
	 * Launcher id of the attendees module for this attendee's event, resolved in onCreateView and
	 * reused in the result link built by onActivityResult.
	 */
	private String launcherId;
	/**
	 * Only created when the event has an attendees launcher; onResume checks for null before
	 * resuming it.
	 */
	private AgendaCache mediaLoader;

	/**
	 * Compares against the logged-in attendee id, so attendeeId must already be resolved; it hides
	 * the contact, meeting, messaging and chat cells on the user's own profile.
	 */
	private boolean isCurrentUser() {
		return attendeeId.equals(LoginManager.getAttendeeId(getContext()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 415 with no data is answered with this screen's own link and passed up.
		// For example, launcherId "L" and attendeeId "A" give "/launcherId:L/detailId:A". The
		// activity then finishes, so the result moves on to whatever started it.
		if (resultCode == 415 && data == null) {
			data = new Intent();
			data.putExtra("eventid", attendee.get("eventid"));
			data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + attendeeId);
			getActivity().setResult(415, data);
			getActivity().finish();
		}

		// Reached for every result, including the 415 case, where data now holds the newly built
		// intent.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu would not run, and the share item
		// would never be added.
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		// Reloads the id and row here so the menu does not depend on onCreateView having already
		// filled these fields.
		attendeeId = getArguments().getString("id");
		attendee = AppDatabase.getRowWhere("attendees", "id", attendeeId);
		if (LauncherModules.isSocialShareEnabled("14", attendee.get("eventid"))) {
			// The item id 5346 is the value onOptionsItemSelected matches to start sharing.
			MenuItem share = menu.add(Menu.NONE, 5346, Menu.NONE, AppPrefs.getLabel("attendee_action_share"));
			share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_share, AppPrefs.getColor("navigationColor")));

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public @Nullable
	View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		// The arguments id wins; the saved-state id below is only used when the arguments carry
		// none.
		attendeeId = getArguments().getString("id");

		if (attendeeId != null)
			attendee = AppDatabase.getRowWhere("attendees", "id", attendeeId);

		// The saved state holds the same "id" key that onSaveInstanceState writes.
		if (savedInstanceState != null && attendeeId == null) {
			attendeeId = savedInstanceState.getString("id");
			attendee = AppDatabase.getRowWhere("attendees", "id", attendeeId);
		}

		Analytics.trackScreen(this, Analytics.buildScreenName("14", "detail", attendeeId));

		final ImageView image = (RoundedImageView) rootView.findViewById(R.id.image);

		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);

		launcherId = LauncherModules.getLauncherId(LauncherModules.ATTENDEES, attendee.get("eventid"));

		// Shows the stored image when present; otherwise the image view is hidden and initials
		// built from first name and name appear instead.
		if (attendee.has("imageurl")) {
			String filename = attendee.getText("imageurl", false);
			ImageUtil.showImage(image, filename);
		} else {
			image.setVisibility(View.GONE);
			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			String firstInitial = StringUtil.initials(attendee.get("firstname"), attendee.get("name"));


			initial.setText(firstInitial);
		}

		name.setText(attendee.get("firstname") + " " + attendee.get("name"));

		// Defaults to an empty string so the length check below works when the row has no
		// function.
		String function = attendee.getOrDefault("function", "");

		if (attendee.has("company")) {
			// With function "CEO" and company "Acme" this gives "CEO, Acme"; with no function it
			// gives " Acme", since the separator falls back to a single space.
			sub.setText(function + (function.length() > 0 ? ", " : " ") + attendee.get("company"));
		} else
			sub.setText(function);

		if (attendee.has("description")) {
			String description = attendee.getText("description", false);
			// The description is rendered as HTML in a new text cell, then passed raw to the
			// linkify helper together with that cell's text view.
			TextView descriptionView = ViewUtils.addSpannedTextCell(rootView, Html.fromHtml(description)).text;
			ViewUtils.setLinkifiedTextIfValid(descriptionView, description);
		}

		// The email and phone cells show the value itself as their label and hand that same value
		// to the intent helper when clicked.
		if (attendee.has("email")) {
		ViewUtils.addClickableCellToContainer(rootView, attendee.get("email"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					IntentHelper.sendEmail(getActivity(),attendee.get("email"));

				AnalyticsTracker.instance.trackActionWithExtra("mail", "attendees", attendeeId, attendee.get("email"));
			}
		}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_email, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		if (attendee.has("phonenr")) {
			ViewUtils.addClickableCellToContainer(rootView, attendee.get("phonenr"), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The fragment is passed in as well, so the helper can confirm before
						// placing the call.
						IntentHelper.callPhoneWithConfirm(getActivity(), attendee.get("phonenr"),EvbeRaFragment.this);

					AnalyticsTracker.instance.trackActionWithExtra("call", "attendees", attendeeId, attendee.get("phonenr"));

				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_tel, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		if (attendee.has("linkedin")) {
			ViewUtils.addClickableCellToContainer(rootView, AppPrefs.getLabel("attendee_action_show_linkedin"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					IntentHelper.openUrlFromFragment(EvbeRaFragment.this, attendee.get("linkedin"), "");
					AnalyticsTracker.instance.trackActionWithExtra("linkedin", "attendees", attendeeId, attendee.get("linkedin"));
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_linkedin, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		if (attendee.has("twitter")) {
			ViewUtils.addClickableCellToContainer(rootView, "Twitter", new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					IntentHelper.openUrlFromFragment(EvbeRaFragment.this, attendee.get("twitter"), "");
					AnalyticsTracker.instance.trackActionWithExtra("twitter", "attendees", attendeeId, attendee.get("twitter"));
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.sestwit, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		if (attendee.has("facebook")) {
			ViewUtils.addClickableCellToContainer(rootView, "Facebook", new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					IntentHelper.openUrlFromFragment(EvbeRaFragment.this, attendee.get("facebook"), "");
					AnalyticsTracker.instance.trackActionWithExtra("facebook", "attendees", attendeeId, attendee.get("facebook"));
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.sesfb, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Passing a null listener makes the country cell display-only.
		if (attendee.has("country")) {
			ViewUtils.addClickableCellToContainer(rootView, attendee.get("country"), null, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_flag, AppPrefs.getColor("actionImageOverlayColor")));
		}

		// Offered only when there is a phone or an email to store. The email and address fall back
		// to empty strings, while the phone is passed through as read.
		if (!isCurrentUser() && (attendee.has("phonenr") || attendee.has("email"))) {
			ViewUtils.addClickableCellToContainer(rootView, AppPrefs.getLabel("attendee_action_add_to_contacts"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The contact name is first name and name joined by a single space, matching
					// the header.
					IntentHelper.addContactIntent(getActivity(), attendee.get("firstname") + " " + attendee.get("name"), attendee.get("phonenr"), attendee.getOrDefault("email", ""), attendee.getOrDefault("address", ""));
					AnalyticsTracker.instance.trackAction("addcontact", "attendees", attendeeId);
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_contact, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}


		if (attendee.has("address")) {
			ViewUtils.addClickableCellToContainer(rootView, attendee.get("address"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentHelper.openMapNavigation(getActivity(), attendee.get("address"));
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_navigate_white, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Show meeting requests button if meeting requests are enabled for this
		// event and this is not
		// the current user.
		if (!isCurrentUser() && AppDatabase.countWhere("launchers", "eventid == '" + attendee.get("eventid") + "' AND moduletypeid", "95") > 0) {
			// Uses the same condition as the count above, so a row exists whenever this branch
			// runs.
			final DataRow launcher = AppDatabase.getRowWhere("launchers", "eventid == '" + attendee.get("eventid") + "' AND moduletypeid", "95");

			ViewUtils.addClickableCellToContainer(rootView, launcher.get("title"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login is checked on each click rather than when the cell is built, so a user
					// who logs in later can use the cell without reopening the screen.
					if (LoginManager.isLoggedInNow()) {
						Intent intent = new Intent();
						intent.putExtra("eventid", launcher.get("eventid"));
						intent.putExtra("attendeeid", attendee.get("id"));

						NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.MEETING_REQUEST, LauncherModules.getLauncherTitle("95", launcher.get("eventid")));

						AnalyticsTracker.instance.trackAction("meetingrequest", "attendees", attendeeId);
					} else {
						startLogin();
					}

				}
			}, ViewUtils.tintDrawable(getActivity().getResources().getDrawable(R.drawable.icon_meeting_request), AppPrefs.getColor("actionImageOverlayColor")));
		}

		// Requires a launcher with module type "64" for this event and the attendee's
		// "allowmessaging" flag set to "1"; a missing flag counts as "0".
		boolean showSendMessage = !isCurrentUser() &&
				AppDatabase.countWhere("launchers", "eventid == '" + attendee.get("eventid") + "' AND moduletypeid", "64") > 0 &&
				attendee.getOrDefault("allowmessaging", "0").equals("1");


		if (showSendMessage) {
			final String title = AppPrefs.getLabel("attendee_action_send_message");
			ViewUtils.addClickableCellToContainer(rootView, title, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LoginManager.isLoggedInNow()) {
						Intent intent = new Intent();
						intent.putExtra("attendeeid", attendee.get("id"));

						NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.SEND_MESSAGE, title);

						AnalyticsTracker.instance.trackAction("sendmessage", "attendees", attendeeId);
					} else {
						startLogin();
					}

				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_chat, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Chat also needs a registrant id, chat enabled in messagingsettings for the event and
		// "visibleinchat" set to "1". When this and the message cell above are both shown, two
		// cells carry the same label.
		boolean showSendChatMessage = !isCurrentUser() &&
				attendee.has("registrantid") &&
				AppDatabase.countWhere("launchers", "eventid == '" + attendee.get("eventid") + "' AND moduletypeid", "101") > 0 &&
				AppDatabase.countWhere("messagingsettings", "enablechat = '1' AND eventid", attendee.get("eventid") ) > 0 &&
				attendee.getOrDefault("visibleinchat", "0").equals("1");

		if (showSendChatMessage) {
			final String title = AppPrefs.getLabel("attendee_action_send_message");
			ViewUtils.addClickableCellToContainer(rootView, title, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LoginManager.isLoggedInNow()) {
						// The conversation is opened by registrant id rather than attendee id,
						// using the fragment's progressDialog.
						ChatManager.navigateToOneOnOneConversation(getActivity(), attendee.get("registrantid"), progressDialog, null);
					} else {
						startLogin();
					}

				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_chat, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		if (LauncherModules.hasLauncherForEvent(LauncherModules.ATTENDEES, attendee.get("eventid"))) {
			// The loader is keyed by attendee id and event id and loaded with the launcher id
			// resolved earlier in this method.
			mediaLoader = new AgendaCache(EvbeRaFragment.this, rootView, AgendaCache.ItemType.attendee, attendee.get("id"), attendee.get("eventid"), null);
			mediaLoader.load(launcherId);
		}

		// Personal program action button
		NorteTix pp = new NorteTix(getActivity(), rootView, NorteTix.ItemType.attendee, attendeeId, attendee.get("eventid"));
		pp.addActionButton();

		// The check uses module "14" while the cell title comes from the launcher title of module
		// "35".
		if (LauncherModules.hasNotesLauncher("14")) {
			ViewUtils.addClickableCellToContainer(rootView, LauncherModules.getLauncherTitle("35", attendee.get("eventid")), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (LoginManager.isLoggedInNow()) {
						Intent intent = new Intent();
						intent.putExtra("type", "attendees");
						intent.putExtra("typeid", attendeeId);
						intent.putExtra("eventid", attendee.get("eventid"));
						// The display title joins first name and name and is used both as an
						// intent extra and as the title of the notes screen.
						String displayTitle = StringUtil.joinWithSpace(attendee.get("firstname"), attendee.get("name"));
						intent.putExtra("displayTitle", displayTitle);
						NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.NOTES, displayTitle);

						AnalyticsTracker.instance.trackAction("notes", "attendees", attendeeId);
					} else {
						startLogin();
					}
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_notes_agenda, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Unlike the other messaging checks, this one does not filter launchers by event, and it
		// checks login once while the view is built, so its listener does not check login again.
		boolean showSendClassicMessage = AppDatabase.countWhere("launchers", "moduletypeid", "78") > 0 && LoginManager.isLoggedIn(getActivity()) && attendee.getOrDefault("allowmessaging", "0").equals("1");

		if (showSendClassicMessage) {
			final DataRow launcher = AppDatabase.getRowWhere("launchers", "moduletypeid", "78");
			// Falls back to "Messages" when the launcher row has no title.
			final String sendMessageTitle = launcher.getOrDefault("title", "Messages");
			ViewUtils.addClickableCellToContainer(rootView, sendMessageTitle, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("attendeeid", attendee.get("id"));

					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.MESSAGES, sendMessageTitle);
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_meet_request, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Adds one attachment cell for each "oblevio" row tied to this attendee. The loop variable
		// is final so each listener keeps its own document.
		for (final DataRow document : AppDatabase.queryWhere("oblevio", "itemtable == 'attendees' AND tableid", attendeeId)) {
			// The cell label is the file name taken from the document link.
			String filename = FileNameUtils.getFileName(document.get("documentlink"));

			ViewUtils.addClickableCellToContainer(rootView, filename, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A result of 0 is PackageManager.PERMISSION_GRANTED; the page only opens
						// when both storage permissions are granted.
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == 0 &&
								ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
							IntentHelper.openWebPage(getActivity(), document.get("documentlink"));
						}else{
							// request all required permissions
							pendingPermissions.add(new BaseFragment.PermissionRequest(80, document.get("documentlink")));
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
						}
					}
				}, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_attachment, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}

		// Meta fields and linked objects are added after every other cell, keyed by the
		// "attendees" table and this attendee's id.
		ViewUtils.populateMetaFields(this, "attendees", attendeeId, rootView );
		LinkedObjectsHelper.addLinkedObjects(this, rootView, "attendees", attendee.get("id"));

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Builds a note intent with the same type, id, event and display title extras as the
			// notes cell, but opens the ADD_NOTE screen.
			case 5333:
				Intent intent = new Intent();
				intent.putExtra("type", "attendees");
				intent.putExtra("typeid", attendee.get("id"));
				intent.putExtra("eventid", attendee.get("eventid"));
				String displayTitle = StringUtil.joinWithSpace(attendee.get("firstname"), attendee.get("name"));
				intent.putExtra("displayTitle", displayTitle);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.ADD_NOTE, displayTitle);
				break;
			// 5346 is the share item added in onCreateOptionsMenu.
			case 5346:
				shareAttendee();
				break;
		}


		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Logs a page view on every resume, not just the first display.
		AnalyticsTracker.instance.trackPageView("attendees", attendeeId);

		if (mediaLoader != null)
			mediaLoader.resume();
	}

	// Support orientation changes
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the resolved id so onCreateView can reload the row when the fragment is recreated
		// without an arguments id.
		outState.putString("id", attendeeId);
	}

	public void shareAttendee() {
		// The shared text is first name and name joined by a space, the same form as the header.
		final String shareMessage =
				attendee.get("firstname") +" "+ attendee.get("name");
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EventManager.getInstance().getEventName(getActivity()));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		final String title = AppPrefs.getLabel("attendee_action_share");
		// The share sheet gets the attendee text and the "attendee_action_share" label as its
		// title.
		ShareUtils.shareWithTitle(getActivity(), shareMessage, null, title, null);
		// The share is logged once per call, whatever the user picks in the sheet.
		AnalyticsTracker.instance.trackAction("share", "attendees", attendeeId);
	}
}
