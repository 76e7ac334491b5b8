package com.melvovio.app.utils;

import android.content.pm.ApplicationInfo;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;

/** What kind of build this is, read from the build's resources and its application flags. */
public class BuildFlags {

    /** A debuggable build, which reads its server environment from the synced data. */
    public static boolean isDebug() {
        return 0 != (TCApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /** The multi-event container build (build type 2), which starts at the access-code screen. */
    public static boolean isLoopd() {
        return TCApplication.getInstance().getResources().getInteger(R.integer.buildType) == 2;
    }

    /** Whether stored logins are kept apart per event, as in builds with several events. */
    public static boolean isUserScoped() {
        return FeatureFlags.hasEventSelection();
    }
}
