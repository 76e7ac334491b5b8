/*
 * Shows a notification only for broadcasts whose "package" extra matches this app's package name,
 * passing the extras' title, message, icon, id and nested intent to
 * NotificationHelper.showNotification.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
	 * AlarmBroadcastReceiver
	 * Class that receives alarm and creates a notification
	 */  

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent received) {
		try {
			String prefix = "";
			if (received.hasExtra("package")) {
				try{
					prefix = received.getStringExtra("package");
				}catch (Exception e) {}
				// A null "package" extra makes this throw, and the outer catch ends handling with
				// no notification.
				if (prefix.equals(context.getPackageName())) {
					Intent intent = received.getParcelableExtra("intent");
					String title = received.getStringExtra("title");
					String message = received.getStringExtra("message");					
					int iconDrawable = received.getIntExtra("icon", 0);
					String id = received.getStringExtra("id");
					// A missing or non-numeric "id" makes parseInt throw, so no notification is
					// shown.
					NotificationHelper.showNotification( context.getApplicationContext(), Integer.parseInt(id), title, message, intent, iconDrawable);
				}
			}
		} catch (Exception e) {}
	}
}
