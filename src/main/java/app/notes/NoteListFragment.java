/*
 * Shows notes in a list, loads them from the local database off the main thread, and lets the user
 * open, add, delete or email them. The arguments read in onCreate (type, typeid, eventid,
 * displayTitle) decide whether LoadNotesTask builds a list for the whole event, grouped under
 * title strings, or a flat list for one item. A reload runs on every resume and again when
 * NoteSync reports that its fetch is done, and loadNotes cancels any task still running before it
 * starts a new one. The notes list backs the adapter, while entries in selectedNotes are left out
 * of each load and deleted in onPause.
 */
package app.notes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.MultiSelectTouchListener;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import app.dialog.PermissionRationaleDialog;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoteListFragment extends GridListFragment {

	/**
	 * Cached so onCreateView hands back the same inflated layout when the fragment's view is
	 * created again.
	 */
	private View rootView17;
	/**
	 * Filled in onPostExecute and given to the adapter; deleteNote removes from it as well.
	 */
	private List<Object> notes = new ArrayList<Object>(0);
	/**
	 * Matched by id in the click and delete code, but LoadNotesTask subtracts it with removeAll,
	 * which relies on the elements' equals.
	 */
	private List<Object> selectedNotes = new ArrayList<Object>();
	/**
	 * Set only when the user is logged in at onViewCreated; onListItemClick calls finishSelection
	 * on it.
	 */
	private MultiSelectTouchListener touchListener;
	/**
	 * Stays null until the first non-empty load, and each later non-empty load replaces it.
	 */
	private Attendee.FilterableAdapter adapter;

	/**
	 * Latest task started, kept so loadNotes can cancel it.
	 */
	private LoadNotesTask loadTask;
	/**
	 * When both this and typeId are non-null, new notes are tied to that item; a null type or the
	 * value "eventid" selects the event-wide load.
	 */
	private String type;
	private String typeId;
	private String eventId;
	private String displayTitle;

	/**
	 * Needs non-null arguments, since getString is called on the bundle directly; enabling the
	 * options menu is what makes onCreateOptionsMenu run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		final Bundle bundle =  getArguments();
		type = bundle.getString("type");
		typeId = bundle.getString("typeid");
		this.eventId = bundle.getString("eventid");
		this.displayTitle = bundle.getString("displayTitle");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView17 == null) {
			rootView17 = inflater.inflate(R.layout.listview_notes, container, false);
		} else {
			// Before the cached view is returned it must leave its old parent, because adding a
			// view that already has a parent throws IllegalStateException.
			ViewGroup vg = (ViewGroup)rootView17.getParent(); if (vg != null) vg.removeView(rootView17);
		}
		return rootView17;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reload the list once the notes have been fetched.
		NoteSync.fetchNotes(getActivity(), LoginManager.getUserId(getActivity()), new NoteSync.NoteFetchCallback() {
			@Override
			public void onDone() {
				// The callback can arrive after the fragment is detached, when getActivity returns
				// null.
				if (getActivity() == null) return;

				// Posted to the UI thread because loadNotes starts an AsyncTask whose result
				// updates views.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadNotes();
					}
				});
			}
		});

		final ImageView addButton = (ImageView) getView().findViewById(R.id.add_button);
		addButton.setVisibility(View.VISIBLE);
        // Round background in navbarColor; when that colour is white the icon is tinted with
        // navigationColor so it stays visible.
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(AppPrefs.getInt("navbarColor"));
		if(AppPrefs.getInt("navbarColor") == Color.WHITE){
		    addButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.no_notes, AppPrefs.getInt("navigationColor")));
        }
        addButton.setBackground(shapeDrawable);
		addButton.setContentDescription(AppPrefs.getRawString("note_action_add_note"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With both type and typeId the editor receives them to link the note to that
				// item; otherwise it gets type "note" and only the event.
				if (type != null && typeId != null) {
					Intent intent = new Intent();
					intent.putExtra("type", type);
					intent.putExtra("typeid", typeId);
					intent.putExtra("eventid", eventId);
					intent.putExtra("displayTitle", displayTitle);
					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteEditor, "");
				} else {
					Intent intent = new Intent();
					intent.putExtra("type", "note");
					intent.putExtra("eventid", eventId);
					intent.putExtra("displayTitle", displayTitle);
					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteEditor, "");
				}
			}
		});

		Analytics.trackScreen(this, Analytics.buildScreenName("35", "list", null));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

		// Multi-select is wired up only for a logged-in user; otherwise ensureLoggedIn is called
		// and touchListener stays null.
		if (!LoginManager.isLoggedInNow()) {
			ensureLoggedIn();
		} else {
			ListView currentListView = getListView();
			touchListener = new MultiSelectTouchListener(currentListView, new MultiSelectTouchListener.Callback() {
				@Override
				public boolean onStartSelection(int startPosition) {
					// An Attendee row ends the selection at once and returns true; other rows,
					// such as section title strings, return false.
					Class<? extends Object> clazzSelected = getListView().getItemAtPosition(startPosition).getClass();
					if (clazzSelected == Attendee.class) {
						touchListener.finishSelection();
						return true;
					}
					return false;
				}
				@Override
				public void onItemsSelected(ListView listView, int[] positions) {
					// Each selected Attendee is deleted at once through deleteNote; positions
					// holding section titles are skipped.
					for (int pos : positions) {
						Object itemSelected = listView.getItemAtPosition(pos);
						Class<? extends Object> clazzSelected = itemSelected.getClass();
						if (clazzSelected == Attendee.class) {
							Attendee note = (Attendee) itemSelected;
							deleteNote(note);
						}
					}
				}
			});
			currentListView.setOnTouchListener(touchListener);
			currentListView.setOnScrollListener(touchListener.getScrollListener());
		}

	}

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item 347 (email notes) shows an icon tinted with navigationColor; search is added only
        // when there is no type argument, and item 234 changes the email.
        MenuItem item = menu.add(Menu.NONE, 347, 0, AppPrefs.getRawString("note_action_mail"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_email, AppPrefs.getInt("navigationColor")));
	    if(getArguments().getString("type") == null){
	    	new SearchMenuHelper(this).inflateMenu(menu, inflater);
	    }
	    item = menu.add(Menu.NONE, 234, 0, AppPrefs.getRawString("note_action_change_email"));
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Item 325 is not added by onCreateOptionsMenu here, and it passes displayTitle to
		// openActivity where the add button passes "".
		case 234:
			AppSettingsUtils.promptEmail(this, "general_alert_label_need_email_notes");
			break;
		case 347:
			sendNotesByEmail();
			break;
		case 325:
			if (type != null && typeId != null) {
				Intent intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("typeid", typeId);
				intent.putExtra("eventid", typeId);
				intent.putExtra("displayTitle", displayTitle);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteEditor, displayTitle);
			} else {
				Intent intent = new Intent();
				intent.putExtra("type", "note");
				intent.putExtra("eventid", typeId);
				intent.putExtra("displayTitle", displayTitle);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteEditor, displayTitle);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
    public void	onPause() {
        // Each pending note is deleted before the fragment pauses, and deleteSelectedNote takes
        // the iterator so it can drop the current entry through iter.remove.
        Iterator<Object> iter = selectedNotes.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            Attendee note = (Attendee) item;
            deleteSelectedNote(note, iter);
        }
        super.onPause();
    }


	private void deleteNote(Attendee note){
		// The row is read before deleteByColumn so removeNote still gets it; after the local
		// delete, the note is cleared from selectedNotes by id, from notes and from the adapter.
		NoteSync.removeNote(getActivity(),AppDatabase.getRowWhere("note", "id", note.getId()));
		AppDatabase.deleteByColumn("note", "id", note.getId());
		Iterator<Object> iter = selectedNotes.iterator();
		while (iter.hasNext()) {
			if (((Attendee) iter.next()).getId() == note.getId()) {
				iter.remove();
			}
		}
		notes.remove(note);
		adapter.remove(note);
		adapter.notifyDataSetChanged();
		AnalyticsTracker.instance.trackAction("deletenotes", "note", getArguments().getString("launcherid",
                null));
	}
	/**
	 * Same database steps as deleteNote, but leaves notes and the adapter alone, since onPause
	 * runs it as the view goes away.
	 */
	private void deleteSelectedNote(Attendee note, Iterator<Object> iter){

		NoteSync.removeNote(getActivity(),AppDatabase.getRowWhere("note", "id", note.getId()));
		AppDatabase.deleteByColumn("note", "id", note.getId());
		iter.remove();
		for (Object del : selectedNotes) {
			if (((Attendee) del).getId() == note.getId()) {
				selectedNotes.remove(del);
			}
		}
		AnalyticsTracker.instance.trackAction("deletenotes", "note", getArguments().getString("launcherid",
                null));
	}

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // Only Attendee rows respond. A tapped note found in selectedNotes by id is taken out of
        // it and the selection is finished; any other note opens the detail screen with its id,
        // titled with the note title.
        Class<? extends Object> clazzSelected = lv.getItemAtPosition(position).getClass();
        if (clazzSelected == Attendee.class) {
        	Attendee att = (Attendee) lv.getItemAtPosition(position);
			boolean isSelected = false;
			Attendee readyAtt = new Attendee();
			for (Attendee selAtt : (List<Attendee>)(List)selectedNotes) {
				if (selAtt.getId() == att.getId()) {
					isSelected = true;
					readyAtt = selAtt;
				}
			}
			if(isSelected){
				selectedNotes.remove(readyAtt);
				touchListener.finishSelection();
			}else{
				Intent intent = new Intent();
				intent.putExtra("id", att.getId());
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.noteDetail, att.getTitle());
			}
            return;
        }

    }

	private void sendNotesByEmail() {
		String user = LoginManager.getEmail(getActivity().getApplicationContext());
		// With no stored email a dialog asks for one, and on submit the method runs again, so an
		// email that is still empty shows the dialog once more.
		if (user.equals("")) {
			new PermissionRationaleDialog(getActivity(),
                    new PermissionRationaleDialog.SubmitListener() {
				@Override public void onSubmitted() {
					if (LoginManager.getEmail(getActivity().getApplicationContext()) != null) {
						sendNotesByEmail();
					}
				}
			}, "").show();
		} else {
			NoteSync.sendNotes(getActivity());
			AnalyticsTracker.instance.trackActionWithExtra("sendnotes",
					"note",
					getArguments().getString("launcherid", ""), user);
			DialogFactory.showAlert(getActivity(), false, "",
					AppPrefs.getRawString("note_alert_message_notes_sent"));
		}
	}

	/**
	 * Builds a mixed list of String section titles and Attendee rows; each title is added once,
	 * when first met, and always ahead of the rows under it.
	 */
	private class LoadNotesTask extends AsyncTask<Void, Void, ArrayList<Object>> {

		@Override
		protected ArrayList<Object> doInBackground(Void... params) {
			ArrayList<Object> grouped = new ArrayList<Object>();
			List<DataRow> data;
			// Event-wide branch: catalog-type notes are left out of this query and gathered
			// through the group walk further down.
			if(type == null || type.equals("eventid")){
			 data = AppDatabase.queryList("note",
					"(type != 'catalog' OR type IS NULL) AND eventid", eventId,
					"type, id+0 DESC");

				AppConstants.Logger.debug("Note", "Note Count : "+data.size());
			for (DataRow note : data) {
				String section = "";
				// A note with a non-"0" moduletypeid is headed by that launcher's title and gets
				// an empty section.
				if (note.containsKey("moduletypeid") && !"0".equals(note.getString("moduletypeid"))){
					String fragId = note.getString("moduletypeid");
					String title = LauncherModules.getLauncherTitle(fragId, eventId);
					if(!grouped.contains(title)){
						grouped.add(title);
					}
				} else {
					if (note.containsKey("type")){
						String noteType = note.getString("type");
						String title = "note".equals(noteType) ?
								LauncherModules.getLauncherTitle("35", eventId) :
								LauncherModules.getLauncherTitleByTypeName(noteType, eventId);
						if(!grouped.contains(title)){
							grouped.add(title);
						}

						// Type "registrants" reads the "registrant" table, and any other type
						// names its table directly; speakers show first name plus name, others
						// show name, then title, then "".
						String table = "registrants".equals(noteType) ? "registrant" : noteType;
						DataRow extraData = AppDatabase.getRowWhere(table, "id", note.getString("typeid"));

						section = "speakers".equalsIgnoreCase(table) ? StringUtil.joinWithSpace(extraData.getString("firstname"),
								extraData.getString("name")) : extraData.getStringOrDefault("name", extraData.getStringOrDefault("title", ""));
					} else {
						String title = LauncherModules.getLauncherTitle("35", eventId);
						if(!grouped.contains(title)){
							grouped.add(title);
						}
						if (getActivity() != null) {
							section = AppPrefs.getRawString("note_label_note");
						}
					}
				}
				grouped.add(new Attendee(note.getString("id"),
						note.getString("title"),
						section, note.getString("displaytitle"), false).withSection(section));
			}
			 // For each launcher with moduletypeid "15", that group's tree is walked, and its
			 // title is added only if at least one note was found.
			 List<DataRow> groups = AppDatabase.queryWhere("launchers","moduletypeid","15");

			 for(DataRow group:groups) {
				 List<DataRow> notes = collectGroupNotes(group.getString("groupid"),new ArrayList<DataRow>());
				 if(notes.size()>0){
					 if(!grouped.contains(group.getString("title")))
						 grouped.add(group.getString("title"));
				 }
				 for(DataRow note:notes) {
					 DataRow extraData = AppDatabase.getRowWhere("catalog", "id", note.getString("typeid") );

					 String title = extraData.getStringOrDefault("name",extraData.getStringOrDefault("title", ""));

					grouped.add(new Attendee(note.getString("id"),
							note.getString("title"),
							title, null, false).withSection(title));
				 }
			 }

		} else {
				// Single-item branch: quotes are doubled before the values go into the literal.
				// The rows are flat with no headers, and displaytitle goes in the third slot,
				// which holds the section in the event-wide branch.
				data = AppDatabase.queryList("note", "typeid ='" + escapeSqlValue(typeId) + "' AND type ='" + escapeSqlValue(type) + "' AND eventid", eventId,
						"id+0 DESC");

			 for (DataRow notes : data){
				 grouped.add(new Attendee(notes.getString("id"),
						 notes.getString("title"),
						 notes.getString("displaytitle"), null, false));
			 }
			}
		// Entries waiting for deletion are left out so they do not show again before onPause
		// removes them.
		if (selectedNotes.size() != 0) {
            grouped.removeAll(selectedNotes);
        }
        return grouped;
    }

		// Doubles single quotes so a value can be placed inside a quoted SQL literal.
		private String escapeSqlValue(String value) {
			return value == null ? null : value.replace("'", "''");
		}

		/**
		 * Depth-first walk that threads one accumulator through every call: for group A with child
		 * B, A's catalog notes come first, then B's, all in the same list.
		 */
		private List<DataRow> collectGroupNotes(String groupId,List<DataRow> notes){

			notes = collectCatalogNotes(groupId,notes);

			List<DataRow> grp = AppDatabase.rawQueryRows(String.format("SELECT id FROM groups WHERE parentid == '%1$s'",escapeSqlValue(groupId)));

			for(DataRow sub:grp) {
				notes = collectGroupNotes(sub.getString("id"),notes);
			}
			return notes;
		}

		/**
		 * Finds the notes on catalog items linked to this group through groupitems; a row already
		 * present is skipped, as decided by DataRow's equals.
		 */
		private List<DataRow> collectCatalogNotes(String groupId,List<DataRow> notes) {
			List<DataRow> dataCataLogNote;

			dataCataLogNote = AppDatabase.rawQueryRows(String.format("SELECT note.* FROM note INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
					"INNER JOIN catalog ON note.typeid == catalog.id " +
					"WHERE groupitems.itemtable == 'catalog' AND note.type == 'catalog' AND groupitems.groupid == '%1$s'",escapeSqlValue(groupId)));

			for(DataRow note: dataCataLogNote) {

				if (!notes.contains(note)) {
					notes.add(note);
				}
			}
			return notes;
		}

		/**
		 * isAdded guards against a fragment that was detached while the query ran. A non-empty
		 * result replaces the contents of notes and gets a fresh adapter, and an empty one hides
		 * the list and shows the no-items views.
		 */
		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			super.onPostExecute(result);
			if (!isAdded()) return;
			if (result != null && !result.isEmpty()) {
				getListView().setVisibility(View.VISIBLE);
				notes.clear();
				notes.addAll(result);
				rootView17.findViewById(R.id.no_notes).setVisibility(View.GONE);
				rootView17.findViewById(R.id.noitems).setVisibility(View.GONE);
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new Attendee.FilterableAdapter(getActivity(), notes, 0);
				setListAdapter(adapter);
			} else {
				getListView().setVisibility(View.GONE);
				ViewTextHelper.setTextById(getView(), R.id.noitems, "note_label_no_items");
				rootView17.findViewById(R.id.no_notes).setVisibility(View.VISIBLE);
				rootView17.findViewById(R.id.noitems).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * A cancelled AsyncTask gets onCancelled rather than onPostExecute, so only the newest load
	 * updates the list.
	 */
	private void loadNotes() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadNotesTask();
		loadTask.execute();
	}

	/**
	 * Reloading on each resume picks up notes added or changed on other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadNotes();
	}


}
