/*
 * Builds the arguments for a list fragment from the launching intent's extras plus the content
 * type and id, then shows that fragment as the activity's content after the superclass onCreate
 * has run. When no title is passed, the event named by the eventid extra supplies one from the
 * database.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringUtil;
import app.database.AppDatabase;
import fragments.LauncherListFragment;

public class LauncherList extends BaseLauncher{

    private void openLauncherFragment(){

        Bundle bundle;
        Bundle orginalBundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Bundle newBundle = new Bundle();

        // With no extras a fresh bundle is used and home-as-up is switched off; otherwise the
        // intent's own extras object is reused, so the caller's keys pass through and home-as-up
        // stays as the caller set it.
        if (orginalBundle.isEmpty()) {
            bundle = new Bundle();
            bundle.putString("type", contentIdType);
            bundle.putString("typeid", contentId);
            bundle.putBoolean(BaseFragment.showHomeAsUpKey, false);
        } else {
            bundle =  getIntent().getExtras();
            bundle.putString("type", contentIdType);
            bundle.putString("typeid", contentId);
        }

        bundle.putBoolean("notificationClicked", notificationClicked);


            // A missing or empty title counts as none; if the event lookup gives no name either,
            // no title key is written.
            if(orginalBundle.getString("title","").equals("")){
                // no title given: fall back to the event's name
                String eventID = orginalBundle.getString("eventid","");
                if(!StringUtil.isBlankOrNull(eventID)){
                    DataRow row = AppDatabase.getRowWhere("events","id",eventID);
                    String eventName = row.getValue("name");
                    if(!StringUtil.isBlankOrNull(eventName)){
                        bundle.putString("title",eventName);
                    }
                }
            }else{
              bundle.putString("title", orginalBundle.getString("title",""));
            }


        LauncherListFragment fragment = new LauncherListFragment();
        fragment.setArguments(bundle);
        setContentFragment(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
       openLauncherFragment();
    }


}
