/*
 * Shows a LauncherFragment whose arguments come from the inherited content fields and the
 * launching intent, and checks for an update dialog on every resume. The event id is taken out of
 * the intent extras in onCreate and kept in a field, so later reads of the intent no longer see
 * it.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import app.ads.LauncherFragment;
import app.database.AppDatabase;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringUtil;

public class TileLauncher extends BaseLauncher {
	String eventId;

	private void showLauncherFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("type", contentIdType);
		bundle.putString("typeid", contentId);
		
		// Without an event id the bundle has no "eventid" and no "title".
		if(eventId != null){
			bundle.putString("eventid", eventId);
			DataRow event = AppDatabase.getRowWhere("events", "id", eventId);
			String title = event.getString("name");
			// A blank event name is left out, so the fragment receives no "title" argument.
			if (!StringUtil.isBlankOrNull(title)){
				bundle.putString("title",title);
			}
		}
		
		bundle.putBoolean("notificationClicked", notificationClicked);
		bundle.putString("conversationId", conversationId);
		if(getIntent().hasExtra("linktomodule")){
			bundle.putString("linktomodule", getIntent().getStringExtra("linktomodule"));
		}
		
		// Always false, so this launcher never shows an up button.
		bundle.putBoolean(BaseFragment.showHomeAsUpKey, false);
		
		LauncherFragment fragment = new LauncherFragment();
		fragment.setArguments(bundle);
		setContentFragment(fragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("eventid")){
			eventId = getIntent().getStringExtra("eventid");
			getIntent().removeExtra("eventid");
		}

		showLauncherFragment();

	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseLauncher.showUpdateDialog(this);
	}


}
