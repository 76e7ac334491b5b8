package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.lifecycle.LiveData;

import com.melvovio.app.utils.DataRow;

/**
 * The feed list's report confirmation: the post marked in ReportStore is reported as abusive.
 */
public class ReportAbuseDialog extends ReportAbuse {

    public ReportAbuseDialog(Activity activity, LiveData<DataRow> reported, ProgressDialog progressDialog) {
        super(activity, reported, progressDialog);
    }
}
