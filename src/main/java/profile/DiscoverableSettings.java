/*
 * Static helpers for the profile discoverable flag. Access depends on either of two launcher
 * codes, the flag is read from the stored registrant, and updates are handed to ContactManager.
 */
package profile;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.utils.LauncherModules;

import app.networking.ContactManager;
import inbox.LoginManager;
import app.contacts.network.BaseRepository;

public class DiscoverableSettings {
    public static boolean hasAccess() {
        return LauncherModules.hasLauncher("101") || LauncherModules.hasLauncher("100");
    }

    public static boolean isDiscoverable(Context context) {
        // Only the exact value "1" counts as discoverable; a missing field defaults to "0", so it
        // reads as off.
        return LoginManager.getRegistrant(context).getHtmlOrDefault("isdiscoverable", "0").equals("1");
    }

    public static void fetchWithCallback(Activity activity, BaseRepository repository, boolean isDiscoverable) {
        ContactManager manager = new ContactManager(activity.getApplication());
        manager.requestUpdateDiscoverable(repository,isDiscoverable);
    }
}
