/*
 * Reacts to connectivity broadcasts by rebroadcasting a package-scoped connected or disconnected
 * action. On a connection it starts every pending-data sync: forms, submissions, leads, scavenger
 * scans and check-ins. hasNothingToSync lets other code check whether any such work is still
 * queued.
 */
package com.melvovio.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.melvovio.app.utils.EventManager;

import app.scavenger.ScavengerHuntManager;

import app.forms.SyncThread;

import app.database.AppDatabase;

import app.form.FormManager;

import app.leads2.LeadManager;

import app.checkin2.CheckInSync;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
	
	public static String disconnectedAction = "network_changed_disconnected";
	public static String connectedAction = "network_changed_connected";
	
	/**
	 * Sums pending items from five sources (stored form submissions, pending forms, unsynced
	 * leads, pending scans for the current event and unsynced check-ins). It is true only when the
	 * total is zero.
	 */
	public static boolean hasNothingToSync(Context context) {
		int nums = AppDatabase.countAll("formsubmission");
		nums += new FormManager().countPending();
		nums += AppDatabase.queryWhere("leads", "synced","0").size();
		nums += new ScavengerHuntManager().countPendingScans(EventManager.getInstance().getEventId());
		nums += AppDatabase.queryWhere("checkins", "synced","0").size();
		
		return nums == 0;
	}
	
	public static boolean isConnected(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
		                      activeNetwork.isConnected();
		
		return isConnected;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction(); 
		// Any other action is ignored.
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) { 
		
			boolean connected = isConnected(context);
			if(context != null) 
				context.sendBroadcast(new Intent(context.getPackageName() + "." + (connected ? connectedAction : disconnectedAction)));
			
			if(!connected)
				return;
			
			// Called before the syncs start; its return value is discarded.
			AppDatabase.getInstance(context);

			new SyncThread(context).start();
			new FormManager().startSubmission(context);
			LeadManager.syncLeads(context, null, 65);
			new ScavengerHuntManager().syncPendingScans();
			
			CheckInSync.syncCheckIns(context, false);
		}
	}
}
