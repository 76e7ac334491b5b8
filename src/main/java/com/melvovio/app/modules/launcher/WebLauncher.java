/*
 * Hosts a web page as this launcher's content. On creation it reads the home-screen URL stored on
 * the parent event or venue row, passes it with display options to a SpecialFragment, and installs
 * that fragment. A settings menu entry is added when more than one language exists or a launcher
 * with module type 49 is present, unless a profile launcher already exists. Selecting that entry
 * opens an activity titled with the settings page label.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.forms.SpecialFragment;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;

public class WebLauncher extends BaseLauncher {

	private void openWebView(){
		SpecialFragment specialFragment = new SpecialFragment();
		Bundle b = new Bundle();

		String table;
		// Any parent type other than eventid reads from the venues table.
		if(this.parentType.equals("eventid")){
			table = "events";
		}else{
			table = "venues";
		}

		String url = AppDatabase.getRowWhere(table, "id", contentId).getHtml("homescreenurl");
		
		// Appends showads=0 with the right separator: a URL that already has a query gets
		// &showads=0, and one without gets ?showads=0.
		b.putString("url", url + (url.contains("?") ? "&" : "?") + "showads=0");
		b.putString("adpath", "");
		if(getIntent().hasExtra("title")){
			b.putString("title", getIntent().getStringExtra("title"));
		}
		b.putBoolean(BaseFragment.showHomeAsUpKey, getIntent().getBooleanExtra(BaseFragment.showHomeAsUpKey, false));
		specialFragment.setArguments(b);

		setContentFragment(specialFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openWebView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 415 ties this entry to the check in onOptionsItemSelected.
		if((AppDatabase.countAll("languages") > 1 || AppDatabase.countWhere("launchers", "moduletypeid", "49") > 0) && !LauncherModules.hasLauncherOfType(LauncherModules.MY_PROFILE))
		{
			String text = AppPrefs.getRawString("settings_title_page");
			MenuItem mi = menu.add(Menu.NONE, 415, Menu.NONE, text);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == 415) {
			NavigationUtils.openActivity(this, new Intent(), NavigationUtils.fragmentNameSettings, AppPrefs.getRawString("settings_title_page"));
		}

		return super.onOptionsItemSelected(item);
	}
}
