/*
 * Sends notes to a server and pulls them back, with each operation running on its own background
 * thread started from a static entry point. Fetching posts getNotes, turns each returned note's
 * object kind into a plural stored type and a module type id, and inserts or updates it in the
 * local note table by guid, then fires an optional callback. Adding, pushing and sending go the
 * other way: stored plural types are trimmed back to singular before posting. Removal posts only
 * the guid.
 */
package app.notes;

import android.content.ContentValues;
import android.content.Context;

import app.database.AppDatabase;
import inbox.LoginManager;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs notes with the server
 */
public class NoteSync {

	/**
	 * Returns at once because the post runs on a new thread, so the caller gets no result or
	 * error.
	 */
	public static void addNote(Context ctx, String userId, DataRow note) {
		AddNoteThread thread = new AddNoteThread(ctx, userId, note);
		thread.start();
	}

	/**
	 * Fetches with no completion callback.
	 */
	public static void fetchNotes(Context ctx, String userId) {
		fetchNotes(ctx, userId, null);
	}

	/**
	 * Posts every locally stored note one at a time on a single background thread, using the
	 * logged-in user's id.
	 */
	public static void pushNotes(Context ctx) {
		new PushNotesThread(ctx).start();
	}

	/**
	 * Posts all local notes in one request as a JSON array, on a background thread.
	 */
	public static void sendNotes(Context ctx) {
		new SendNotesThread(ctx).start();
	}

	public static void removeNote(Context ctx, DataRow note) {
		new RemoveNoteThread(ctx, note).start();
	}

	/**
	 * A null user id returns without starting a thread, so the callback is never invoked in that
	 * case.
	 */
	public static void fetchNotes(Context ctx, String userId, NoteFetchCallback callback) {
		if (userId == null)
			return;

		FetchNotesThread thread = new FetchNotesThread(ctx, userId, callback);
		thread.start();
	}

	/**
	 * Posts one note to addNote; the context is also used to look up the login email.
	 */
	private static class AddNoteThread extends Thread {

		private String userId;
		private Context context;
		private DataRow note;

		public AddNoteThread(Context ctx, String userId, DataRow note) {
			this.context = ctx;
			this.userId = userId;
			this.note = note;
		}

		@Override
		public void run() {
			super.run();

			// Rows without a type are sent as plain notes.
			String type = note.getOr("type", "note");

			//Filter out the 's'
			if (type.endsWith("s") && !type.equals("attendees")) {
				// Stored types are plural, so "sessions" is sent as "session" and "sponsors" as
				// "sponsor", while "attendees" is sent unchanged.
				type = type.substring(0, type.length() - 1);
			}

			if(type.equals("notes"))
				type = "note";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", AppConstants.appId));
			// A missing typeid, eventid or venueid is sent as "0".
			params.add(new BasicNameValuePair("objectid", note.getOr("typeid", "0")));
			params.add(new BasicNameValuePair("object", type));
			params.add(new BasicNameValuePair("title", note.get("title")));
			params.add(new BasicNameValuePair("message", note.get("text")));
			params.add(new BasicNameValuePair("guid", note.get("guid")));
			params.add(new BasicNameValuePair("userid", userId));
			params.add(new BasicNameValuePair("email", LoginManager.getEmail( context.getApplicationContext())));
			params.add(new BasicNameValuePair("eventid", note.getOr("eventid", "0")));
			params.add(new BasicNameValuePair("venueid", note.getOr("venueid", "0")));

			ServerApi.postAuthenticated("addNote", params, context);
		}
	}

	private static class PushNotesThread extends Thread {
		private Context ctx = null;

		public PushNotesThread(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void run() {
			super.run();

			String userId;
			userId = LoginManager.getUserId(ctx);

			List<DataRow> notes = AppDatabase.queryAll("note");
			for (DataRow note : notes) {
				AddNoteThread thread = new AddNoteThread(ctx, userId, note);
				// Calling run rather than start posts each note on this push thread, so notes go
				// out in query order, one after another.
				thread.run();
			}
		}
	}

	/**
	 * Invoked once when a fetch thread finishes, whether or not parsing succeeded, and it runs on
	 * the fetch thread.
	 */
	public interface NoteFetchCallback {
		void onDone();
	}

	private static class FetchNotesThread extends Thread {
		private Context context;

		private String userId;
		private NoteFetchCallback callback = null;

		public FetchNotesThread(Context ctx, String userId, NoteFetchCallback callback) {
			this.context = ctx;
			this.userId = userId;
			this.callback = callback;
		}

