/*
 * Captures leads by scanning barcodes. Each code, from the camera or from returnScanResult, goes
 * through addLead. addLead resumes the scanner after a short delay and rejects codes already
 * stored among non-deleted leads in bare, "usr" or "USR" form. Otherwise it shows a blocking
 * progress dialog and runs LeadManager.saveLead as a task keyed by the barcode. When the save
 * calls back through scanListener, the dialog closes, a banner naming the scanned person appears
 * at the top of the container, and a configured lead form opens with the barcode.
 * onActivityCreated must run first, because it sets eventId, container and progressDialog, which
 * every later step uses.
 */
package app.leads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;

import app.database.AppDatabase;
import app.leads2.LeadManager;

import com.google.zxing.Result;

import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.QrCodeEncoder;
import com.melvovio.app.utils.ScanFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.sisglobalforum20197935.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.SimpleProperty;

import inbox.LoginManager;

public class LeadScanFragment extends ScanFragment implements BackgroundTaskUtil.TaskCallback{
	private int closeItemId = 64;
	private int infoItemId = 65;
	/**
	 * Created in onActivityCreated, shown in addLead, and dismissed only in scanListener.onResult.
	 */
	private ProgressDialog progressDialog;
	private String eventId;
	
	/**
	 * Holds the result banners, with the newest at index 0.
	 */
	ViewGroup container;
	
