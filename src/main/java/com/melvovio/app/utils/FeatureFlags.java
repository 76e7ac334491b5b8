package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FeatureFlags {

	public static boolean isBuildTypeOne(){
		return (1 == TCApplication.getInstance().getResources().getInteger(R.integer.buildType));
	}
	
	public static boolean isBuildTypeZero(){
		return (TCApplication.getInstance().getResources().getInteger(R.integer.buildType) == 0);
	}

	/** Whether this build serves several apps (build type 1), so that an event's own app is selected first. */
	public static boolean isEnabled() {
		return isBuildTypeOne();
	}

	/** Whether this is a brand app (build type 1): events are picked below the app's brand screen. */
	public static boolean isBrandApp() {
		return isBuildTypeOne();
	}

	/** Whether the user picks the event: every build but the single-event one (type 0). */
	public static boolean hasEventSelection() {
		return !isBuildTypeZero();
	}

	/** Whether the login screen offers the way home to the event selection. */
	public static boolean showHomeButton() {
		return hasEventSelection();
	}

	/** Whether logins are kept per event, as in builds with several events. */
	public static boolean usesEventLogin() {
		return hasEventSelection();
	}

	/** Whether the container's own login screen stands for the event login. */
	public static boolean isLoopdLoginEnabled() {
		return BuildFlags.isLoopd();
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null) {
			return;
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void sendBroadcast(Context context,String broadcastIdentifier,Bundle b){
		if (context == null) {
			return;
		}
		Intent fireDemoEvent = new Intent(broadcastIdentifier);
		if (b != null) {
			fireDemoEvent.putExtras(b);
		}
		fireDemoEvent.putExtra("package",context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(fireDemoEvent);
	}

	public static void registerReceiver(Context context, String broadcastIdentifier, BroadcastReceiver receiver) {
		if (context == null) {
			return;
		}
		IntentFilter filter = new IntentFilter(broadcastIdentifier);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}
	
}