		private void saveNote(JSONObject note) {
			ContentValues values = new ContentValues();

			// A new id is one more than the largest existing id, or "1" for an empty table; for
			// example, ids "9" and "10" give "11".
			int N = AppDatabase.countAll("note");
			String id;
			if (N == 0) {
				id = "1";
			} else {
				// Adding 0 makes the sort numeric, so "10" ranks above "9".
				String last_id = AppDatabase.getRowOrdered("note", "id +0 DESC").get("id");
				id = String.valueOf(Integer.valueOf(last_id) + 1);
			}

			String object = note.optString("object");
			// Server kinds are singular while stored types are plural, so "speaker" becomes
			// "speakers"; "catalog" and kinds already ending in s are kept as they are.
			if (!object.equals("catalog") && !object.endsWith("s")) {
				object = object + "s";
			}

			// "agenda" arrives here as "agendas" and is stored as "sessions", so it then takes the
			// session module type.
			if (object.equals("agendas")) {
				object = "sessions";
			}

			values.put("id", id);
			values.put("type", object);
			values.put("typeid", note.optString("objectid"));
			values.put("guid", note.optString("guid"));
			values.put("eventid", note.optString("eventid"));
			values.put("venueid", note.optString("venueid"));
			values.put("title", note.optString("title"));
			values.put("text", note.optString("message"));
			values.put("displaytitle", note.optString("displaytitle"));

			// Module type the note links to
			String moduleTypeId;
			if (object.equals("bravano"))
				moduleTypeId = "2";
			else if (object.equals("sessions")) {
				moduleTypeId = "107";
				// Sessions link to module 107 only when that launcher exists, and fall back to
				// module 10 otherwise.
				if (!LauncherModules.hasLauncher("107")) {
					moduleTypeId = "10";
				}
			} else if (object.equals("sponsors"))
				moduleTypeId = "19";
			else if (object.equals("speakers"))
				moduleTypeId = "40";
			else if (object.equals("attendees"))
				moduleTypeId = "14";
			else if (object.equals("registrant") || object.equals("registrants"))
				moduleTypeId = "100";
			else
				moduleTypeId = "0";
			// Types not matched above get "0".
			values.put("moduletypeid", moduleTypeId);

			// Single quotes in the guid are doubled so it stays inside the SQL string literal; if
			// a row with that guid exists it is updated, otherwise a new row is inserted.
			List<DataRow> rows = AppDatabase.rawQueryRows("SELECT * FROM note WHERE guid == '" + values.getAsString("guid").replace("'", "''") + "'");
			if (rows.size() > 0) {
				AppDatabase.updateRows("note", values, "guid =?", new String[] { values.getAsString("guid") });
			} else {
				AppDatabase.insertRow("note", values);
			}
		}

		@Override
		public void run() {
			super.run();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", AppConstants.appId));
			params.add(new BasicNameValuePair("userid", userId));

			String result = ServerApi.postAuthenticated("getNotes", params, context);
			try {
				// Expects an object holding a "notes" array; any parse or save failure is printed
				// and skips the remaining notes, but the callback below still runs.
				JSONObject notes = new JSONObject(result);
				JSONArray notesArray = notes.getJSONArray("notes");

				int N = notesArray.length();
				for (int i = 0; i < N; ++i) {
					saveNote(notesArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (callback != null)
				callback.onDone();
		}
	}

	/**
	 * Posts only the note's guid and leaves the local table untouched.
	 */
	private static class RemoveNoteThread extends Thread {
		private Context context;
		private DataRow note;

		public RemoveNoteThread(Context ctx, DataRow note) {
			this.context = ctx;
			this.note = note;
		}

		@Override
		public void run() {
			super.run();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", AppConstants.appId));
			params.add(new BasicNameValuePair("guid", note.get("guid")));

			ServerApi.postAuthenticated("removeNote", params, context);
		}
	}

	private static class SendNotesThread extends Thread {
		private Context context;

		public SendNotesThread(Context ctx) {
			this.context = ctx;
		}

		@Override
		public void run() {
			super.run();
			// build notes json
			List<DataRow> rows = AppDatabase.queryAll("note");
			JSONArray jRows = new JSONArray();
			// An exception while building stops adding rows, but the rows built so far are still
			// sent.
			try {
				for (DataRow row : rows) {
					// Uses the same singular trimming as AddNoteThread, so "attendees" stays
					// plural.
					String type = row.getOr("type", "note");

					//Filter out the 's'
					if (type.endsWith("s") && !type.equals("attendees")) {
						type = type.substring(0, type.length() - 1);
					}

					JSONObject jRow = new JSONObject();
					jRow.put("noteDescription", row.get("text"));
					jRow.put("noteTitle", row.get("title"));
					jRow.put("object", type);
					jRow.put("objectid", row.getOr("typeid", "0"));

					jRows.put(jRow);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// send json
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", LoginManager.getEmail( context.getApplicationContext())));
			params.add(new BasicNameValuePair("appid", AppConstants.appId));
			// The whole array is sent as one JSON string parameter.
			params.add(new BasicNameValuePair("notes", jRows.toString()));

			ServerApi.postAuthenticated("sendNote", params, context);
		}
	}

}
