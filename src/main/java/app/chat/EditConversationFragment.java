/*
 * Edits an existing conversation's name and participant list. onCreate loads the conversation row
 * named by the "id" argument and collects its distinct participant ids from local rows. onResume
 * lists those participants each time the fragment resumes. The add-participant control opens a
 * picker with the current ids under request code 64, and that screen's OK result replaces the id
 * list. Save rejects a blank name, then posts to "conversation/edit" with the stored channel id.
 * After the server answers, it rewrites the local name and participant rows and goes back.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditConversationFragment extends GridListFragment
{
	private EditText nameField;
	/**
	 * Loaded in onCreate and read for its id, its channel id and the name shown in the field.
	 */
	private DataRow conversation;
	/**
	 * Shared by the list query, the picker launch and the save request. It is replaced wholesale
	 * after the picker returns.
	 */
	private List<Integer> registrantIds = new ArrayList<>();

	/**
	 * Uses the same query as the create screen: the current event's named registrants among these
	 * ids, logged-in user first, then by full name. It does not update any count label.
	 */
	private void loadParticipants(Context context)
	{
		if(context == null)
			return;

		String eventId = EventManager.getInstance().getEventId();
		ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("full_name", null, "imageurl");

		String userRegistrantId = LoginManager.getRegistrant(context).getValueOrDefault("id", "");
		String registrantString = "";
		for(int id : registrantIds)
		{
			if (registrantString.equals(""))
				registrantString += "'" + id + "'";
			else
				registrantString += ",'" + id + "'";
		}
		String sql = "SELECT registrant.*, " +
				"IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name " +
				"FROM registrant " +
				"WHERE registrant.id IN (" + registrantString + ") " +
				"AND (registrant.firstname != '' OR registrant.name != '') " +
				"AND registrant.eventid = '" + eventId + "' " +
				"ORDER BY registrant.id = '" + userRegistrantId + "' " + "DESC, full_name";
		ArrayList<Object> invitees = ListBuilder.buildList(sql, mapping, false);

		Attendee.FilterableAdapter adapter = new Attendee.FilterableAdapter(context, invitees);
		adapter.setCellLayout(R.layout.cell_tcobject_compact);

		setListAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only OK results are handled, so a cancelled picker leaves the list as it was.
		if(resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				// result of the add-participants screen
				case 64:
				{
					// The returned array replaces the previous list rather than adding to it, so
					// ids missing from it are dropped.
					int[] newParticipants = data.getIntArrayExtra("registrant_ids");
					registrantIds = new ArrayList<>();
					for(int i = 0; i < newParticipants.length; i++)
						registrantIds.add(newParticipants[i]);
					// Reloads at once, without waiting for onResume.
					loadParticipants(getContext());
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Requires an "id" argument. The row it finds is used by every later step.
		conversation = AppDatabase.getRowWhere("conversation", "id", getArguments().getString("id"));

		List<DataRow> participantRows = AppDatabase.queryWhere("conversationparticipant", "conversationid", conversation.getValue("id"));
		for(DataRow row : participantRows)
		{
			try
			{
				// parseInt throws on a null or non-numeric value, so such rows are logged and
				// skipped. The contains check keeps an id that appears twice from being listed
				// twice.
				int id = Integer.parseInt(row.getValue("registrantid"));
				if(!registrantIds.contains(id))
					registrantIds.add(id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Unlike the create screen, Save is always visible here. The blank-name check happens when
		// it is tapped.
		MenuItem item = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_action_save"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(rootView == null)
		{
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
		}
		else
		{
			viewReused = true;
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				if(StringUtil.isBlankOrNull(nameField.getText().toString()))
				{
					// A blank or whitespace-only name shows a toast and sends nothing.
					Toast.makeText(getContext(), AppPrefs.getRawString("inbox_alert_fill_in_name"), Toast.LENGTH_SHORT).show();
					return super.onOptionsItemSelected(item);
				}

				String eventId = EventManager.getInstance().getEventId();
				final Context context;
				if((context = getContext()) == null)
					return super.onOptionsItemSelected(item);

				String registrantString = "";
				for(int id : registrantIds)
				{
					if (registrantString.equals(""))
						registrantString += id;
					else
						registrantString += "," + id;
				}
				// Same format as on creation: ids 3 and 7 give "[3,7]".
				registrantString = "[" + registrantString + "]";

				new RequestBuilder(context, "conversation/edit")
						.addParam("id", conversation.getValue("id"))
						.addParam("eventid", eventId)
						.addParam("name", nameField.getText().toString())
						.addParam("registrants", registrantString)
						.addParam("pubnubchannelid", conversation.getValue("pubnubchannelid"))
						.setProgressDialog(progressDialog)
						.setCallback(new RequestBuilder.RequestCallback()
						{
							@Override
							protected void onReceivedJsonObject(JSONObject json) throws JSONException
							{
								super.onReceivedJsonObject(json);

								// The local database changes only after the server has answered.
								ContentValues values = new ContentValues();
								values.put("name", nameField.getText().toString());
								AppDatabase.updateWhere("conversation", values, "id = '" + conversation.getValue("id") + "'");

								// Deletes every participant row of the conversation and reinserts
								// one row per id with status "joined". This keeps the local rows
								// exactly in step with registrantIds, including removals.
								AppDatabase.deleteByColumn("conversationparticipant", "conversationid", conversation.getValue("id"));

								for(int id : registrantIds)
								{
									ContentValues cv = new ContentValues();
									cv.put("eventid", EventManager.getInstance().getEventId());
									cv.put("conversationid", conversation.getValue("id"));
									cv.put("registrantid", "" + id);
									cv.put("status", "joined");
									AppDatabase.insertRow("conversationparticipant", cv);
								}

								NavigationUtils.goBack(EditConversationFragment.this);
							}
						})
						.executeAsync();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		// Reloads on every resume, so the list reflects any change to registrantIds made while
		// another screen was on top.
		super.onResume();

		Context context;
		if((context = getContext()) != null)
			loadParticipants(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		nameField = view.findViewById(R.id.conversation_name);
		// Prefills the field with the conversation's display name, so Save sends the current name
		// when it is left unchanged.
		nameField.setText(StringUtil.getDisplayName(conversation));

		ViewTextHelper.setTextById(view, R.id.add_participant_control_text, "inbox_action_add_participant");
		ImageView img = view.findViewById(R.id.add_participant_control_img);
		// The icon and label are both tinted with the navbarColor preference.
		img.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_add_attendee_to_conversation, AppPrefs.getInt("navbarColor")));
		TextView plusText = view.findViewById(R.id.add_participant_control_text);
		plusText.setTextColor(AppPrefs.getInt("navbarColor"));

		view.findViewById(R.id.add_participant_control).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity activity = getActivity();
				if(activity != null)
				{
					Intent intent = new Intent();
					intent.putExtra("conversationId", conversation.getValue("id"));

					// Copies the current ids into an int array and passes it to the picker as
					// "participants".
					int[] ids = new int[registrantIds.size()];
					for(int i = 0; i < registrantIds.size(); i++)
						ids[i] = registrantIds.get(i);
					intent.putExtra("participants", ids);

					// Request code 64 is the value onActivityResult matches to take the picker's
					// result.
					NavigationUtils.startForResult(activity, intent, NavigationUtils.addParticipantsScreen, AppPrefs.getRawString("inbox_title_add_participants"), 64);
				}
			}
		});
	}
}
