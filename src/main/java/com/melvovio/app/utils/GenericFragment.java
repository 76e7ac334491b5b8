package com.melvovio.app.utils;

import android.os.Bundle;

import app.database.AppDatabase;
import app.ui.DetailFragment;

/**
 * The event's information page (module type 21, NavigationUtils.EVENT_DETAIL; APP_DETAIL for the
 * app): the name and description of the event named by arg id (a link's detailId) or eventid (a
 * tile), or else of the app, shown as DetailFragment shows a name and description.
 */
public class GenericFragment extends DetailFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		DataRow row = AppDatabase.getRowWhere("events", "id", args.getString("id", args.getString("eventid")));
		if (!row.hasValue("id"))
			row = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
		args.putString("name", row.getString("name"));
		args.putString("description", row.getString("description"));
	}
}
