/*
 * Removes ScanRemovalThread's banner from the fragment's container on the UI thread, doing nothing
 * if either one is null.
 */
package app.leads;

class RemovalTask implements Runnable {
	final ScanRemovalThread thread;

	RemovalTask(ScanRemovalThread scanremovalthread) {
		thread = scanremovalthread;
	}

	public void run() {
		if (thread.fragment.container == null || thread.view == null) {
			return;
		} else {
			thread.fragment.container.removeView(thread.view);
			return;
		}
	}
}
