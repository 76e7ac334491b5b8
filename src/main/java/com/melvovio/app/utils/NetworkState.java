/*
 * Collects small static checks used across the app. It reads connectivity through the
 * application's ConnectivityManager and a per-event or per-app switch from the database. It tests
 * whether a class or class name is a launcher screen, a view's parent type, a permission in the
 * app's own manifest and a tablet resource flag. It also returns two fixed string constants. The
 * methods keep no state between calls.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.TCApplication;
import app.database.AppDatabase;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.sisglobalforum20197935.R;

import app.ads.LauncherFragment2;

public class NetworkState {
	@Deprecated
	public static boolean isOnline(Context context) {
		// The context argument is ignored; connectivity always comes from the application
		// instance.
		return isNetworkConnected();
	}

	@Deprecated
	public static boolean isConnected() {
		return isNetworkConnected();
	}

	/** Whether the current event, or the app when no event is open, switches the given setting on ("1"). */
	public static boolean isEnabled(String settingKey) {
		String eventId = EventManager.getInstance().getEventId();
		DataRow row = StringUtil.isBlankOrNull(eventId)
				? AppDatabase.getRowWhere("app", "id", AppConstants.appId)
				: AppDatabase.getRowWhere("events", "id", eventId);
		// Only the exact value 1 counts as on. A missing column reads as 0, and any other value,
		// such as true, is off.
		return row.getStringOrDefault(settingKey, "0").equals("1");
	}

	public static boolean isLauncherClass(Class cls) {
		// Compares exact classes, so a subclass of a launcher screen returns false.
		return cls == Launcher.class || cls == TileLauncher.class || cls == LauncherList.class || cls == LauncherDrawer.class;
	}

	public static boolean isNetworkConnected() {
		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) TCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				// A network that is still connecting counts as connected. A missing
				// ConnectivityManager or no active network gives false.
				connected = ni.isConnectedOrConnecting();
			}
		}
		return connected;
	}

	public static boolean isLauncherClassName(String name) {
		// Unlike isLauncherClass, this also accepts LauncherFragment2. A null name throws.
		return name.equals(Launcher.class.getCanonicalName()) 
				|| name.equals(LauncherList.class.getCanonicalName()) 
				|| name.equals(TileLauncher.class.getCanonicalName()) 
				|| name.equals(LauncherDrawer.class.getCanonicalName())
				|| name.equals(LauncherFragment2.class.getCanonicalName());
	}


	public static boolean isNotPlainGroupChild(View child) {
		// True for a null view, a detached view, or a parent whose class is a subclass of
		// ViewGroup. Only a parent whose class is exactly ViewGroup gives false.
		return child == null || child.getParent() == null || child.getParent().getClass() != ViewGroup.class;
	}

	public static boolean hasPermission(Context context, String permissionToLookFor) {
		boolean found = false;
		String myPackage = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(myPackage, PackageManager.GET_PERMISSIONS);
			// requestedPermissions lists what the manifest asks for, so the result says nothing
			// about whether the permission was granted.
			String[] permissions = pi.requestedPermissions;
			if (permissions != null && permissions.length > 0) {
				for (String permission : permissions) {
					if (permission.equals(permissionToLookFor)) {
						found = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// falls through and returns false
		}

		return found;
	}

	public static boolean isTablet(Context context) {
		Resources resources = context.getResources();
		if (resources != null) {
			return resources.getBoolean(R.bool.tablet);
		}
		return false;
	}

	public static String getMarkerTokenA() {
		return "HRjJzZkdNT";
	}

	public static String getMarkerTokenB() {
		return "yBbn";
	}
}
