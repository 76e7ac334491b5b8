/*
 * Opens NewMessageActivity for a message broadcast, but only when the "package" extra matches this
 * app and the message id exists in the messages table.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;

import app.database.AppDatabase;

public class NewMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getStringExtra("package");
		
		String id = intent.getStringExtra("id");
		AppConstants.Logger.log("FRD_GCM", packageName);
		
		if(!packageName.equals(context.getPackageName())) return;
		DataRow c = AppDatabase.getRowWhere("messages", "id", id);
		if(!c.hasValue("id")) return;
		
		Intent dialogIntent = new Intent(context, NewMessageActivity.class);
		dialogIntent.putExtras(intent.getExtras());
		// A receiver has no activity task of its own, so the new activity must start in a new
		// task.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
		
		
	}
}