	/**
	 * Passed to LeadManager.saveLead. The save reports the stored barcode here rather than through
	 * doTask's return value.
	 */
	private LeadManager.LeadCallback scanListener = new LeadManager.LeadCallback() {
		@Override
		public void onResult(String barcode) {
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			displayScanResult(LeadScanFragment.this, barcode);

			String formid = LoginManager.getLeadFormId(getActivity());
			// A missing id and the literal string "null" both mean no lead form is configured.
			if(formid == null || formid.equals("null")) return;
			DataRow row = AppDatabase.getRowWhere("forms", "id", formid);
			// A row without "id" means the form is not in the local database, so nothing opens.
			if(!row.has("id")) return;
			
			Intent intent = new Intent();
			intent.putExtra("formid", formid);
			intent.putExtra("barcode", barcode);
			NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameM, row.get("title"));
		}
	};

	static void displayScanResult(final LeadScanFragment fragment, final String res) {
		fragment.showScanResult(res);
	}
	
	private void showScanResult(String res) {
		if (res == null) res = "";
		String useres = res;
		
		// Codes may be stored with or without a "usr"/"USR" prefix
		if (useres.startsWith("usr")) useres = useres.replaceFirst("usr", "");
		if (res.startsWith("USR")) useres = useres.replaceFirst("USR", "");
		String name = "";
		
		// Lookups try the bare code, then "usr"+code, then "USR"+code. For example, a scanned
		// "123" stored as "usr123" is found by the second query.
		DataRow dr = AppDatabase.getRowWhere("leads", "scannedcode", useres);
		
		if(!dr.has("scannedregistrantid")){
			dr = AppDatabase.getRowWhere("leads", "scannedcode", "usr" + useres);
		}
		
		if (!dr.has("scannedregistrantid")) {
			dr = AppDatabase.getRowWhere("leads", "scannedcode", "USR" + useres);
		}
		
		// The registrant is found through the lead's scannedregistrantid.
		DataRow scannee = AppDatabase.getRowWhere("registrant", "id", dr.get("scannedregistrantid"));
		
		if (!scannee.has("id")) {
			 // The fallback matches attendees on the raw, unstripped scanned string.
			 scannee = AppDatabase.getRowWhere("attendees", "scancode", res);
		}
		
		if (scannee.has("id")) {
			StringBuilder sb = new StringBuilder();
			// The display name joins firstname and name with a space. For example, "Ann" and "Lee"
			// give "Ann Lee", and only "Lee" gives "Lee".
			if (!StringUtil.isBlankOrNull(scannee.get("firstname"))) sb.append(scannee.get("firstname"));
			if (!StringUtil.isBlankOrNull(scannee.get("name"))) {
				if (StringUtil.isBlankOrNull(sb.toString()))
					sb.append(scannee.get("name"));
				else
					sb.append(" ").append(scannee.get("name"));
			}

			if (!StringUtil.isBlankOrNull(sb.toString())) {
				name = sb.toString();
			} else {
				name = "";
			}
		} else {
			// The whole string is lower-cased, so the shown email loses any capitals it had.
			if (res.toLowerCase().startsWith("mailto:"))
				useres = res.toLowerCase().replace("mailto:", "");
			else
				useres = res;
			
			// A scanned vCard shows its formatted name
			if (useres.startsWith("BEGIN:VCARD")) {
				VCard vcard = Ezvcard.parse(useres).first();
				SimpleProperty sp = vcard == null ? null : vcard.getFormattedName();
				if (sp != null) useres = (String) sp.getValue();
			}
			name = useres;
		}
		final String fname = name;
		
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			if (inflater != null) {
				final TextView result = (TextView) inflater.inflate(R.layout.view_scan_result, container, false);
				if (result != null) {
					// The translation is a format string whose placeholder receives the resolved
					// name; the name may be empty.
					result.setText(String.format(AppPrefs.getTranslation("leadtracking_label_has_been_scanned_android"), fname));
					result.setBackgroundColor(Color.parseColor("#994CAF50"));
					// Index 0 puts the newest banner on top; ScanRemovalThread removes it after
					// about four seconds.
					container.addView(result, 0);

					new ScanRemovalThread(LeadScanFragment.this, result).start();
				}
			}
		}
		
		// The container is touched even when no banner was added. With one view added per call,
		// removing the fifth child keeps the count at four.
		if (container.getChildCount() > 4) {
			container.removeViewAt(4);
		}
	}
	
	private void showAlreadyScanned() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final TextView result = (TextView) inflater.inflate(R.layout.view_scan_result, container, false);
		result.setText(AppPrefs.getTranslation("leadtracking_label_already_scanned"));
		result.setBackgroundColor(Color.parseColor("#99F44336"));
		container.addView(result, 0);
		
		// Same four-second removal as ScanRemovalThread, written inline; the view is removed on
		// the UI thread.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(4000l);
				} catch (InterruptedException e) {
				}
				Activity act2 = getActivity();
				if (act2 != null && container != null && result != null) {
					act2.runOnUiThread(new Runnable() {
						public void run() {
							container.removeView(result);
						}
					});
				}
			}
		}.start();

		if (container.getChildCount() > 4) {
			container.removeViewAt(4);
		}
	}
	
	private void addLead(String barcode) {
		// The scanner resumes 250 ms later on every path, including duplicates, unless the
		// fragment has detached or has no scanner view.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(getActivity() == null)return;
				if(scannerView == null)return;
				scannerView.resume();
			}
		}, 250);
		
		// The stripped form is used only for the duplicate check; the lead stores the barcode
		// exactly as scanned.
		String useres = barcode;
		if (barcode.startsWith("usr")) {
			useres = barcode.replaceFirst("usr", "");
		}
		if (barcode.startsWith("USR")) {
			useres = barcode.replaceFirst("USR", "");
		}
		
		// Skip codes already stored as a lead, with or without prefix
		if (AppDatabase.countWhere("leads", "deleted == '0' AND scannedcode", useres) > 0 
				|| AppDatabase.countWhere("leads", "deleted == '0' AND scannedcode", "usr"+useres) > 0
				|| AppDatabase.countWhere("leads", "deleted == '0' AND scannedcode", "USR"+useres) > 0){
			showAlreadyScanned();
			return;
		}

		progressDialog.show();
		final DataRow dr = new DataRow();
		dr.values.put("scannedcode", barcode);
		dr.values.put("eventid", eventId);
		
		// Keying the task by barcode keeps the same code from being saved twice at once, while
		// different codes may run together.
		if (!BackgroundTaskUtil.isTaskRunning("TASK_ID_LEAD_ADD" + barcode)) {
			BackgroundTaskUtil.executeTask(this, "TASK_ID_LEAD_ADD" + barcode, dr);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The event id is stored on each lead and used to look up the analytics launcher title.
		eventId = getArguments().getString("eventid");
		
		container = (ViewGroup) getView().findViewById(R.id.container);
		
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(AppPrefs.getTranslation("general_alert_message_loading"));
        progressDialog.setCancelable(false);
	    
		setHasOptionsMenu(true);
	}
	
	@Override
	public Object doTask(String action, Object params) {
		// The row built in addLead carries the scanned code and event id.
		LeadManager.saveLead(getActivity(), scanListener, (DataRow) params);
		return null;
	}
	
	@Override
	public void onTaskPreExecute(String action) {}
	
	@Override
	public void onTaskComplete(String action, Object result) {}
	
	@Override
	public void returnScanResult(String result){
		addLead(result);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(0, infoItemId, 0, "info");

		item.setIcon(R.drawable.icon_question_nav);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onTaskCancelled(String action, Object result) {}
	
	@Override
	public void onBarcodeScanned(Result barcodeResult) {
		// Only the first segment of the decoded result is used. The analytics event is sent before
		// the duplicate check, so repeat scans are counted too.
		String seg = QrCodeEncoder.getFirstSegment(barcodeResult);
		String source = LauncherModules.getLauncherTitle("91", eventId);
		AnalyticsTracker.instance.trackActionWithExtra("scannedlead", "launcher", source, seg);
		addLead(seg);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == closeItemId) {
			getActivity().finish();
		} else if (item.getItemId() == infoItemId) {
			Intent intent = new Intent();
			intent.putExtra("screen", "lead");
			NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameExplain, AppPrefs.getTranslation("leadtracking_label_explain_navbar_title"));
		}

		// Both menu actions still fall through to the superclass, which decides the return value.
		return super.onOptionsItemSelected(item);
	}
}
