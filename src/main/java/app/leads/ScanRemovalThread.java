/*
 * Waits about four seconds off the UI thread. If the fragment is still attached to an activity, it
 * then posts a RemovalTask there to take the banner off the container.
 */
package app.leads;

import android.app.Activity;
import android.widget.TextView;

class ScanRemovalThread extends Thread {
	final LeadScanFragment fragment;
	final TextView view;

	ScanRemovalThread(LeadScanFragment leadscanfragment, TextView textview) {
		fragment = leadscanfragment;
		view = textview;
	}

	public void run() {
		try {
			Thread.sleep(4000l);
		} catch (InterruptedException interruptedexception) {
			interruptedexception.printStackTrace();
		}
		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		} else {
			activity.runOnUiThread(new RemovalTask(this));
			return;
		}
	}
}
