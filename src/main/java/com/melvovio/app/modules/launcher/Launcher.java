/*
 * Same hand-off as the app-level launcher, but into LauncherFragment2: the intent's extras plus
 * the resolved type, typeid, notification flag and conversation id become the fragment's
 * arguments.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import app.ads.LauncherFragment2;
import com.melvovio.app.BaseFragment;

/** Default (grid) launcher: the event's modules shown page by page by LauncherFragment2. */
public class Launcher extends BaseLauncher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from the intent's extras keeps its other extras for the fragment; an intent
        // with none gets an empty Bundle.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        bundle.putString("type", contentIdType);
        bundle.putString("typeid", contentId);
        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);
        bundle.putBoolean(BaseFragment.showHomeAsUpKey, getIntent().getBooleanExtra(BaseFragment.showHomeAsUpKey, false));
        LauncherFragment2 fragment = new LauncherFragment2();
        fragment.setArguments(bundle);
        setContentFragment(fragment);
    }
}
