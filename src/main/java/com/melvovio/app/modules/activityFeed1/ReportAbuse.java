/*
 * Asks the user to confirm with a dialog built from AppPrefs labels. On OK, it reports the row
 * currently held in the LiveData by passing its PostId to ActivityFeedRepository.markCommentAbuse
 * on a new thread. A progress dialog, if one was given, stays up from sending until the callback,
 * which toasts success only for a "200" result. sendReport is reached only through
 * confirmReportAbuse's OK button, and subclasses can change the request by overriding report.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.views.DialogFactory;

import appsettings.AppPrefs;

/**
 * Asks the user to confirm, then reports the post or comment held in the given LiveData as
 * abusive (abusement/markAbuse) and tells the user whether the report went through.
 */
public class ReportAbuse {
    protected final Activity activity;
    private final LiveData<DataRow> reported;
    private final ProgressDialog progressDialog;

    public ReportAbuse(Activity activity, LiveData<DataRow> reported, ProgressDialog progressDialog) {
        this.activity = activity;
        this.reported = reported;
        this.progressDialog = progressDialog;
    }

    public void confirmReportAbuse() {
        if (activity == null) {
            return;
        }
        DialogFactory.showDialog(activity, true,
                AppPrefs.getRawString("activityfeed_alert_title_report_abuse"),
                AppPrefs.getRawString("activityfeed_alert_message_report_abuse"),
                AppPrefs.getRawString("general_alert_button_ok"),
                AppPrefs.getRawString("general_alert_button_cancel"),
                (view, dialog) -> {
                    dialog.dismiss();
                    sendReport();
                },
                (view, dialog) -> dialog.dismiss());
    }

    private void sendReport() {
        // The row is read when OK is pressed, not at construction, so the current value is
        // reported; a null LiveData or empty value sends nothing.
        final DataRow row = reported != null ? reported.getValue() : null;
        if (row == null) {
            return;
        }
        // The isShowing check keeps a dialog that is already up from being shown again.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The application context is kept for the toast, so the callback does not touch the
        // activity itself.
        final Context context = activity.getApplicationContext();
        final ActivityFeedRepository.ResultCallback callback = (data, result) -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Any result other than the string "200", null included, shows the generic error
            // label.
            String message = "200".equals(result)
                    ? AppPrefs.getRawString("activityfeed_label_report_success")
                    : AppPrefs.getRawString("general_alert_message_something_wrong");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        };
        new Thread(() -> report(context, row, callback)).start();
    }

    /** Runs off the main thread; the callback comes back on the main thread. */
    protected void report(Context context, DataRow row, ActivityFeedRepository.ResultCallback callback) {
        new ActivityFeedRepository().markCommentAbuse(context, row.values.get("PostId"), callback);
    }
}
