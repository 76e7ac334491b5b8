/*
 * Lets the user name a new group conversation for a fixed set of participants and send it to the
 * server. onCreate reads the participant ids from the "participants" int-array argument.
 * onViewCreated wires up the name field and lists those registrants from the local database. The
 * Save menu item is visible only while the name is non-empty. Tapping Save posts the name, the ids
 * and a new random channel id to "conversation/add". When the reply carries an id, the fragment
 * stores the conversation, subscribes to the channel, returns the id as an OK result and navigates
 * back.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import appsettings.AppPrefs;
import inbox.LoginManager;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Separator;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFragment extends GridListFragment
{
	private EditText nameField;
	/**
	 * Created hidden in onCreateOptionsMenu and later shown or hidden by updateSaveVisibility.
	 */
	private MenuItem saveItem;
	/**
	 * Filled once in onCreate and read in the same order by both the list query and the save
	 * request.
	 */
	private List<Integer> participantIds = new ArrayList<>();

	private void updateSaveVisibility()
	{
		// Checks only the length, so a name made of spaces still shows Save.
		saveItem.setVisible(nameField.getText().length() > 0);
	}

	/**
	 * Lists the participants as rows of the current event whose first name or surname is
	 * non-empty. The logged-in user comes first, then the rest by full name. It also puts the
	 * count in the separator label.
	 */
	private void loadInvitees(Context context)
	{
		if(context == null)
			return;

		String eventId = EventManager.getInstance().getEventId();
		ListBuilder.ColumnMapping mapping = new ListBuilder.ColumnMapping("full_name", null, "imageurl");

		String userRegistrantId = LoginManager.getRegistrant(context).getValueOrDefault("id", "");
		String registrantString = "";
		// Quotes each id and joins them, so ids 3 and 7 give "'3','7'". With no participants the
		// clause becomes IN (), which SQLite accepts and which matches no row.
		for(int id : participantIds)
		{
			if (registrantString.equals(""))
				registrantString += "'" + id + "'";
			else
				registrantString += ",'" + id + "'";
		}
		// In ORDER BY, the equality yields 1 for the logged-in user's row and 0 for others, so
		// DESC puts that user first and full_name then sorts the rest.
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
		Separator separator = rootView.findViewById(R.id.participants_separator);
		// The layout may lack the separator. When it is present, four invitees give the label
		// followed by " (4)".
		if(separator != null)
			separator.setText(AppPrefs.getRawString("inbox_label_invitees") + " (" + invitees.size() + ")");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so saveItem would never be
		// created.
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		// If the argument is missing, the list stays empty and the query matches nobody.
		if(args != null && args.containsKey("participants"))
		{
			for(int champ : args.getIntArray("participants"))
				participantIds.add(champ);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 1 is the value onOptionsItemSelected switches on.
		saveItem = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_action_save"));
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		saveItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView is kept across view recreation. A reused view is detached from its old parent
		// first, because Android refuses to add a view that already has a parent.
		if(rootView == null)
		{
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
		}
		else
		{
			viewReused = true;
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		if(AppPrefs.getInt("navbarColor") == -1)
			ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_group_chat, AppPrefs.getInt("navigationColor"));
		else
			ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_group_chat, AppPrefs.getInt("navbarColor"));

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				String eventId = EventManager.getInstance().getEventId();
				final Context context;
				// With no context, nothing is sent and the tap falls through to the superclass.
				if((context = getContext()) == null)
					return super.onOptionsItemSelected(item);

				String registrantString = "";
				// Ids are joined without quotes and wrapped in brackets, so 3 and 7 give "[3,7]"
				// and an empty list gives "[]".
				for(int id : participantIds)
				{
					if (registrantString.equals(""))
						registrantString += id;
					else
						registrantString += "," + id;
				}
				registrantString = "[" + registrantString + "]";

				new RequestBuilder(context, "conversation/add")
						.addParam("eventid", EventManager.getInstance().getEventId())
						.addParam("name", nameField.getText().toString())
						.addParam("registrants", registrantString)
						.addParam("pubnubchannelid", UUID.randomUUID().toString())
						.setProgressDialog(progressDialog)
						.setCallback(new RequestBuilder.RequestCallback()
						{
							@Override
							protected void onReceivedJsonObject(JSONObject json) throws JSONException
							{
								super.onReceivedJsonObject(json);

								// Saves the returned conversation locally, using the logged-in
								// registrant's id.
								JsonSyncParser2.parseConversation(json, LoginManager.getRegistrantId(getContext()));
								String conversationId = null, channelId = null;
								if(json.has("id"))
									conversationId = "" + json.getInt("id");
								if(json.has("pubnubchannelid"))
									channelId = json.getString("pubnubchannelid");

								ChatManager.subscribeToChannel(getActivity(), channelId);
								// Without an id in the reply the screen stays open and no result
								// is returned.
								if(conversationId != null)
								{
									Intent intent = new Intent();
									intent.putExtra("conversationid", conversationId);
									forwardResult(Activity.RESULT_OK, intent);
									NavigationUtils.goBack(CreateGroupFragment.this);
								}
							}
						})
						.executeAsync();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		nameField = view.findViewById(R.id.conversation_name);
		ViewTextHelper.setEditHint(nameField, "inbox_placeholder_groupchat_name");
		nameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Runs on every edit, so Save appears with the first character and disappears when
				// the field is cleared.
				updateSaveVisibility();
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		Context context;
		// Runs after the view exists because loadInvitees looks up the separator inside rootView.
		if((context = getContext()) != null)
			loadInvitees(context);
	}
}
