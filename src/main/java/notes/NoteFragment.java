package notes;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.util.UUID;

import app.database.AppDatabase;
import app.notes.NoteSync;
import appsettings.AppPrefs;
import inbox.LoginManager;

/**
 * The note editor: writes a new note (args type, typeid, eventid, displayTitle) or edits one (arg id)
 * in table note and hands it to the server. A note left without title and text is not kept: a new one
 * is dropped, an edited one is removed, as the contact notes do.
 */
public class NoteFragment extends BaseFragment {
	private EditText title;
	private EditText text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.note_edit, container, false);
		title = rootView.findViewById(R.id.etTitle);
		text = rootView.findViewById(R.id.etText);
		title.setHint(AppPrefs.getRawString("note_label_title"));
		text.setHint(AppPrefs.getRawString("note_label_text"));
		Button save = rootView.findViewById(R.id.save_button);
		save.setText(AppPrefs.getRawString("note_action_save"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();
				NavigationUtils.goBack(NoteFragment.this);
			}
		});

		String id = getArguments().getString("id");
		if (id != null) {
			DataRow note = AppDatabase.getRowWhere("note", "id", id);
			title.setText(note.getStringOrDefault("title", ""));
			text.setText(note.getStringOrDefault("text", ""));
		}
		return rootView;
	}

	private void saveNote() {
		Bundle args = getArguments();
		String id = args.getString("id");
		String noteTitle = title.getText().toString();
		String noteText = text.getText().toString();

		if (StringUtil.isBlankOrNull(noteTitle) && StringUtil.isBlankOrNull(noteText)) {
			if (id != null) {
				NoteSync.removeNote(getActivity(), AppDatabase.getRowWhere("note", "id", id));
				AppDatabase.deleteByColumn("note", "id", id);
			}
			return;
		}

		ContentValues values = new ContentValues();
		values.put("title", noteTitle);
		values.put("text", noteText);
		if (id != null) {
			AppDatabase.updateWhere("note", values, "id == '" + id.replace("'", "''") + "'");
		} else {
			String eventId = args.getString("eventid");
			if (eventId == null)
				eventId = EventManager.getInstance().getEventId();
			id = AppDatabase.countAll("note") == 0 ? "1"
					: String.valueOf(Integer.parseInt(AppDatabase.getRowOrdered("note", "id +0 DESC").get("id")) + 1);
			values.put("id", id);
			values.put("guid", UUID.randomUUID().toString());
			// a note of the event (type eventid, as the module's tile gives it) is a plain note, as the detail's edit reads it
			String type = args.getString("type");
			values.put("type", type == null || type.equals("eventid") ? "note" : type);
			values.put("typeid", args.getString("typeid", "0"));
			values.put("eventid", eventId);
			values.put("displaytitle", args.getString("displayTitle"));
			// as the sync stores a note: the list groups a note without a module under its type
			values.put("moduletypeid", "0");
			AppDatabase.insertRow("note", values);
		}
		NoteSync.addNote(getActivity(), LoginManager.getUserId(getActivity()), AppDatabase.getRowWhere("note", "id", id));
	}
}
