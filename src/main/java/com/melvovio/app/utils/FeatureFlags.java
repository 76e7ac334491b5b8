package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;
import broadcast.LocalBroadcasts;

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

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null) {
			return;
		}
		LocalBroadcasts.getInstance(context).unregisterReceiver(receiver);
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
		LocalBroadcasts.getInstance(context).sendBroadcast(fireDemoEvent);
	}

	public static void registerReceiver(Context context, String broadcastIdentifier, BroadcastReceiver receiver) {
		if (context == null) {
			return;
		}
		IntentFilter filter = new IntentFilter(broadcastIdentifier);
		LocalBroadcasts.getInstance(context).registerReceiver(receiver, filter);
	}
	
}
