/*
 * Hands the app-level LauncherFragment the intent's extras, overwritten with the type, id,
 * notification and conversation values BaseLauncher resolved. When they are absent, typeid falls
 * back to eventid and type to "eventid".
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import app.ads.LauncherFragment;
import com.melvovio.app.BaseFragment;

/** Launcher of the app level (no event chosen): the app's modules shown by LauncherFragment. */
public class EventsLauncher extends BaseLauncher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        bundle.putString("type", contentIdType);
        bundle.putString("typeid", contentId);
        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);
        // Home-as-up defaults to false when the intent doesn't set it.
        bundle.putBoolean(BaseFragment.showHomeAsUpKey, getIntent().getBooleanExtra(BaseFragment.showHomeAsUpKey, false));
        LauncherFragment fragment = new LauncherFragment();
        fragment.setArguments(bundle);
        setContentFragment(fragment);
    }
}
