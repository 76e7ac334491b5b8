package app.settings;

import android.app.Activity;

import profile.ProfileManager;

/** Turns push notifications on or off for the current event on the back end. */
public class PushRegistration {
    public interface Listener {
        void onStarted();
        void onFinished();
    }

    public static boolean register() {
        return ProfileManager.enablePush();
    }

    public static Boolean unregister(Activity activity) {
        return ProfileManager.disablePush(activity);
    }
}
