/*
 * Adds a Next action to the participant picker for starting a group chat. Next is visible only
 * while at least one entry is selected, and tapping it opens the create-group screen with the
 * selected ids under request code 2. When that screen returns OK with a conversation id, this
 * fragment forwards the id as its own result and navigates back.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;

import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.views.SearchMenuHelper;

public class ParticipantPickerFragment2 extends ParticipantPickerFragment
{
	private SearchMenuHelper participantMenu;
	private MenuItem nextItem;

	private void updateNextVisibility()
	{
		// Called after each list click, once the superclass has updated the inherited selection.
		nextItem.setVisible(selectedIds.size() > 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 2 from the create-group screen is handled. A result without a
		// conversation id leaves the picker open.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
			if(data.hasExtra("conversationid"))
			{
				Intent intent = new Intent();
				intent.putExtra("conversationid", data.getStringExtra("conversationid"));
				forwardResult(Activity.RESULT_OK, intent);
				NavigationUtils.goBack(this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		participantMenu = new SearchMenuHelper(getContext(), this);
		participantMenu.inflateMenu(menu, inflater);

		if(getContext() != null)
		{
			// Item id 1 is the value onOptionsItemSelected switches on. The item starts hidden
			// until a selection exists.
			nextItem = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_action_next"));
			nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			nextItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				// Copies the selected ids in order into the "participants" int array that the
				// create-group screen reads.
				int[] ids = new int[selectedIds.size()];
				for(int i = 0; i < ids.length; i++)
					ids[i] = selectedIds.get(i);
				Intent intent = new Intent();
				intent.putExtra("participants", ids);
				FragmentActivity activity;
				if((activity = getActivity()) != null)
					NavigationUtils.startForResult(activity, intent, NavigationUtils.createGroupScreen, AppPrefs.getRawString("inbox_title_new_groupchat"), 2);
				break;
		}

		// Returns true for every item, reporting each one as handled.
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		updateNextVisibility();
	}
}
