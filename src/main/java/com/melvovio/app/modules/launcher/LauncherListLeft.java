/*
 * Shows a side list of the launcher rows for the current content type and id, keeping only visible
 * ones, and opens the tapped row's item into the context box. onCreate loads the list and then
 * simulates a tap on the first row, so a launcher is open from the start. Under some conditions a
 * settings entry is added to the options menu, and choosing it opens the settings screen.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import image.ImageUtil;
import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherListLeft extends BaseLauncher implements AdapterView.OnItemClickListener {
    private ListView listView;

    public void loadLaunchers() {
        // Adding zero makes order_value sort as a number, so 10 ranks above 9 rather than below it
        // as text would; rows with equal order fall back to id order.
        List<DataRow> items = AppDatabase.queryList("launchers", contentIdType, contentId, "order_value +0 DESC, id");

        // drop launchers that should not be shown
        List<DataRow> hiddenItems = new ArrayList<>();
        for (DataRow row : items) {
        	if(!AppInfo.isVisible(row)){
        		hiddenItems.add(row);
        	}
        }
        // Hidden rows are removed in a second pass because changing a standard list while a
        // for-each loop walks it fails.
        for (DataRow row: hiddenItems) {
        	items.remove(row);
		}

        listView.setAdapter(new LauncherItemAdapter(this, items));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher_list_left);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(AppPrefs.getInt("launcherBackgroundColor"));

        // Must run before the simulated tap below, which reads its row back through listView.
        loadLaunchers();
        // open the first launcher right away
        onItemClick(null, null, 0, -1);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Settings is offered only when there is something to set, either more than one language
    	// or a launcher with moduletypeid 49, and no my-profile launcher exists; 415 is the item
    	// id matched in onOptionsItemSelected.
    	if(		(AppDatabase.countAll("languages") > 1 || 
    			AppDatabase.countWhere("launchers", "moduletypeid", "49") > 0) && 
    			!LauncherModules.hasLauncherOfType(LauncherModules.MY_PROFILE)
    	){
    		menu.add(0, 415, 0, AppPrefs.getRawString("settings_title_page")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards the startup call at position 0, so an empty list opens nothing; parent, view and
        // id are never read, so the nulls passed from onCreate are fine.
        if(listView.getCount() > position) {
        	// Flag 1 is POP_BACK_STACK_INCLUSIVE; with a null name this clears the whole back
        	// stack, so the new item does not pile onto the previous one's fragments.
        	getSupportFragmentManager().popBackStack(null, 1);
            DataRow row = (DataRow)listView.getItemAtPosition(position);
            AppInfo.openAppItem(this, row.getValue("id"), NavigationUtils.NavigationTarget.ContextBox, true);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == 415) {
			NavigationUtils.openActivity(this, 
					new Intent(), 
					NavigationUtils.fragmentNameSettings, 
					AppPrefs.getRawString("settings_title_page"));
		}
    	return super.onOptionsItemSelected(item);
    }

    private class LauncherItemAdapter extends ArrayAdapter<DataRow> {

        private LayoutInflater inflater;

        public LauncherItemAdapter(Context context, List<DataRow> objects) {
            super(context, 0, objects);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataRow row = getItem(position);

            // Recycled cells are reused as they are; every view below is set again on each call,
            // so a reused cell keeps no data from its earlier row.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.cell_tcobject_square, parent, false);

            // The square cell layout has two secondary views that this list always hides.
            View subView = convertView.findViewById(R.id.sub1);
            subView.setVisibility(View.GONE);
            subView = convertView.findViewById(R.id.sub2);
            subView.setVisibility(View.GONE);

            ImageView imgIcon = (ImageView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
            TextView txtTitle = (TextView) convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);

            ImageUtil.showImage(imgIcon, row.getValue("icon"));
            txtTitle.setText(row.getValue("title"));
            txtTitle.setTextColor(AppPrefs.getInt("launcherTextColor"));

            return convertView;
        }
    }
}
