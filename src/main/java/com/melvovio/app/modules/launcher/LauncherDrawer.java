package com.melvovio.app.modules.launcher;

import androidx.appcompat.app.ActionBar;

/** Slide-in launcher: the event's modules, with a back arrow shown for child screens. */
public class LauncherDrawer extends Launcher {
    public void showBackNavigation() {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
    }
}
