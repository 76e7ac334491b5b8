package start;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of an up navigation (Activity.navigateUpTo), which Robolectric leaves out: the
 * up intent is kept here, and Host carries it out as the system does.
 */
@Implements(Activity.class)
public class UpNavigation extends ShadowActivity {
    static Intent pending;

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        pending = upIntent;
        return true;
    }
}
