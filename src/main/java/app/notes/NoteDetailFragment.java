/*
 * Shows one note row from the local database, found by the "id" fragment argument: its title, its
 * body and, when the note links to another record, that record's name. onCreateView stores the id,
 * and onResume reapplies colors and reloads the row on every resume, so changes made in the editor
 * appear on return. The options menu adds an edit action and, when sharing is enabled, a share
 * action. editNote opens the note editor with the note's link fields, and shareNote sends the
 * title and text as plain text using the row that bindNoteData last loaded.
 */
package app.notes;

import com.melvovio.app.utils.AppConstants;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class NoteDetailFragment extends BaseFragment {

	private View rootView19;
	/**
	 * Set by bindNoteData on each resume; shareNote reads it, so it stays null until the fragment
	 * has resumed once.
	 */
	private DataRow note;
	/**
	 * Read from the arguments in onCreateView and used for analytics, loading and editing.
	 */
	private String id;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so id is already set when the screen name is
		// built.
		Analytics.trackScreen(this, Analytics.buildScreenName("35", "detail",  id));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu is never invoked and neither action
		// appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item ids 987 and 988 must match the cases in onOptionsItemSelected.
		MenuItem item = menu.add(0, 987, 0,
				AppPrefs.getRawString("note_action_edit_note"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(),
				R.drawable.icon_notes_nav, AppPrefs.getInt("navigationColor")));

		// The share action is added only when social sharing is enabled for module "35" and the
		// current event id.
		if(LauncherModules.isSocialShareEnabled("35", EventManager.getInstance().getEventId()))
		{
			item = menu.add(0, 988, 0,
					AppPrefs.getRawString("note_action_share"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(),
					R.drawable.icon_share, AppPrefs.getInt("navigationColor")));
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView19 = inflater.inflate(R.layout.note_detail, container, false);
		id = getArguments().getString("id");
		return rootView19;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 987:
			editNote();
			break;
		case 988:
			shareNote();
			break;
		}

		return super.onContextItemSelected(item);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Colors are applied first, and bindNoteData then sets the title and text colors again;
		// tvSub keeps the separator color unless the note has a type.
		applyTextColors();
		bindNoteData();
	}

	private void bindNoteData() {
		note = AppDatabase.getRowWhere("note", "id", id);

		TCActivity activity = ((TCActivity) getActivity());
		ViewUtils.setActionBarTitle(activity, note.getHtml("title"));

		TextView textViewTitle = (TextView) rootView19
				.findViewById(R.id.tvTitle);
		textViewTitle.setText(note.getHtml("title"));
		textViewTitle.setTextColor(AppPrefs.getInt("titleFontColor"));

		TextView textViewText = (TextView) rootView19.findViewById(R.id.tvText);

		// When moduletypeid is "100" the body is URL-decoded; if decoding throws, the raw text is
		// shown instead.
		if(note.hasValue("moduletypeid") && "100".equals(note.getHtml("moduletypeid"))) {
			try {
				textViewText.setText(StringUtil.urlDecode(note.getHtml("text")));
			} catch (Exception e) {
				textViewText.setText(note.getHtml("text"));
			}
		} else {
			textViewText.setText(note.getHtml("text"));
		}

		textViewText.setTextColor(AppPrefs.getInt("textcolor"));
		textViewText.setLinkTextColor(Color.BLUE);

		if(note.hasValue("type"))
		{
			TextView tvSub = (TextView) rootView19.findViewById(R.id.tvSub);
			tvSub.setTextColor(AppPrefs.getInt("textcolor"));

			String name = note.getHtml("type");
			// The type value names the table to search by typeid, and "registrants" is mapped to
			// the table "registrant".
			if ("registrants".equals(name)) name = "registrant";
			DataRow user = AppDatabase.getRowWhere(name, "id", note.getHtml("typeid"));
			// Speakers show first name and name joined by a space; other records show name, then
			// title, then an empty string.
			if ("speakers".equalsIgnoreCase(name))
				tvSub.setText(StringUtil.joinWithSpace(user.getHtml("firstname"), user.getHtml("name")));
			else
				tvSub.setText(user.getHtmlOrDefault("name", user.getHtmlOrDefault("title", "")));
			tvSub.setVisibility(View.VISIBLE);
		}
	}

	private void applyTextColors() {
		((TextView) rootView19.findViewById(R.id.tvTitle)).setTextColor(AppPrefs.getInt("titleFontColor"));
		((TextView) rootView19.findViewById(R.id.tvSub)).setTextColor(AppPrefs.getInt("separatorTextColor"));
		((TextView) rootView19.findViewById(R.id.tvText)).setTextColor(AppPrefs.getInt("textcolor"));
	}

	public void editNote() {
		// With no id nothing happens; the row is read fresh here rather than taken from the note
		// field.
		if (id != null) {
			DataRow app = AppDatabase.getRowWhere("note", "id", id);

			// The link fields go to the editor only when both type and typeid are present and type
			// is not "eventid"; otherwise only id and eventid are passed.
			if (app.hasValue("typeid") && (app.hasValue("type") && !app.getHtml("type").equals("eventid"))) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("type", app.getHtml("type"));
				intent.putExtra("typeid", app.getHtml("typeid"));
				intent.putExtra("eventid", app.getHtml("eventid"));
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteFragmentName, "");
			} else {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("eventid", app.getHtml("eventid"));
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteFragmentName, "");
			}
		}
	}

	public void shareNote()
	{
		String noteTextToShare;

		// The text is title plus newline plus text, or whichever one exists; when both are missing
		// the share is logged and dropped.
		if (note.hasValue("title")) {
			if (note.hasValue("text"))
				noteTextToShare = note.getHtml("title") + "\n"
						+ note.getHtml("text");
			else
				noteTextToShare = note.getHtml("title");
		} else {
			if (note.hasValue("text"))
				noteTextToShare = note.getHtml("text");
			else {
				AppConstants.Logger.logWithTag("Note", "Data not available");
				return;
			}
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getEventName(getActivity()));
		i.putExtra(Intent.EXTRA_TEXT, noteTextToShare);

		// ShareUtils receives the composed text and the localized share label.
		ShareUtils.shareText(getActivity(), noteTextToShare, null,
				AppPrefs.getRawString("note_action_share"));
	}
}
