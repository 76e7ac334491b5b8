/*
 * Hosts an AccessCodeScanFragment as the activity's whole screen and passes runtime permission
 * results on to it, so the fragment can react to permissions requested through this activity.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.AventriEventsActivity;
import app.ui.home.AccessCodeScanFragment;

public class LoopdScanAccessCodeActivity extends AventriEventsActivity {

    /**
     * Kept so permission results can be forwarded; it stays null until onCreate creates the
     * fragment.
     */
    private AccessCodeScanFragment f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        f = new AccessCodeScanFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // android.R.id.content is the activity's root content view, so no layout is inflated here.
        ft.add(android.R.id.content, f);
        ft.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(f != null)
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
