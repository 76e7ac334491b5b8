/*
 * On every broadcast it receives, whatever the action, calls NorteTix reschedule with an empty
 * string and true.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.NorteTix;

public class TimezoneChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		new NorteTix().reschedule(context, "", true);
	}
}
